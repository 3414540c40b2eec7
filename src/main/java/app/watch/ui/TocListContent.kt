/*
 * Appends one chip per TOC item, by index, and then a closing chip; an instance serves directly as
 * a scaling column's content.
 */
package app.watch.ui

import androidx.wear.compose.foundation.lazy.ScalingLazyListScope

/**
 * The TOC list: one chip per item, then the button that closes the list.
 */
class TocListContent(
    val tocItems: List<ListItem>,
    val onItemSelect: (ListItem) -> Unit,
    val onClose: () -> Unit
) : (ScalingLazyListScope) -> Unit {
    override fun invoke(scope: ScalingLazyListScope) {
        val row = ChipListItemContent(tocItems, onItemSelect)
        scope.items(tocItems.size) { row(this, it) }
        // The close chip always comes last, even when the list is empty.
        scope.item { with(ChipContent(onClose)) { Content() } }
    }
}

/*
 * Renders one list entry as a Wear chip: calling it with an index looks up that item, fills the
 * label and secondary label from slots 0 and 1, and passes the item to onChipClick on tap.
 */
package app.watch.ui

import androidx.compose.runtime.Composable
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults

internal class ChipListItemContent(
    val items: List<ListItem>,
    val onChipClick: (ListItem) -> Unit
) {

    @Composable
    operator fun invoke(scope: ScalingLazyListItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the list lookup throws.
        val item = items[index]
        Chip(
            onClick = { onChipClick(item) },
            label = { ChipItemSlot(item, slot = 0) },
            secondaryLabel = { ChipItemSlot(item, slot = 1) },
            colors = ChipDefaults.secondaryChipColors()
        )
    }
}

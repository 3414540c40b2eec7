/*
 * Picks one slot's text for a TOC chip; only a NamedListItem has a subtitle, so a FolderItem's
 * slot 1 stays empty.
 */
package app.watch.ui

import androidx.compose.runtime.Composable
import androidx.wear.compose.material.Text

/**
 * Slot 0 is the item's name, slot 1 its subtitle; an item without one shows nothing there.
 */
@Composable
fun ChipItemSlot(item: ListItem, slot: Int) {
    val text = if (slot == 0) item.name else (item as? NamedListItem)?.subtitle
    if (text != null) Text(text)
}

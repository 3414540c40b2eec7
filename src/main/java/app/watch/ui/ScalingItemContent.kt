/*
 * Draws one row of a compass-style picker as a full-width toggle chip with a radio button, checked
 * when its entry equals selectedEntry, and reports a tap through onSelect.
 */
package app.watch.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.RadioButton
import androidx.wear.compose.material.Text
import androidx.wear.compose.material.ToggleChip

class ScalingItemContent(
    val entries: Array<CompassStyle>,
    val selectedEntry: CompassStyle,
    val onSelect: (CompassStyle) -> Unit
) {
    @Composable
    fun ScalingLazyListItemScope.Content(index: Int) {
        // index must be a valid index into entries, or this throws.
        val entry = entries[index]
        val selected = selectedEntry == entry
        
        // Keyed on onSelect and entry so the lambda is reused across recompositions; the Boolean
        // is ignored, so tapping an already selected row still calls onSelect.
        val onCheckedChange = remember(onSelect, entry) { 
            { _: Boolean -> onSelect(entry) }
        }

        // The label shows the enum name with underscores turned into spaces, so NORTH_UP reads as
        // "NORTH UP".
        ToggleChip(
            checked = selected,
            onCheckedChange = onCheckedChange,
            label = {
                Text(entry.name.replace("_", " "))
            },
            toggleControl = {
                RadioButton(
                    selected = selected
                )
            },
            modifier = Modifier.fillMaxWidth()
        )
    }
}

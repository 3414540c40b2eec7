/*
 * Wraps a click callback and shows it as a Wear Material Button in a scaling lazy list item, using
 * the shared Composables.tocButtonContent.
 */
package app.watch.ui

import androidx.compose.runtime.Composable
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.Button

class ChipContent(
    val onClick: () -> Unit
) {
    @Composable
    fun ScalingLazyListItemScope.Content() {
        Button(
            content = Composables.tocButtonContent,
            onClick = onClick
        )
    }
}

/*
 * Draws the fixed cyan "Settings" caption as a list item: calling it with a
 * ScalingLazyListItemScope emits one Text in the theme's caption1 style.
 */
package app.watch.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text

object SettingsTitleLambda {
    @Composable
    operator fun invoke(scope: ScalingLazyListItemScope) {
        Text(
            text = "Settings",
            style = MaterialTheme.typography.caption1,
            color = Color.Cyan
        )
    }
}

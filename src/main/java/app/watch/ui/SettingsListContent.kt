/*
 * Appends the settings rows to a scaling list; because it is a function of the list scope, an
 * instance can be passed straight as a column's content.
 */
package app.watch.ui

import androidx.wear.compose.foundation.lazy.ScalingLazyListScope

/**
 * The settings list: its title, a gap, then one row per style.
 */
class SettingsListContent(
    val currentStyle: CompassStyle,
    val onStyleChange: (CompassStyle) -> Unit
) : (ScalingLazyListScope) -> Unit {
    override fun invoke(scope: ScalingLazyListScope) {
        val row = ScalingItemContent(CompassStyle.entries.toTypedArray(), currentStyle, onStyleChange)
        scope.item { SettingsTitleLambda(this) }
        scope.item { SpacerLambda(this) }
        // There is one row per CompassStyle entry, in declaration order.
        scope.items(row.entries.size) { with(row) { Content(it) } }
    }
}

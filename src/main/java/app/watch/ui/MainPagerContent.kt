/*
 * Fills one scaling column with the compass at full viewport size, an optional TOC chip and the
 * settings rows, so scrolling moves from the compass down to the settings.
 */
package app.watch.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn

/**
 * A page of MainScreen's pager: the compass, the TOC button while showTocButton, then the style
 * list.
 */
@Composable
fun MainPagerContent(
    compassStyle: CompassStyle,
    onStyleChange: (CompassStyle) -> Unit,
    angle: Float,
    distanceText: String,
    friendName: String,
    currentTime: String,
    watchFriends: List<NamedListItem>,
    progress: Float,
    targetAngle: Float?,
    isLoading: Boolean,
    onTocClick: () -> Unit,
    showTocButton: Boolean
) {
    ScalingLazyColumn(modifier = Modifier.fillMaxSize()) {
        item {
            WatchAppContent(
                angle, distanceText, friendName, currentTime, watchFriends, progress, targetAngle, isLoading,
                compassStyle, Modifier.fillParentMaxSize()
            )
        }
        // When showTocButton is false the item is left out entirely, and the settings rows move
        // up.
        if (showTocButton) item { with(ChipContent(onTocClick)) { Content() } }
        // The list is invoked with this scope, which appends the settings title, spacer and style
        // rows to the same column.
        SettingsListContent(compassStyle, onStyleChange)(this)
    }
}

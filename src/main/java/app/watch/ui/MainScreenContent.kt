/*
 * Renders the main watch screen on a full-size black box from values and callbacks the caller
 * passes in. While showToc is true, it draws the table-of-contents list plus a toggle that closes
 * it; otherwise it draws a horizontal pager whose pages show MainPagerContent. The class keeps no
 * state of its own: the caller owns pagerState and every other value, and user actions go back out
 * only through the callback parameters.
 */
package app.watch.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.controls.ToggleButton

/**
 * Every field is a plain val read during Content, so showing new data means building the object
 * again with new arguments.
 */
class MainScreenContent(
    val showToc: Boolean,
    val fullTocList: List<ListItem>,
    val onTocItemSelect: (ListItem) -> Unit,
    val onTocClose: () -> Unit,
    val pagerState: PagerState,
    val compassStyle: CompassStyle,
    val onStyleChange: (CompassStyle) -> Unit,
    val angle: Float,
    val distanceText: String,
    val friendName: String,
    val currentTime: String,
    val watchFriends: List<NamedListItem>,
    val progress: Float,
    val targetAngle: Float?,
    val isLoading: Boolean,
    val onTocClick: () -> Unit,
    val showTocButton: Boolean
) {
    @Composable
    fun Content() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // The branches are exclusive, so the pager is not composed while the list is open;
            // because the caller holds pagerState, the page position survives the round trip.
            if (showToc) {
                WatchTocList(
                    tocItems = fullTocList,
                    onItemSelect = onTocItemSelect,
                    onClose = onTocClose
                )
                // Both this toggle and the list's onClose run onTocClose, so either one goes
                // through the same handler.
                ToggleButton(
                    onToggle = { onTocClose() }
                )
            } else {
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize()
                ) {
                    // The page index is not passed on, so each page receives identical arguments.
                    MainPagerContent(
                        compassStyle = compassStyle,
                        onStyleChange = onStyleChange,
                        angle = angle,
                        distanceText = distanceText,
                        friendName = friendName,
                        currentTime = currentTime,
                        watchFriends = watchFriends,
                        progress = progress,
                        targetAngle = targetAngle,
                        isLoading = isLoading,
                        onTocClick = onTocClick,
                        showTocButton = showTocButton
                    )
                }
            }
        }
    }
}

/*
 * Builds the watch's screens from hoisted state. MainScreen wraps a two-page pager in a Wear
 * scaffold. SettingsScreen and WatchTocList put the shared list content into padded scaling
 * columns, and WatchAppContent bridges the compass view into Compose. Every tap leaves through a
 * callback passed in by the caller.
 */
package app.watch.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.TimeText
import androidx.wear.compose.material.Vignette
import androidx.wear.compose.material.VignettePosition

/**
 * The clock is hidden while the TOC list shows, and the vignette darkens the top and bottom edges.
 * Everything else goes on to MainScreenContent together with the pager state.
 */
@Composable
fun MainScreen(
    showTocButton: Boolean,
    showToc: Boolean,
    angle: Float,
    distanceText: String,
    friendName: String,
    currentTime: String,
    watchFriends: List<NamedListItem>,
    progress: Float,
    targetAngle: Float?,
    isLoading: Boolean,
    fullTocList: List<ListItem>,
    compassStyle: CompassStyle,
    onStyleChange: (CompassStyle) -> Unit,
    onTocClick: () -> Unit,
    onTocItemSelect: (ListItem) -> Unit,
    onTocClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Page count is fixed at two whatever state is passed in.
    val pagerState = rememberPagerState(pageCount = { 2 })
    // The caller's modifier goes to the Scaffold, not to the content.
    Scaffold(
        modifier = modifier,
        vignette = { Vignette(vignettePosition = VignettePosition.TopAndBottom) },
        timeText = { if (!showToc) TimeText() },
        content = {
            MainScreenContent(
                showToc,
                fullTocList,
                onTocItemSelect,
                onTocClose,
                pagerState,
                compassStyle,
                onStyleChange,
                angle,
                distanceText,
                friendName,
                currentTime,
                watchFriends,
                progress,
                targetAngle,
                isLoading,
                onTocClick,
                showTocButton
            ).Content()
        }
    )
}

/**
 * The column is padded 16 dp at the sides and 32 dp at top and bottom; the rows come from
 * SettingsListContent.
 */
@Composable
fun SettingsScreen(
    currentStyle: CompassStyle,
    onStyleChange: (CompassStyle) -> Unit,
    modifier: Modifier = Modifier
) {
    ScalingLazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 32.dp, end = 16.dp, bottom = 32.dp),
        content = SettingsListContent(currentStyle, onStyleChange)
    )
}

/**
 * compassStyle reaches the view only as the dark-theme flag: DARK gives a black background, and
 * every other style gives dark grey.
 */
@Composable
fun WatchAppContent(
    angle: Float,
    distance: String,
    name: String,
    time: String,
    friends: List<NamedListItem>,
    progress: Float,
    targetAngle: Float?,
    isLoading: Boolean,
    compassStyle: CompassStyle,
    modifier: Modifier = Modifier
) {
    // factory applies the full state once at creation; update reapplies it whenever inputs change,
    // so both blocks must set the same fields.
    AndroidView(
        factory = { CompassView(it).apply { isClickable = false }.also {
            it.setDarkTheme(compassStyle == CompassStyle.DARK)
            // Progress is a fraction of the rim, so 0.5 draws half of it.
            it.setScanProgress(progress)
            it.setIsLoading(isLoading)
            // The final flag is true only when a friend's name string equals name exactly, case
            // included.
            it.setDirection(angle, distance, name, time, friends.any { f -> f.name == name })
            // Each friend becomes (name, subtitle, id); subtitle may be null.
            it.setFriends(friends.map { f -> Triple(f.name, f.subtitle, f.id) })
            // A new view has no target, so a null one skips the call; update clears it.
            if (targetAngle != null) it.setTargetAngle(targetAngle)
        }},
        update = { compass ->
            compass.setIsLoading(isLoading)
            compass.setDarkTheme(compassStyle == CompassStyle.DARK)
            compass.setScanProgress(progress)
            compass.setDirection(angle, distance, name, time, friends.any { it.name == name })
            compass.setFriends(friends.map { f -> Triple(f.name, f.subtitle, f.id) })
            compass.setTargetAngle(targetAngle)
        },
        modifier = modifier.fillMaxSize()
    )
}

/**
 * Items and the close chip come from TocListContent, and taps go straight to onItemSelect and
 * onClose.
 */
@Composable
fun WatchTocList(
    tocItems: List<ListItem>,
    onItemSelect: (ListItem) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Unlike the settings list, no side padding; only 32 dp top and bottom.
    ScalingLazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 32.dp, bottom = 32.dp),
        content = TocListContent(tocItems, onItemSelect, onClose)
    )
}

/*
 * Lays out a pager whose first page pushes the given readings into a WatchCompassView each time
 * the shared frame counter ticks, with status, search and debug texts stacked over it. The TOC
 * page marks the chosen item and returns to the compass. The settings page stores the picked style
 * under compassStyle in WatchPrefs and then calls onRestartApp, so the style only takes effect on
 * the next launch.
 */
package app.watch.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.wear.compose.material.Text
import com.example.mapfest2.watch.presentation.CarouselDebugInfo
import com.example.mapfest2.watch.presentation.WatchCompassView
import kotlinx.coroutines.launch

/**
 * MainActivity's screen, three pages: the compass, the TOC list and the style settings. A picked
 * style is saved where MainActivity reads it at launch; onRestartApp then applies it.
 */
@Composable
fun CompassContent(
    azimuth: Float,
    bearing: Float,
    distanceText: String,
    name: String,
    navigating: Boolean,
    rallypoint: Boolean,
    friendBearings: List<Friend>,
    debugMode: Boolean,
    getDebugInfo: () -> CarouselDebugInfo,
    rallypointBearing: Float?,
    tocItems: List<ListItem>,
    searching: Boolean,
    statusText: String,
    smoothingFactor: Float,
    style: CompassStyle,
    onRestartApp: () -> Unit
) {
    // The settings page needs this context for the preferences; its edit uses apply(), which
    // returns before the write reaches disk, and onRestartApp runs right after.
    val context = LocalContext.current
    // Three pages: index 0 is the compass, 1 the TOC list, and any other index the settings
    // screen.
    val pagerState = rememberPagerState(pageCount = { 3 })
    val scope = rememberCoroutineScope()
    // This jumps straight to page 0 without animating; it is launched in the composition's scope
    // because scrollToPage suspends. Both a TOC pick and the close chip use it.
    val toCompass: () -> Unit = { scope.launch { pagerState.scrollToPage(0) } }
    HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize().background(Color.Black)) { page ->
        when (page) {
            0 -> Box(Modifier.fillMaxSize()) {
                // The view is made once by factory; update then pushes every argument into it on
                // each run.
                AndroidView(
                    factory = { WatchCompassView(it) },
                    update = { view ->
                        BearingUpdater.frames.intValue // read, so that every refresh frame runs this again
                        val target = bearing - azimuth
                        // While navigating the arrow turns towards the target by smoothingFactor
                        // of the shorter way each frame; otherwise it points there at once.
                        view.angle = if (navigating) {
                            // Worked example: with angle 350 and target 10, (-340 % 360 + 540) %
                            // 360 - 180 = 20, so a smoothingFactor of 0.5 moves the arrow to 360
                            // instead of back round through 180. The angle is never wrapped into
                            // 0..360.
                            view.angle + smoothingFactor * (((target - view.angle) % 360f + 540f) % 360f - 180f)
                        } else target
                        view.compassStyle = style
                        view.userHeading = azimuth
                        view.distanceText = distanceText
                        view.friendName = name
                        view.friends = friendBearings
                        view.rallypointBearing = rallypointBearing
                        view.rallypointNav = rallypoint
                    },
                    modifier = Modifier.fillMaxSize()
                )
                // An empty statusText shows nothing.
                if (statusText.isNotEmpty()) Text(statusText, Modifier.align(Alignment.TopCenter).padding(top = 20.dp))
                if (searching) Text("Searching", Modifier.align(Alignment.BottomCenter).padding(bottom = 20.dp))
                if (debugMode) {
                    // The counter is read here too, so the debug texts and getDebugInfo are
                    // refreshed every frame while debugMode is on.
                    BearingUpdater.frames.intValue
                    val info = getDebugInfo()
                    // Folder names are stacked one per line at the left edge, and the right-hand
                    // list below does the same at the right edge.
                    Text(info.leftSlides.joinToString("\n") { it.name }, Modifier.align(Alignment.CenterStart))
                    // A null bearing shows as RP -, and a Float prints with a decimal, for example
                    // RP 300.0.
                    Text("RP ${info.rallyBearing ?: "-"}", Modifier.align(Alignment.TopCenter).padding(top = 40.dp))
                    Text(info.rightSlides.joinToString("\n") { it.name }, Modifier.align(Alignment.CenterEnd))
                }
            }
            // A pick sets ACTIVE on that exact instance (identity, not equality) and NONE on every
            // other NamedListItem, leaves folders untouched, and then returns to the compass.
            1 -> WatchTocList(
                tocItems,
                onItemSelect = { chosen ->
                    tocItems.forEach { if (it is NamedListItem) it.state = if (it === chosen) "ACTIVE" else "NONE" }
                    toCompass()
                },
                onClose = toCompass
            )
            else -> SettingsScreen(style, onStyleChange = { picked ->
                context.getSharedPreferences("WatchPrefs", Context.MODE_PRIVATE).edit()
                    .putString("compassStyle", picked.name).apply()
                onRestartApp()
            })
        }
    }
}

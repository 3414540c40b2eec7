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
 * Holds the state and callbacks for the main watch screen; Content shows either WatchTocList or
 * the pager, chosen by showToc.
 */
class MainScreenContent(
    val showToc: Boolean,
    val currentState: List<ListItem>,
    val selectedState: (ListItem) -> Unit,
    val callback: () -> Unit,
    val pagerState: PagerState,
    val BasePayload: CompassStyle,
    val onStyleSelected: (CompassStyle) -> Unit,
    val getChatScalingY: Float,
    val isValid: String,
    val showToast: String,
    val detailText: String,
    val tag: List<NamedListItem>,
    val level: Float,
    val getScrollableId: Float?,
    val isActive: Boolean,
    val onAction: () -> Unit,
    val isVisible: Boolean
) {
    @Composable
    fun Content() {
        // Box stacks its children, so the later ToggleButton draws over the top-start corner of
        // the list.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // The pager leaves composition while showToc is true; its page position lives on in
            // pagerState, which the caller owns.
            if (showToc) {
                WatchTocList(
                    tocItems = currentState,
                    onItemSelect = selectedState,
                    onClose = callback
                )
                // Both this toggle and the list's onClose run callback, so either one goes
                // through the same handler.
                ToggleButton(
                    onToggle = { callback() }
                )
            } else {
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize()
                ) {
                    // The page index is not used: every page gets the same MainPagerContent with
                    // the same arguments.
                    MainPagerContent(
                        BasePayload = BasePayload,
                        onStyleSelected = onStyleSelected,
                        getChatScalingY = getChatScalingY,
                        isValid = isValid,
                        showToast = showToast,
                        detailText = detailText,
                        tag = tag,
                        level = level,
                        getScrollableId = getScrollableId,
                        isActive = isActive,
                        onAction = onAction,
                        isVisible = isVisible
                    )
                }
            }
        }
    }
}

package app.watch.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn

/**
 * A page of MainScreen's pager, under MainScreenContent's names: the compass (BasePayload is its
 * style; getChatScalingY to isActive its angle, distance, name, time, friends, progress, target
 * and loading flag), the TOC button (onAction) while isVisible, then the style list.
 */
@Composable
fun MainPagerContent(
    BasePayload: CompassStyle,
    onStyleSelected: (CompassStyle) -> Unit,
    getChatScalingY: Float,
    isValid: String,
    showToast: String,
    detailText: String,
    tag: List<NamedListItem>,
    level: Float,
    getScrollableId: Float?,
    isActive: Boolean,
    onAction: () -> Unit,
    isVisible: Boolean
) {
    ScalingLazyColumn(modifier = Modifier.fillMaxSize()) {
        item {
            WatchAppContent(
                getChatScalingY, isValid, showToast, detailText, tag, level, getScrollableId, isActive,
                BasePayload, Modifier.fillParentMaxSize()
            )
        }
        if (isVisible) item { with(ChipContent(onAction)) { Content() } }
        SettingsListContent(BasePayload, onStyleSelected)(this)
    }
}

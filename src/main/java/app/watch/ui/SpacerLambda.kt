/*
 * Emits an empty gap 8 dp tall as a list item, spacing out its neighbours when called with a
 * ScalingLazyListItemScope.
 */
package app.watch.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope

object SpacerLambda {
    @Composable
    operator fun invoke(scope: ScalingLazyListItemScope) {
        Spacer(Modifier.height(8.dp))
    }
}

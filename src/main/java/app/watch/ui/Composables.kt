/*
 * Holds the TOC button's body as a reusable composable lambda for a BoxScope slot.
 */
package app.watch.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.wear.compose.material.Text

object Composables {
    /** The body of the TOC button: one word. */
    val tocButtonContent: @Composable BoxScope.() -> Unit = { Text("TOC") }
}

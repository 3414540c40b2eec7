/*
 * A Wear button labelled Close that calls onToggle on every tap.
 */
package app.controls

import androidx.compose.runtime.Composable
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.Text

@Composable
fun ToggleButton(onToggle: () -> Unit) {
    Button(onClick = onToggle) {
        Text("Close")
    }
}

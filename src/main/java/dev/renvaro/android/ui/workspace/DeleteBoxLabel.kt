/*
 * Shows the fixed text "Delete box", callable only inside a Compose row scope.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.DeleteBoxLabel() { Text("Delete box") }

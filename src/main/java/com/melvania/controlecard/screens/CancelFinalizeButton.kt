/*
 * Renders a Cancel text button that closes the finalize dialog by setting the shared
 * showFinalizeDialog state to false.
 */
package com.melvania.controlecard.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CancelFinalizeButton(
    private val showFinalizeDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // remember keeps one lambda across recompositions; it reads the holder at click time, so
        // no key is needed.
        val onClick: () -> Unit = remember { { showFinalizeDialog.value = false } }
        TextButton(onClick = onClick) {
            Text("Cancel")
        }
    }
}

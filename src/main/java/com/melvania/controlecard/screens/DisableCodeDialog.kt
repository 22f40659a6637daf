/*
 * Shows a modal dialog that asks for a code, checks it with the caller's suspending verifier, and
 * passes the resulting pair of integers back before closing. The typed text, a busy flag and an
 * optional error message live in remembered Compose state. Tapping Disable sets the busy flag and
 * runs the verifier in a coroutine scope tied to this composition. On success it calls
 * onCodeVerified and then onDismiss. A null result or an exception keeps the dialog open and shows
 * a message.
 */
package com.melvania.controlecard.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * verifyCode signals an invalid code by returning null; the pair's first and second values go to
 * onCodeVerified in that order.
 */
@Composable
fun DisableCodeDialog(
    onDismiss: () -> Unit,
    onCodeVerified: (Int, Int) -> Unit,
    verifyCode: suspend (String) -> Pair<Int, Int>?
) {
    // Remembered state survives recomposition only while the dialog is composed, so reopening it
    // starts with an empty field and no error.
    var disableCode by remember { mutableStateOf("") }
    var isVerifying by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    
    // This scope is cancelled when the dialog leaves the composition, which also cancels any
    // verification still running.
    val coroutineScope = rememberCoroutineScope()
    
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { 
                    if (disableCode.isNotEmpty()) {
                        // The flag is set before launching, so the button disables at once and a
                        // second tap cannot start a parallel check.
                        isVerifying = true
                        errorMessage = null
                        coroutineScope.launch {
                            try {
                                val result = verifyCode(disableCode)
                                if (result != null) {
                                    // The values are delivered before dismissal, so the caller
                                    // receives them while the dialog is still shown.
                                    onCodeVerified(result.first, result.second)
                                    onDismiss()
                                } else {
                                    errorMessage = "Invalid code. Please try again."
                                }
                            } catch (e: Exception) {
                                // Exceptions without a localized message fall back to a generic
                                // text.
                                errorMessage = e.localizedMessage ?: "An error occurred"
                            } finally {
                                // The finally block clears the flag after success, an invalid
                                // result or an exception, re-enabling both buttons.
                                isVerifying = false
                            }
                        }
                    }
                },
                enabled = disableCode.isNotEmpty() && !isVerifying
            ) {
                Text("Disable")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isVerifying
            ) {
                Text("Cancel")
            }
        },
        title = {
            Text("Disable Code")
        },
        text = {
            Column {
                 Text("Enter a code to disable specific rows")
                 Spacer(modifier = Modifier.height(8.dp))
                 // Each edit clears the error, so the field's error styling goes away as soon as
                 // the user types.
                 OutlinedTextField(
                     value = disableCode,
                     onValueChange = { 
                         disableCode = it
                         errorMessage = null
                     },
                     modifier = Modifier.fillMaxWidth(),
                     label = { Text("Code") },
                     singleLine = true,
                     isError = errorMessage != null
                 )

                // The progress bar is shown only while a verification is in flight.
                if (isVerifying) {
                    Spacer(modifier = Modifier.height(16.dp))
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // A null message hides the error line entirely.
                errorMessage?.let {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )
}

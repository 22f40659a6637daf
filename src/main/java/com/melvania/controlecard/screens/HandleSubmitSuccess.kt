/*
 * Marks a submit as done by setting a fixed success message and switching loading off.
 */
package com.melvania.controlecard.screens

import androidx.compose.runtime.MutableState

suspend fun handleSubmitSuccess(
    successMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    successMessage.value = "Data submitted successfully!"
    isLoading.value = false
}

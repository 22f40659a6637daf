/*
 * Reports a failed submit by showing the exception's localized message, or a fixed fallback, and
 * ending loading.
 */
package com.melvania.controlecard.screens

import androidx.compose.runtime.MutableState

suspend fun handleSubmitException(
    e: Exception,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    errorMessage.value = e.localizedMessage ?: "Unknown error occurred"
    isLoading.value = false
}

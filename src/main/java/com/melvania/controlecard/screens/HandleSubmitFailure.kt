/*
 * Turns an okhttp Response into an error message with its status code, for example 500, and ends
 * loading.
 */
package com.melvania.controlecard.screens

import androidx.compose.runtime.MutableState

import okhttp3.Response

suspend fun handleSubmitFailure(
    response: Response,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    errorMessage.value = "Submission failed with status code: ${response.code}"
    isLoading.value = false
}

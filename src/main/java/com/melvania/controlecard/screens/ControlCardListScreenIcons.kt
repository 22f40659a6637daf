package com.melvania.controlecard.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Contents of ControlCardTopBar's two buttons: the save-and-back arrow and the QR scan action,
 * which is shown as the words "Scan QR".
 */
internal object ControlCardListScreenIcons {
    @Composable
    fun Back() {
        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "Back")
    }

    @Composable
    fun Scan() {
        // The tests press the scan action by finding this exact text.
        Text("Scan QR")
    }
}

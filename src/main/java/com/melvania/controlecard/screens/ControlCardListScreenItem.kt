/*
 * Draws the footer item of a control card list: optional error and success lines, a centered
 * spinner while loading, and a finalize button with a finalized notice. Every input is a state
 * holder owned by the caller, and reading its value here makes Compose redraw this item when it
 * changes. The button only raises showFinalizeDialog, so whatever watches that flag handles
 * confirmation and scoring. The submit helpers in this package write message and loading states of
 * the same shape.
 */
package com.melvania.controlecard.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.melvania.controlecard.data.RallyWithControlCards

/**
 * Declared on LazyItemScope so it can be used as one item of a lazy list; its children are emitted
 * one after another with no layout of their own, so the caller's layout arranges them.
 */
@Composable
fun LazyItemScope.ControlCardListScreenItem(
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    rallyWithControlCards: State<RallyWithControlCards?>,
    showFinalizeDialog: MutableState<Boolean>
) {
    Spacer(modifier = Modifier.height(16.dp))

    // The error and success lines are independent, so both show when both are set, and a null
    // value hides its line.
    errorMessage.value?.let { error ->
        Text(
            text = error,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
        )
    }

    successMessage.value?.let { success ->
        Text(
            text = success,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
        )
    }

    // The spinner shows only while loading, and the button below is disabled in that same state,
    // so a second finalize cannot start meanwhile.
    if (isLoading.value) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            CircularProgressIndicator()
        }
    }

    // Finalize Button
    val isFinalized = rallyWithControlCards.value?.rally?.isFinalized ?: false
    // The button is enabled only when neither loading nor finalized; a null rally or holder counts
    // as not finalized, so with isLoading false the button stays clickable.
    Button(
        onClick = {
            showFinalizeDialog.value = true
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        enabled = !isLoading.value && !isFinalized
    ) {
        Text("Calculate & Finalize Scores")
    }
    // Once finalized, the button stays visible but disabled, and this notice gives the reason.
    if (isFinalized) {
        Text(
            text = "This control card has been finalized and submitted.",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            textAlign = TextAlign.Center
        )
    }
    Spacer(modifier = Modifier.height(32.dp))
}

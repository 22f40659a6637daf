/*
 * Builds the top app bar of the control card screen from state and callbacks supplied by its
 * caller. The title reads the current rally snapshot on each composition. The back action first
 * calls saveAllRows with the grid values, lock flags and rally snapshot, and only then calls
 * onBackClick. The scan action asks the host to scan a QR code and hands the returned text, along
 * with the grid and message states, to handleQrCodeResult.
 */
package com.melvania.controlecard.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import com.melvania.controlecard.data.RallyWithControlCards
import com.melvania.controlecard.viewmodels.ControlCardViewModel
import java.util.Locale

/** TopAppBar for the Control Card screen (title + rally info, save-and-back + QR scan actions). */
internal class ControlCardTopBar(
    private val rallyWithControlCards: State<RallyWithControlCards?>,
    private val gridValues: Array<MutableState<TextFieldValue>>,
    private val lockedCells: Array<MutableState<Boolean>>,
    private val controlCardViewModel: ControlCardViewModel,
    private val rallyId: Long,
    private val onBackClick: () -> Unit,
    private val onScanQrRequested: (onResult: (String) -> Unit) -> Unit,
    private val errorMessage: MutableState<String?>,
    private val successMessage: MutableState<String?>,
) {
    /**
     * The opt-in is needed because TopAppBar is marked experimental in Material3.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Content() {
        TopAppBar(
            title = {
                val rallyName = rallyWithControlCards.value?.rally?.rallyName ?: "Control Cards"
                Text(rallyName.uppercase(Locale.ROOT) + " | KRT: ${rallyWithControlCards.value?.rally?.kaartNumber}")
            },
            navigationIcon = {
                IconButton(onClick = remember(onBackClick, gridValues, lockedCells, controlCardViewModel, rallyId, rallyWithControlCards) {
                    {
                        // The remember keys hold the State object, not its value. As a result,
                        // rallyWithControlCards.value is read when the button is clicked, and the
                        // cached lambda still saves against the latest rally.
                        saveAllRows(gridValues, lockedCells, controlCardViewModel, rallyId, rallyWithControlCards.value)
                        // Navigation runs only after saveAllRows has returned, so the save sees
                        // this screen's state before the back callback acts.
                        onBackClick()
                    }
                }) { ControlCardListScreenIcons.Back() }
            },
            actions = {
                IconButton(onClick = remember(onScanQrRequested, controlCardViewModel, rallyId, gridValues, lockedCells) {
                    {
                        // handleQrCodeResult runs only when the host invokes this callback with
                        // scanned text. It reads the rally snapshot at that moment, not at the
                        // time of the click.
                        onScanQrRequested { scannedText ->
                            handleQrCodeResult(
                                columnStates = gridValues,
                                lockStates = lockedCells,
                                errorMessage = errorMessage,
                                successMessage = successMessage,
                                controlCardViewModel = controlCardViewModel,
                                rallyId = rallyId,
                                rallyWithControlCards = rallyWithControlCards.value,
                                scannedValue = scannedText,
                            )
                        }
                    }
                }) { ControlCardListScreenIcons.Scan() }
            }
        )
    }
}

/*
 * Shows a rally's control card as a grid of 36 rows and 4 columns of single-letter cells. The user
 * fills the cells by typing or by scanning QR codes, and the cells are written back through the
 * control-card view model. Cell text and lock flags live in two flat arrays of 144 states,
 * addressed by getIndex. The arrays are seeded from the rally's stored cards each time the flow
 * emits, edited by the row composables and by handleQrCodeResult, and saved by saveAllRows. Going
 * back with the system back gesture saves every row before navigating. A finalized rally, or a row
 * flagged as disabled, makes its cells read-only.
 */
package com.melvania.controlecard.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melvania.controlecard.ControlCardApplication
import com.melvania.controlecard.data.ControlCard
import com.melvania.controlecard.data.RallyWithControlCards
import com.melvania.controlecard.viewmodels.ControlCardViewModel
import com.melvania.controlecard.viewmodels.ControlCardViewModelFactory
import com.melvania.controlecard.viewmodels.RallyViewModel
import com.melvania.controlecard.viewmodels.RallyViewModelFactory
import java.util.Date

/**
 * The two view models default to factory-built instances backed by the application's repositories,
 * so callers only pass them to substitute their own. Errors, success text and the dialog flags are
 * held as MutableState objects rather than delegated vars, so the helper functions and composables
 * below can write them directly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ControlCardListScreen(
    application: ControlCardApplication,
    rallyId: Long,
    onBackClick: () -> Unit,
    onScanQrRequested: ((String) -> Unit) -> Unit,
    rallyViewModel: RallyViewModel = viewModel(factory = RallyViewModelFactory(application.rallyRepository)),
    controlCardViewModel: ControlCardViewModel = viewModel(factory = ControlCardViewModelFactory(application.controlCardRepository))
) {
    // Collect rally with control cards state
    val rallyWithControlCards = rallyViewModel.getRallyWithControlCards(rallyId).collectAsState(initial = null)

    // Local state for finalize dialog
    val showFinalizeDialog = remember { mutableStateOf(false) }
    
    // Error states
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Success and error text are shown by ControlCardListScreenItem, and handleQrCodeResult clears
    // both before every scan.
    val successMessage = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf<Boolean>(false) }
    var showDisableCodeDialog by remember { mutableStateOf(false) }
    
    // Create states for text fields and lock status
    val columnStates = remember {
        // One entry per cell, 36 rows times 4 columns. The cell in row r (0-based) and column c
        // sits at r * 4 + c, so row 15, column 2 is at 14 * 4 + 1 = 57. The arrays are remembered
        // without a key, so they survive recomposition and are only overwritten by the seeding
        // effect below or by edits.
        Array(36 * 4) { mutableStateOf(TextFieldValue("")) }
    }
    
    // A locked cell stays visible but ControlCardRow stops accepting input for it. Scanned letters
    // set this flag, and saveAllRows stores it as colNLocked.
    val lockStates = remember {
        Array(36 * 4) { mutableStateOf(false) }
    }

    // Initialize states when control cards are loaded
    LaunchedEffect(rallyWithControlCards.value) {
        // Runs again whenever the flow emits a new RallyWithControlCards. Only columns whose
        // stored value is non-null and non-empty are copied in, uppercased, together with their
        // lock flag. A cell whose stored value is null or empty keeps whatever text and lock it
        // already has.
        rallyWithControlCards.value?.controlCards?.forEach { card ->
            val rowIndex = card.row - 1 // Convert from 1-based to 0-based
            // Stored rows outside 1..36 are ignored, so they can never index past the 144-entry
            // arrays.
            if (rowIndex in 0 until 36) {
                // The same pattern repeats for col2 to col4, each using its own column offset and
                // lock flag.
                card.col1?.takeIf { it.isNotEmpty() }?.let { value ->
                    columnStates[getIndex(rowIndex, 0)].value = TextFieldValue(value.uppercase())
                    lockStates[getIndex(rowIndex, 0)].value = card.col1Locked
                }
                card.col2?.takeIf { it.isNotEmpty() }?.let { value ->
                    columnStates[getIndex(rowIndex, 1)].value = TextFieldValue(value.uppercase())
                    lockStates[getIndex(rowIndex, 1)].value = card.col2Locked
                }
                card.col3?.takeIf { it.isNotEmpty() }?.let { value ->
                    columnStates[getIndex(rowIndex, 2)].value = TextFieldValue(value.uppercase())
                    lockStates[getIndex(rowIndex, 2)].value = card.col3Locked
                }
                card.col4?.takeIf { it.isNotEmpty() }?.let { value ->
                    columnStates[getIndex(rowIndex, 3)].value = TextFieldValue(value.uppercase())
                    lockStates[getIndex(rowIndex, 3)].value = card.col4Locked
                }
            }
        }
    }

    // Handle back navigation
    BackHandler {
        // Saving happens before onBackClick, so the current grid is queued for storage before the
        // screen leaves. The card list passed in is the latest emitted value, which decides
        // whether each row is updated or inserted.
        handleBack(
            onSaveComplete = onBackClick,
            columnStates = columnStates,
            lockStates = lockStates,
            controlCardViewModel = controlCardViewModel,
            rallyId = rallyId,
            rallyWithControlCards = rallyWithControlCards.value
        )
    }

    // The top bar gets the same state arrays, view model and message states as the body, so
    // anything it changes shows up directly in the grid.
    Scaffold(
        topBar = {
            ControlCardTopBar(
                rallyWithControlCards,
                columnStates,
                lockStates,
                controlCardViewModel,
                rallyId,
                onBackClick,
                onScanQrRequested,
                errorMessage,
                successMessage
            ).Content()
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // This 30dp spacer matches the 30dp row-number column in ControlCardRow, so the
                // four headers line up over the four text fields.
                Spacer(Modifier.width(30.dp))
                Text(
                    text = "Col 1",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = "Col 2",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = "Col 3",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = "Col 4",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        
            // Takes the space left after the header row through weight(1f), so the 36 rows scroll
            // while the column headers stay fixed.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 16.dp)
            ) {
                // A single ControlCardListItem is shared by all 36 rows. Each row is drawn from
                // the same state arrays using its 0-based index.
                val listItem = ControlCardListItem(columnStates, lockStates, rallyWithControlCards)
                items(36) { rowIndex ->
                    with(listItem) { Content(rowIndex) }
                }
                
                // Status messages and finalize action below the rows
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The finalize button inside this item sets showFinalizeDialog, which
                        // opens the confirmation dialog below.
                        ControlCardListScreenItem(errorMessage, successMessage, isLoading, rallyWithControlCards, showFinalizeDialog)
                        TextButton(onClick = { showDisableCodeDialog = true }) {
                            Text("Disable rows by code")
                        }
                    }
                }
            }
        }
        
        // Finalize Dialog
        if (showFinalizeDialog.value) {
            // The confirm button gets every state holder it may need to save, finalize and report
            // results. Dismissing the dialog or pressing cancel only resets showFinalizeDialog.
            AlertDialog(
                onDismissRequest = { showFinalizeDialog.value = false },
                confirmButton = {
                    SaveAndFinalizeButton(
                        rallyWithControlCards,
                        columnStates,
                        lockStates,
                        controlCardViewModel,
                        rallyId,
                        rallyViewModel,
                        isLoading,
                        errorMessage,
                        successMessage,
                        showFinalizeDialog
                    )()
                },
                dismissButton = {
                    CancelFinalizeButton(showFinalizeDialog)()
                },
                title = { Text("Finalize rally") },
                text = { Text("After finalizing, the control card can no longer be edited.") }
            )
        }
        
        // Disable rows dialog
        if (showDisableCodeDialog) {
            // The dialog is validated through verifyDisableCode. On success the whole
            // fromRow..toRow range is disabled at once, unlike the per-row LOCK scan.
            DisableCodeDialog(
                onDismiss = { showDisableCodeDialog = false },
                onCodeVerified = { fromRow, toRow ->
                    controlCardViewModel.disableRowRange(rallyId, fromRow, toRow)
                    successMessage.value = "Rows $fromRow to $toRow have been disabled"
                },
                verifyCode = VerifyDisableCodeAction(controlCardViewModel)
            )
        }
    }
}

// Helper functions
private fun getRow(index: Int) = index / 4

/**
 * getRow and getCol undo getIndex: index 57 gives row 57 / 4 = 14 and column 57 % 4 = 1.
 */
private fun getCol(index: Int) = index % 4

/**
 * Turns one scanned string into a change to the grid or the database and reports the outcome in
 * exactly one of the two messages. It either disables rows with a LOCK list, or places a letter
 * into the first free cell of a row given as row:letter.
 */
internal fun handleQrCodeResult(
    columnStates: Array<MutableState<TextFieldValue>>,
    lockStates: Array<MutableState<Boolean>>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    controlCardViewModel: ControlCardViewModel,
    rallyId: Long,
    rallyWithControlCards: RallyWithControlCards?,
    scannedValue: String
) {
    // Both messages are cleared first, so a message from an earlier scan never stays beside the
    // new result.
    errorMessage.value = null
    successMessage.value = null

    val trimmedValue = scannedValue.trim()
    // Surrounding whitespace is removed before any check, so a scan of only spaces counts as
    // empty.
    if (trimmedValue.isBlank()) {
        errorMessage.value = "QR code is empty."
        return
    }
    // A finalized card is read-only, so a scan neither fills nor disables its rows.
    if (rallyWithControlCards?.rally?.isFinalized == true) {
        errorMessage.value = "The control card is finalized."
        return
    }
    val upperValue = trimmedValue.uppercase()
    // The prefix is matched on the uppercased text, so "lock:" works too. Rows listed in this
    // branch go straight to the view model instead of the grid state.
    if (upperValue.startsWith("LOCK:")) {
        val numbersPart = upperValue.substringAfter("LOCK:").trim()
        if (numbersPart.isBlank()) {
            errorMessage.value = "No row numbers found in QR code."
            return
        }
        // Parts that are not numbers or lie outside 1..36 are dropped, and the rest are
        // de-duplicated and sorted. For example, "LOCK: 10-5-5-40-X" becomes 10, 5, 5, 40, then
        // 10, 5, 5, then 10, 5, then 5, 10, giving "Rows 5, 10 have been disabled."
        val rowNumbers = numbersPart.split("-").mapNotNull { it.trim().toIntOrNull() }
            .filter { it in 1..36 }
            .distinct()
            .sorted()
        if (rowNumbers.isEmpty()) {
            errorMessage.value = "No valid row numbers in QR code."
            return
        }
        // Each row is disabled as its own one-row range, so gaps such as 5 and 10 leave the rows
        // between them alone.
        rowNumbers.forEach { row ->
            controlCardViewModel.disableRowRange(rallyId, row, row)
        }
        successMessage.value = "Rows ${rowNumbers.joinToString(", ")} have been disabled."
        return
    }
    // Anything that does not split into exactly two parts on ':' is rejected, such as "15:B:C" or
    // "15B".
    val parts = trimmedValue.split(":")
    if (parts.size != 2) {
        errorMessage.value = "Invalid QR format. Use e.g. 15:B or LOCK:5-6-10"
        return
    }
    // The row part is not trimmed, so "15 :B" fails here while " 15:B" passes because the whole
    // string was already trimmed.
    val rowNumber = parts[0].toIntOrNull()
    // Only the first character after the colon is used, uppercased, so "15: bx" gives "B".
    val letter = parts[1].trim().take(1).uppercase()
    // A scanned row must be between 1 and 30 to be accepted here.
    if (rowNumber == null || rowNumber !in 1..30 || letter.isBlank()) {
        errorMessage.value = "Invalid QR content."
        return
    }
    // A disabled row takes no letter, as its cells take no typing.
    if (rallyWithControlCards?.controlCards?.find { it.row == rowNumber }?.isDisabled == true) {
        errorMessage.value = "Row $rowNumber is disabled."
        return
    }
    // The disabled check above only looks at stored cards. Filling a cell changes only the
    // in-memory grid, which saveAllRows later writes out.
    val rowIdx = rowNumber - 1
    var filled = false
    // The letter goes into the first blank column from left to right and that cell is locked, so
    // it can no longer be typed over.
    for (col in 0 until 4) {
        // A cell with only spaces counts as blank and is overwritten. For example, if row 15 holds
        // "A" and then a blank, a scan of "15:B" puts "B" into column 2 and locks it.
        if (columnStates[getIndex(rowIdx, col)].value.text.isBlank()) {
            columnStates[getIndex(rowIdx, col)].value = TextFieldValue(letter)
            lockStates[getIndex(rowIdx, col)].value = true
            filled = true
            break
        }
    }
    // With all four cells non-blank nothing changes and the row is reported as full.
    if (!filled) {
        errorMessage.value = "Row $rowNumber is already full."
    } else {
        successMessage.value = "Row $rowNumber updated with '$letter'."
    }
}

/**
 * Maps a 0-based row and a column 0..3 to the flat array position. Callers must keep both in
 * range, because the result is used directly as an array index.
 */
internal fun getIndex(row: Int, col: Int): Int = row * 4 + col

/**
 * Writes all 36 grid rows back through the view model, comparing each one against the stored cards
 * in rallyWithControlCards. When that value is still null, every row with data is inserted as new.
 */
internal fun saveAllRows(
    columnStates: Array<MutableState<TextFieldValue>>,
    lockStates: Array<MutableState<Boolean>>,
    controlCardViewModel: ControlCardViewModel,
    rallyId: Long,
    rallyWithControlCards: RallyWithControlCards?,
) {
    for (rowIndex in 0 until 36) {
        // Stored rows are matched by their 1-based row number.
        val existing = rallyWithControlCards?.controlCards?.find { it.row == rowIndex + 1 }
        // Only the first character of each cell is kept, and an empty cell is stored as null.
        val c1 = columnStates[getIndex(rowIndex, 0)].value.text.take(1)
        val c2 = columnStates[getIndex(rowIndex, 1)].value.text.take(1)
        val c3 = columnStates[getIndex(rowIndex, 2)].value.text.take(1)
        val c4 = columnStates[getIndex(rowIndex, 3)].value.text.take(1)
        val l1 = lockStates[getIndex(rowIndex, 0)].value
        val l2 = lockStates[getIndex(rowIndex, 1)].value
        val l3 = lockStates[getIndex(rowIndex, 2)].value
        val l4 = lockStates[getIndex(rowIndex, 3)].value
        // A row counts as having data only if it has a letter. Lock flags alone do not count.
        val hasData = c1.isNotEmpty() || c2.isNotEmpty() || c3.isNotEmpty() || c4.isNotEmpty()
        // A row that already exists is always updated, even when all four cells are now empty, so
        // cleared cells are stored as null. copy keeps the row's other fields, such as the
        // disabled flag and timestamp.
        if (existing != null) {
            controlCardViewModel.update(
                existing.copy(
                    col1 = c1.ifEmpty { null },
                    col2 = c2.ifEmpty { null },
                    col3 = c3.ifEmpty { null },
                    col4 = c4.ifEmpty { null },
                    col1Locked = l1,
                    col2Locked = l2,
                    col3Locked = l3,
                    col4Locked = l4
                )
            )
        } else if (hasData) {
            // A new row gets the current time and this rally's id. Rows with no stored card and no
            // letters are skipped, so empty rows never create records.
            controlCardViewModel.insert(
                ControlCard(
                    timestamp = Date(),
                    row = rowIndex + 1,
                    col1 = c1.ifEmpty { null },
                    col2 = c2.ifEmpty { null },
                    col3 = c3.ifEmpty { null },
                    col4 = c4.ifEmpty { null },
                    col1Locked = l1,
                    col2Locked = l2,
                    col3Locked = l3,
                    col4Locked = l4,
                    rallyId = rallyId
                )
            )
        }
    }
}

/**
 * Only reached from the BackHandler. The callback runs right after the save calls are issued.
 */
private fun handleBack(
    onSaveComplete: () -> Unit,
    columnStates: Array<MutableState<TextFieldValue>>,
    lockStates: Array<MutableState<Boolean>>,
    controlCardViewModel: ControlCardViewModel,
    rallyId: Long,
    rallyWithControlCards: RallyWithControlCards?,
) {
    saveAllRows(columnStates, lockStates, controlCardViewModel, rallyId, rallyWithControlCards)
    onSaveComplete()
}

/**
 * Draws one grid row: the 1-based number with a lock icon when the row is disabled, then four
 * one-letter fields. getIndex is passed in as a function instead of being called directly.
 */
@Composable
internal fun ControlCardRow(
    rowIndex: Int,
    columnStates: Array<MutableState<TextFieldValue>>,
    lockStates: Array<MutableState<Boolean>>,
    rallyWithControlCards: RallyWithControlCards?,
    getIndex: (Int, Int) -> Int
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Row number (1-based index)
        // A row counts as disabled when its stored card is flagged. A row with no stored card is
        // never disabled.
        val controlCard = rallyWithControlCards?.controlCards?.find { it.row == rowIndex + 1 }
        // A row counts as disabled only when its stored card is flagged. Text and lock state come
        // from the arrays, but the disabled state comes from the stored card.
        val isDisabled = controlCard?.isDisabled ?: false
        Row(
            modifier = Modifier.width(30.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = (rowIndex + 1).toString(),
                style = MaterialTheme.typography.bodyMedium
            )
            if (isDisabled) {
                Spacer(Modifier.width(2.dp))
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = "Disabled",
                    modifier = Modifier.size(12.dp),
                    tint = MaterialTheme.colorScheme.error
                )
            }
        }
        // Columns 1-4 as character-limited, uppercase fields
        for (colIndex in 0 until 4) {
            val idx = getIndex(rowIndex, colIndex)
            val textState = columnStates[idx]
            // A finalized rally disables every cell in every row, whatever its lock state.
            val isFinalized = rallyWithControlCards?.rally?.isFinalized ?: false
            // A cell takes input only when the rally is not finalized, its row is not disabled and
            // the cell itself is not locked.
            val isEnabled = !isFinalized && !isDisabled
            val isLocked = lockStates[idx].value
            val isInteractive = isEnabled && !isLocked
            OptimizedTextField(
                value = textState.value,
                onValueChange = { newValue ->
                    if (isInteractive) {
                        // Typed text is uppercased and cut to one character. Typing "b" after an
                        // existing "A" gives "AB", which is cut to "A".
                        val uppercase = newValue.text.uppercase()
                        val truncated = uppercase.take(1)
                        // The cursor is clamped to the new, shorter text: a selection start of 2
                        // on the one-letter result becomes 1, keeping it inside the text.
                        textState.value = newValue.copy(
                            text = truncated,
                            selection = TextRange(newValue.selection.start.coerceIn(0, truncated.length))
                        )
                    }
                },
                enabled = isInteractive,
                isError = !isEnabled && isDisabled,
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
                    .padding(horizontal = 4.dp)
            )
        }
    }
}

/**
 * A bordered, centered BasicTextField without the Material text-field decoration. The border turns
 * to the error color for disabled rows, and the background fades when the field is not enabled.
 */
@Composable
private fun OptimizedTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    enabled: Boolean,
    isError: Boolean,
    modifier: Modifier = Modifier
) {
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = modifier
            .border(
                width = 1.dp,
                color = when {
                    // The error tint wins over the other cases. A disabled field and an enabled
                    // one share the same outline color and differ only in background.
                    isError -> colors.error.copy(alpha = 0.5f)
                    !enabled -> colors.outline.copy(alpha = 0.5f)
                    else -> colors.outline.copy(alpha = 0.5f)
                },
                shape = MaterialTheme.shapes.extraSmall
            )
            .background(
                color = if (!enabled) colors.surfaceVariant.copy(alpha = 0.1f) else colors.surface,
                shape = MaterialTheme.shapes.extraSmall
            ),
        contentAlignment = Alignment.Center
    ) {
        // The decoration box draws nothing but the inner field, so no label or placeholder is
        // shown. The keyboard suggests capitals, while the one-letter limit and uppercasing come
        // from the caller's onValueChange.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier,
            textStyle = MaterialTheme.typography.bodyLarge.copy(
                color = colors.onSurface,
                textAlign = TextAlign.Center,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            ),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters
            ),
            singleLine = true,
            enabled = enabled,
            cursorBrush = SolidColor(colors.primary),
            decorationBox = { innerTextField ->
                innerTextField()
            }
        )
    }
}

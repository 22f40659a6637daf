/*
 * Renders one row of the control card grid inside a lazy list. It passes the caller's grid text
 * states, lock flags and current rally snapshot to ControlCardRow, then draws a divider under the
 * row. The arrays are held by reference, not copied, so the row works on the same state objects as
 * the caller.
 */
package com.melvania.controlecard.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.melvania.controlecard.data.RallyWithControlCards

/**
 * Body of one row in the control card LazyColumn. Keeps the divider logic
 * (drawn below rows with an index under 35) in one place.
 */
internal class ControlCardListItem(
    private val gridValues: Array<MutableState<TextFieldValue>>,
    private val lockedCells: Array<MutableState<Boolean>>,
    private val rallyWithControlCards: State<RallyWithControlCards?>,
) {
    @Composable
    fun LazyItemScope.Content(rowIndex: Int) {
        // Reading rallyWithControlCards.value here, during composition, subscribes this item to
        // the rally state, so the row recomposes when the rally changes.
        ControlCardRow(
            rowIndex = rowIndex,
            columnStates = gridValues,
            lockStates = lockedCells,
            rallyWithControlCards = rallyWithControlCards.value,
            getIndex = ::getIndex,
        )
        if (rowIndex < 35) {
            // Outline colour at 30% alpha keeps the divider faint next to the row contents.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
            )
        }
    }
}

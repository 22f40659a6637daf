package com.melvania.controlecard

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.melvania.controlecard.data.ControlCard
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ControlCardScreenTest : AppTestSupport() {
    /**
     * Counts one node per disabled row, so disabling rows 5 and 6 makes this 2.
     */
    private fun disabledRows() = compose.onAllNodesWithContentDescription("Disabled").fetchSemanticsNodes().size

    @Test
    fun storedCardsFillTheGridWithTheirLocksAndDisabledRowsTakeNoTyping() {
        // Built directly rather than with card() so that only col1 is locked; storeRally replaces
        // rallyId 0 with the new rally's id.
        val locked = ControlCard(timestamp = Date(), row = 2, col1 = "a", col2 = "b", col1Locked = true, rallyId = 0)
        open(storeRally(cards = arrayOf(locked, card(7, "q", disabled = true))))
        // Lowercase stored values show in upper case, and a null column shows as an empty string.
        assertEquals(listOf("A", "B", ""), listOf(cellText(2, 1), cellText(2, 2), cellText(2, 3)))
        cell(2, 1).assertIsNotEnabled()
        cell(2, 2).assertIsEnabled()
        assertEquals(1, disabledRows())
        assertEquals("Q", cellText(7, 1))
        for (col in 1..4) cell(7, col).assertIsNotEnabled()
        // Row 8 has no stored card, yet it still shows and takes typing.
        cell(8, 1).assertIsEnabled()
    }

    @Test
    fun typingKeepsOneUpperCaseCharacter() {
        open(storeRally())
        // Typing "xy" leaves only "X", and replacing the text with "q" shows "Q": a cell holds one
        // upper-case character.
        cell(3, 1).performTextInput("xy")
        assertEquals("X", cellText(3, 1))
        cell(3, 1).performTextReplacement("q")
        assertEquals("Q", cellText(3, 1))
    }

    @Test
    fun toolbarArrowAndSystemBackEachSaveTheGrid() {
        val rallyId = storeRally(cards = arrayOf(card(1, "a")))
        // Each of the three rounds leaves the screen a different way: first the toolbar arrow,
        // then system back. The next open then proves that the previous edits were saved.
        val first = open(rallyId)
        cell(1, 2).performTextInput("b")
        cell(20, 4).performTextInput("c")
        compose.onNodeWithContentDescription("Back").performClick()
        first.onActivity { assertTrue(it.isFinishing) }
        first.close()

        val second = open(rallyId)
        // waitFor is needed because the reopened screen fills its cells from a database flow after
        // open returns.
        waitFor { cellText(20, 4) == "C" }
        assertEquals(listOf("A", "B"), listOf(cellText(1, 1), cellText(1, 2)))
        cell(30, 1).performTextInput("d")
        second.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        second.onActivity { assertTrue(it.isFinishing) }
        second.close()

        open(rallyId)
        waitFor { cellText(30, 1) == "D" }
        assertEquals(listOf("A", "B", "C"), listOf(cellText(1, 1), cellText(1, 2), cellText(20, 4)))
        // Only rows 1, 20 and 30 have text, and exactly three records exist, so the empty rows
        // were not stored.
        assertEquals(3, runBlocking { app.controlCardRepository.getControlCardsByRallyId(rallyId).first() }.size)
    }

    @Test
    fun lockScanDisablesTheValidRowsAndBadScansSayWhy() {
        val scenario = open(storeRally(cards = arrayOf(card(8, "a", "b", "c", "d"))))
        // The range yields rows 5 and 6; "x" and "40" are dropped, so only 5 and 6 appear in the
        // message and become disabled.
        scan(scenario, "LOCK:5-6-x-40")
        waitForText("Rows 5, 6 have been disabled.")
        waitFor { disabledRows() == 2 }
        cell(5, 1).assertIsNotEnabled()
        cell(6, 4).assertIsNotEnabled()
        cell(4, 1).assertIsEnabled()
        cell(7, 1).assertIsEnabled()
        // Each bad text is scanned in turn, and its message must appear. Row 8 was stored full and
        // row 5 was just disabled, which is why "8:Z" and "5:A" are refused.
        for ((text, message) in listOf(
            "" to "QR code is empty.",
            "15-B" to "Invalid QR format. Use e.g. 15:B or LOCK:5-6-10",
            "31:A" to "Invalid QR content.",
            "8:Z" to "Row 8 is already full.",
            "5:A" to "Row 5 is disabled.",
            "LOCK:" to "No row numbers found in QR code.",
            "LOCK:x-40" to "No valid row numbers in QR code.",
        )) {
            scan(scenario, text)
            compose.onNodeWithText(message).assertExists()
        }
        // Row 8 still ends in "D" and row 5 is still empty, so none of the refused scans wrote a
        // cell.
        assertEquals(listOf("D", ""), listOf(cellText(8, 4), cellText(5, 1)))
    }

    @Test
    fun disableCodeDialogDisablesEmbeddedRangesAndRefusesWrongCodes() {
        open(storeRally())
        compose.onNodeWithText("Disable rows by code").performClick()
        // The button stays disabled while the code field is empty.
        compose.onNodeWithText("Disable").assertIsNotEnabled()
        compose.onNodeWithText("Code").performTextInput("WRONG")
        compose.onNodeWithText("Disable").performClick()
        waitForText("Invalid code. Please try again.")
        // The dialog stays open after a wrong code, so the same field takes the next attempt.
        compose.onNodeWithText("Code").performTextReplacement("DISABLE10")
        compose.onNodeWithText("Disable").performClick()
        // DISABLE10 covers rows 1 to 10, so row 10 is locked and row 11 stays editable.
        waitForText("Rows 1 to 10 have been disabled")
        waitFor { disabledRows() == 10 }
        cell(10, 4).assertIsNotEnabled()
        cell(11, 1).assertIsEnabled()
    }

    @Test
    fun finalizeThenCancelClosesTheDialogAndSendsNothing() {
        val rallyId = storeRally()
        open(rallyId)
        compose.onNodeWithText("Calculate & Finalize Scores").performClick()
        compose.onNodeWithText("Finalize rally").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Finalize rally").assertDoesNotExist()
        assertEquals(0, server.savedCards.size)
        assertFalse(runBlocking { app.rallyRepository.getRallyById(rallyId).first()!!.isFinalized })
    }

    @Test
    fun finalizedCardIsReadOnlyAndSaysSo() {
        val scenario = open(storeRally(finalized = true, cards = arrayOf(card(1, "a"))))
        compose.onNodeWithText("This control card has been finalized and submitted.").assertExists()
        scan(scenario, "1:B")
        compose.onNodeWithText("The control card is finalized.").assertExists()
        assertEquals("", cellText(1, 2))
        compose.onNodeWithText("Calculate & Finalize Scores").assertIsNotEnabled()
        cell(1, 2).assertIsNotEnabled()
        cell(36, 4).assertIsNotEnabled()
        // This search is by text, not by content description, so no row shows the word "Disabled"
        // on a finalized card.
        assertEquals(0, compose.onAllNodesWithText("Disabled").fetchSemanticsNodes().size)
    }
}

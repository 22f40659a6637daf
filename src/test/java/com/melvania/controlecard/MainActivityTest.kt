/*
 * Checks that opening a stored rally shows rows 1 to 36, and that scanning "15:b" launches the
 * barcode scanner and writes an upper-case B into row 15's second cell beside the stored A, then
 * locks that cell.
 */
package com.melvania.controlecard

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test

class MainActivityTest : AppTestSupport() {
    @Test
    fun opensTheRallysCardAndScansIntoRow15() {
        val scenario = open(storeRally(cards = arrayOf(card(15, "A"))))
        for (row in 1..36) compose.onNodeWithText("$row").assertExists()
        val scanner = scan(scenario, "15:b")
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.component?.className)
        waitForText("Row 15 updated with 'B'.")
        assertEquals("A", cellText(15, 1))
        assertEquals("B", cellText(15, 2))
        cell(15, 2).assertIsNotEnabled()
    }
}

package com.melvania.controlecard

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTestSupport() {
    @Test
    fun opensTheRallysCardAndScansIntoRow15() {
        val scenario = open(storeRally(cards = arrayOf(card(15, "A"))))
        for (row in 1..36) compose.onNodeWithText("$row").assertExists()
        compose.onNodeWithText("Scan QR").performClick()
        scenario.onActivity { activity ->
            val scan = shadowOf(activity).nextStartedActivityForResult
            assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.component?.className)
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "15:b"))
        }
        waitForText("Row 15 updated with 'B'.")
        assertEquals("A", cellText(15, 1))
        assertEquals("B", cellText(15, 2))
        cell(15, 2).assertIsNotEnabled()
    }
}

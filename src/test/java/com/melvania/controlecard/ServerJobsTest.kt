/*
 * Drives the rally screen through its two server jobs, disabling rows by a code and finalizing the
 * card, against the stub organiser server. Each test stores a rally, opens it, acts through the
 * Compose UI and waits for a status text before asserting. The tests then check the server's
 * record, the stored rally and which cells stay enabled.
 */
package com.melvania.controlecard

import android.os.Looper

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ServerJobsTest : AppTestSupport() {
    /**
     * The second lookup matches only a node whose whole text is "Finalize", so it cannot hit the
     * "Calculate & Finalize Scores" button again.
     */
    private fun finalize() {
        compose.onNodeWithText("Calculate & Finalize Scores").performClick()
        compose.onNodeWithText("Finalize").performClick()
    }

    @Test
    fun codeOnlyTheServerKnowsDisablesItsRows() {
        // Records the threads that open connections: Android refuses network calls on the main one.
        val callingThreads = CopyOnWriteArrayList<Thread>()
        // Kept so the finally block can restore it; otherwise later tests would still go through
        // the recording selector.
        val systemProxySelector = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy.NO_PROXY).also { callingThreads += Thread.currentThread() }
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) = Unit
        })
        try {
            open(storeRally())
            compose.onNodeWithText("Disable rows by code").performClick()
            // The stub server maps NEUTRAL12 to rows 12 to 14.
            compose.onNodeWithText("Code").performTextInput("NEUTRAL12")
            compose.onNodeWithText("Disable").performClick()
            waitForText("Rows 12 to 14 have been disabled")
        } finally {
            ProxySelector.setDefault(systemProxySelector)
        }
        // A non-empty list proves a request went out, and the missing main-looper thread proves it
        // ran elsewhere.
        assertTrue(callingThreads.isNotEmpty() && Looper.getMainLooper().thread !in callingThreads)
        // Three markers, one for each of rows 12, 13 and 14.
        waitFor { compose.onAllNodesWithContentDescription("Disabled").fetchSemanticsNodes().size == 3 }
        cell(12, 1).assertIsNotEnabled()
        cell(14, 4).assertIsNotEnabled()
        // Rows 11 and 15 sit just outside the range, so both ends are checked as inclusive.
        cell(11, 4).assertIsEnabled()
        cell(15, 1).assertIsEnabled()
    }

    @Test
    fun finalizeSubmitsTheGridAndMarksTheRallyFinalized() {
        val rallyId = storeRally(cards = arrayOf(card(2, "a", null, "c")))
        open(rallyId)
        cell(1, 1).performTextInput("k")
        cell(30, 4).performTextInput("m")
        // Row 31 lies beyond the 30 rows that are submitted, so its "z" never reaches the server.
        cell(31, 1).performTextInput("z")
        finalize()
        waitForText("Control card saved")
        val sent = server.savedCards.single()
        assertEquals(listOf(12, 345, 6789, 3), listOf("eqNumber", "eqId", "cardId", "cardNumber").map { sent.getInt(it) })
        assertEquals("R26", sent.getString("rallyCode"))
        val rows = sent.getJSONArray("rows")
        assertEquals(30, rows.length())
        assertEquals(listOf("K", "", "", ""), (1..4).map { rows.getJSONObject(0).getString("col$it") })
        // The stored a, null, c comes back upper-cased, and the null comes back as empty text,
        // which the stub requires of every column.
        assertEquals(listOf("A", "", "C", ""), (1..4).map { rows.getJSONObject(1).getString("col$it") })
        // Row ids are 1-based, so index 29 carries id 30.
        assertEquals(listOf(30, "M"), listOf(rows.getJSONObject(29).getInt("id"), rows.getJSONObject(29).getString("col4")))
        waitForText("This control card has been finalized and submitted.")
        assertTrue(runBlocking { app.rallyRepository.getRallyById(rallyId).first()!!.isFinalized })
        cell(1, 2).assertIsNotEnabled()
    }

    @Test
    fun refusedCardShowsSaveFailedAndStaysOpen() {
        // A blank rallyCode makes the stub answer 400, so nothing is kept and the rally stays
        // unfinalized.
        val rallyId = storeRally(rallyCode = "")
        open(rallyId)
        finalize()
        waitForText("Save failed: 400")
        assertEquals(0, server.savedCards.size)
        assertFalse(runBlocking { app.rallyRepository.getRallyById(rallyId).first()!!.isFinalized })
        compose.onNodeWithText("Calculate & Finalize Scores").assertIsEnabled()
    }

    @Test
    fun noServerListeningShowsError() {
        // Binding port 0 picks a free port, and closing it at once leaves nothing listening there,
        // so the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("controlecard.submitUrl", "http://127.0.0.1:$closedPort/umbraco/surface/controlekaart/saveAppEquipeKaart")
        open(storeRally())
        finalize()
        // Only the prefix is fixed, because the rest of the message depends on the exception that
        // was raised.
        waitForText("Error: ", substring = true)
        compose.onNodeWithText("Calculate & Finalize Scores").assertIsEnabled()
    }
}

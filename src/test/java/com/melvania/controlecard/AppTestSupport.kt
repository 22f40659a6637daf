package com.melvania.controlecard

import android.app.Activity
import android.content.Intent
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melvania.controlecard.data.ControlCard
import com.melvania.controlecard.data.Rally
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.OrganiserServer

/**
 * Runs the app under Robolectric on a screen tall enough for all 36 rows, with a fresh database
 * and the stand-in organiser server, which the app's settings point at, for each test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3400dp")
abstract class AppTestSupport {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: ControlCardApplication get() = ApplicationProvider.getApplicationContext()

    /**
     * JUnit makes a new instance per test, so each test gets its own server.
     */
    val server = OrganiserServer()

    @Before
    fun startServer() {
        // Room's queries run on the thread that asks, so a flow's rows reach the screen's state on
        // the main thread, as they do on a device. The rule runs effects on an unconfined
        // dispatcher, which would set that state from a database thread in the middle of a
        // composition, and the rows composed then can miss the update.
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            // Disk tasks run inline on the calling thread.
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
        })
        server.start()
        System.setProperty("controlecard.disableCodeUrl", server.disableCodeUrl)
        System.setProperty("controlecard.submitUrl", server.submitUrl)
    }

    @After
    fun closeDatabase() {
        // null restores the default executor for whatever runs next.
        ArchTaskExecutor.getInstance().setDelegate(null)
        server.stop()
        app.database.close()
        // Sets the private static INSTANCE field to null by reflection, after the database it
        // holds is closed.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * cards come after the defaulted parameters, so passing them positionally needs finalized and
     * rallyCode first.
     */
    fun storeRally(finalized: Boolean = false, rallyCode: String = "R26", vararg cards: ControlCard): Long = runBlocking {
        val rally = Rally(rallyCode = rallyCode, rallyName = "Rally van Melvania", eqNumber = 12, isFinalized = finalized, eqId = 345, kaartId = 6789, kaartNumber = 3)
        val rallyId = app.rallyRepository.insert(rally)
        // Each card takes the new rally's id, so card() can leave rallyId at 0.
        cards.forEach { app.controlCardRepository.insert(it.copy(rallyId = rallyId)) }
        rallyId
    }

    /**
     * Columns without a value are null; locked sets all four locks alike.
     */
    fun card(row: Int, vararg cols: String?, disabled: Boolean = false, locked: Boolean = false) = ControlCard(
        timestamp = Date(), row = row, rallyId = 0, isDisabled = disabled,
        col1 = cols.getOrNull(0), col2 = cols.getOrNull(1), col3 = cols.getOrNull(2), col4 = cols.getOrNull(3),
        col1Locked = locked, col2Locked = locked, col3Locked = locked, col4Locked = locked,
    )

    /** Starts MainActivity as the launcher would, for the rally, and waits for its card to show. */
    fun open(rallyId: Long): ActivityScenario<MainActivity> {
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_RALLY_ID, rallyId)
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        // Text of the header for the rally storeRally makes, whose kaartNumber is 3.
        waitFor { compose.onAllNodesWithText("RALLY VAN MELVANIA | KRT: 3").fetchSemanticsNodes().isNotEmpty() }
        return scenario
    }

    /**
     * Presses "Scan QR" and hands the text back to the activity as the scanner would; returns the
     * intent that started the scanner.
     */
    fun scan(scenario: ActivityScenario<MainActivity>, text: String): Intent {
        compose.onNodeWithText("Scan QR").performClick()
        lateinit var request: Intent
        scenario.onActivity { activity ->
            request = shadowOf(activity).nextStartedActivityForResult.intent
            // SCAN_RESULT is the extra ScanContract reads as the scanned contents.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
        }
        compose.waitForIdle()
        return request
    }

    fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** The cell at a 1-based row and column. */
    fun cell(row: Int, col: Int): SemanticsNodeInteraction =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))[(row - 1) * 4 + col - 1]

    fun cellText(row: Int, col: Int): String =
        cell(row, col).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
}

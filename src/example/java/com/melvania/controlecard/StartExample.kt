package com.melvania.controlecard

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melvania.controlecard.data.Rally
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.OrganiserServer

/**
 * The README's start command (mvn -B -Pstart test): the app run in Robolectric, its host here.
 * It stores one rally through the app's own RallyRepository, as the full app's rally list would,
 * starts the stand-in organiser server with the app's settings pointed at it, launches MainActivity
 * with that rally's id and prints what the screen shows. An example, not a test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3400dp")
class StartExample {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = OrganiserServer().start()
        // Set before the activity launches, so any request the app makes goes to the server just
        // started.
        System.setProperty("controlecard.disableCodeUrl", server.disableCodeUrl)
        System.setProperty("controlecard.submitUrl", server.submitUrl)
        val app = ApplicationProvider.getApplicationContext<ControlCardApplication>()
        // runBlocking waits for the insert, so the rally is stored and its SQLite-assigned id is
        // known before the launch.
        val rallyId = runBlocking {
            app.rallyRepository.insert(
                Rally(rallyCode = "R26", rallyName = "Rally van Melvania", eqNumber = 12, eqId = 345, kaartId = 6789, kaartNumber = 3)
            )
        }
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_RALLY_ID, rallyId))
        // Waits up to 10 s for the card header, which contains "| KRT:", so the print shows the
        // loaded rally.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("| KRT:", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Int.MAX_VALUE prints the whole tree at every depth.
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        server.stop()
    }
}

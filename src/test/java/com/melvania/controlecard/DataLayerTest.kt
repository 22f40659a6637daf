/*
 * Checks the data layer below the screen. It covers the view models built by their factories over
 * the app's repositories, the inclusive row-range queries, and the opening of a version-one
 * database file through AppDatabase. View-model writes return Jobs that run on the main looper, so
 * each one is awaited before the test reads back through the flows. Every test starts from the
 * fresh database and the INSTANCE reset that AppTestSupport provides.
 */
package com.melvania.controlecard

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.melvania.controlecard.viewmodels.ControlCardViewModel
import com.melvania.controlecard.viewmodels.ControlCardViewModelFactory
import com.melvania.controlecard.viewmodels.RallyViewModel
import com.melvania.controlecard.viewmodels.RallyViewModelFactory
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DataLayerTest : AppTestSupport() {
    private val rallies: RallyViewModel by lazy { RallyViewModelFactory(app.rallyRepository).create(RallyViewModel::class.java) }
    private val cards: ControlCardViewModel by lazy { ControlCardViewModelFactory(app.controlCardRepository).create(ControlCardViewModel::class.java) }

    /** viewModelScope runs on the main looper, which Robolectric runs only when asked. */
    private fun Job.await() {
        // Loops until the job completes. Each pass runs the queued main-looper work, and the short
        // sleep gives other threads time before the next check.
        while (!isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun rallyWithCardsIsStoredReadUpdatedAndDeletedWithItsCards() = runBlocking {
        // The cards are stored out of row order, and the joined read does not sort them, so the
        // rows are compared after sorting.
        val rallyId = storeRally(cards = arrayOf(card(2, "a"), card(1, "b", "c"), card(3)))
        val other = storeRally(rallyCode = "Q1", cards = arrayOf(card(1, "z")))
        val stored = rallies.getRallyWithControlCards(rallyId).first()!!
        assertEquals("R26", stored.rally.rallyCode)
        assertEquals(listOf(1, 2, 3), stored.controlCards.map { it.row }.sorted())
        assertEquals(listOf("b", "c"), stored.controlCards.first { it.row == 1 }.let { listOf(it.col1, it.col2) })

        rallies.update(stored.rally.copy(rallyName = "Herfstrally", isFinalized = true)).await()
        cards.update(stored.controlCards.first { it.row == 2 }.copy(col4 = "d", col4Locked = true)).await()
        val updated = rallies.getRallyWithControlCards(rallyId).first()!!
        assertEquals("Herfstrally", updated.rally.rallyName)
        assertTrue(updated.rally.isFinalized)
        assertEquals("d", updated.controlCards.first { it.row == 2 }.col4)
        assertTrue(updated.controlCards.first { it.row == 2 }.col4Locked)
        // Q1 was stored second but is listed first, because getAllRallies orders by rally_code.
        assertEquals(listOf("Q1", "R26"), rallies.allRallies.first().map { it.rallyCode })

        rallies.delete(updated.rally).await()
        assertNull(rallies.getRallyWithControlCards(rallyId).first())
        // After the rally is deleted, reading its cards gives an empty list.
        assertEquals(emptyList<Any>(), cards.getControlCardsByRallyId(rallyId).first())
        assertEquals(1, rallies.allRalliesWithControlCards.first().single { it.rally.id == other }.controlCards.size)
    }

    @Test
    fun rowRangesTakeBothEndsAndNothingOutside() = runBlocking {
        val rallyId = storeRally(cards = arrayOf(card(4, "a"), card(5, "b"), card(8, "c"), card(9, "d")))
        val other = storeRally(cards = arrayOf(card(6, "e")))
        // Rows 6 and 7 had no card, yet afterwards 5 to 8 all come back disabled, with a null col1
        // for 6 and 7. So this path leaves a disabled record for every row in the range.
        cards.disableRowRange(rallyId, 5, 8).await()
        val inRange = app.controlCardRepository.getRowsInRange(rallyId, 5, 8)
        assertEquals(listOf(5, 6, 7, 8), inRange.map { it.row })
        assertTrue(inRange.all { it.isDisabled })
        assertEquals(listOf("b", null, null, "c"), inRange.map { it.col1 })
        val all = cards.getControlCardsByRallyId(rallyId).first()
        assertEquals(listOf(4, 9), all.filter { !it.isDisabled }.map { it.row })
        assertFalse(cards.getControlCardsByRallyId(other).first().single().isDisabled)

        // Repository calls are suspending, so no Job needs awaiting. The reversed range 9 to 4
        // leaves rows 4 and 9 enabled.
        app.controlCardRepository.disableRowRange(other, 6, 6)
        app.controlCardRepository.disableRowRange(rallyId, 9, 4)
        assertTrue(cards.getControlCardsByRallyId(other).first().single().isDisabled)
        assertEquals(listOf(4, 9), cards.getControlCardsByRallyId(rallyId).first().filter { !it.isDisabled }.map { it.row })
    }

    @Test
    fun versionOneDatabaseOpensMigratedWithItsRows() = runBlocking {
        // Creates the file that AppDatabase opens by name, using the version-one schema: rallies
        // without the finalized, eq_id and kaart columns, and cards without locks or is_disabled.
        val file = app.getDatabasePath("control_card_database").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `rally_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rally_code` TEXT NOT NULL, `rally_name` TEXT NOT NULL, `eq_number` INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE `control_card_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `row` INTEGER NOT NULL, `col1` TEXT, `col2` TEXT, `col3` TEXT, `col4` TEXT, `rally_id` INTEGER NOT NULL, FOREIGN KEY(`rally_id`) REFERENCES `rally_table`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            db.execSQL("INSERT INTO rally_table (id, rally_code, rally_name, eq_number) VALUES (?, ?, ?, ?)", arrayOf<Any>(7, "OLD1", "Voorjaarsrally", 4))
            db.execSQL("INSERT INTO control_card_table (timestamp, row, col1, col3, rally_id) VALUES (?, ?, ?, ?, ?)", arrayOf<Any>(1_700_000_000_000, 3, "K", "L", 7))
            // user_version 1 makes Room treat the file as version one and migrate it on open.
            db.version = 1
        }
        // AppTestSupport resets the INSTANCE field after each test, so this call opens the file
        // written above instead of reusing an earlier database.
        val migrated = AppDatabase.getDatabase(app)
        val rally = migrated.rallyDao().getRallyWithControlCards(7).first()!!
        assertEquals("Voorjaarsrally", rally.rally.rallyName)
        assertFalse(rally.rally.isFinalized)
        // Columns added by migration read as 0 or false for rows that already existed.
        assertEquals(0, rally.rally.kaartNumber)
        val card = rally.controlCards.single()
        assertEquals(3, card.row)
        assertEquals(1_700_000_000_000, card.timestamp.time)
        assertEquals(listOf("K", null, "L", null), listOf(card.col1, card.col2, card.col3, card.col4))
        assertFalse(card.isDisabled || card.col1Locked)
        // After opening, user_version reads 5, the version the migrations reach.
        migrated.openHelper.readableDatabase.query("PRAGMA user_version").use { it.moveToFirst(); assertEquals(5, it.getInt(0)) }
    }
}

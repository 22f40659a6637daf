package com.melvania.controlecard.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.melvania.controlecard.data.ControlCard
import com.melvania.controlecard.repository.ControlCardRepository

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class ControlCardViewModel(private val repository: ControlCardRepository) : ViewModel() {
    fun insert(controlCard: ControlCard) = viewModelScope.launch {
        repository.insert(controlCard)
    }

    fun update(controlCard: ControlCard) = viewModelScope.launch {
        repository.update(controlCard)
    }

    fun delete(controlCard: ControlCard) = viewModelScope.launch {
        repository.delete(controlCard)
    }

    fun getControlCardsByRallyId(rallyId: Long): Flow<List<ControlCard>> {
        return repository.getControlCardsByRallyId(rallyId)
    }

    fun getControlCardById(id: Long): Flow<ControlCard?> {
        return repository.getControlCardById(id)
    }

    /**
     * Builds the card without saving it; the caller must pass it to insert.
     */
    fun createControlCard(rallyId: Long, row: Int): ControlCard {
        return ControlCard(
            timestamp = Date(),
            row = row,
            rallyId = rallyId
        )
    }

    /** Insert or disable control cards for a row range. If a card exists at a row, set disabled = true. Rows without cards get a new empty card that is disabled. */
    fun disableRowRange(rallyId: Long, startRow: Int, endRow: Int) = viewModelScope.launch {
        // One query for the whole range, then matched per row in memory; an empty range (startRow
        // > endRow) fetches and writes nothing.
        val existing = repository.getRowsInRange(rallyId, startRow, endRow)
        for (row in startRow..endRow) {
            // At most one card per row is acted on; if several share a row, only the first found
            // is disabled.
            val card = existing.find { it.row == row }
            if (card != null) {
                // Update existing card to disabled
                repository.update(card.copy(isDisabled = true))
            } else {
                // Create a new disabled card with no data
                repository.insert(
                    ControlCard(
                        timestamp = Date(),
                        row = row,
                        rallyId = rallyId,
                        isDisabled = true
                    )
                )
            }
        }
    }

    /**
     * Verify a disable code. Returns (startRow, endRow) pair or null if invalid; throws when the
     * request fails or the reply is malformed.
     * Checks the embedded codes first, then queries the API.
     */
    suspend fun verifyDisableCode(code: String): Pair<Int, Int>? {
        // Embedded codes are checked before any network call, so they work offline and can't be
        // overridden by the API.
        val embeddedCodes = mapOf(
            "DISABLE10" to Pair(1, 10),
            "DISABLE20" to Pair(11, 20),
            "DISABLE30" to Pair(21, 30)
        )
        embeddedCodes[code]?.let { return it }

        // Try online verification, on the IO dispatcher: execute() and the body read block on the
        // network, which Android refuses on the main thread. The address can be pointed elsewhere
        // with the system property controlecard.disableCodeUrl.
        return withContext(Dispatchers.IO) {
            val client = OkHttpClient()
            val formBody = FormBody.Builder()
                .add("code", code)
                .build()
            val request = Request.Builder()
                .url(System.getProperty("controlecard.disableCodeUrl", "https://api.controlcard.example/wp-json/cards/v1/validate-disable-code"))
                .post(formBody)
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // A missing body becomes "", which makes JSONObject throw; like a failed
                    // request, that reaches the caller, which shows its message.
                    val body = JSONObject(response.body?.string() ?: "")
                    if (body.optBoolean("success", false)) {
                        val start = body.optInt("start_row", 0)
                        val end = body.optInt("end_row", 0)
                        // Rejects zero, negative or reversed ranges; e.g. start 5, end 3 falls
                        // through to null.
                        if (start > 0 && end >= start) return@withContext Pair(start, end)
                    }
                }
            }
            // Reached for unknown codes, non-2xx replies, success=false or bad ranges.
            null
        }
    }
}

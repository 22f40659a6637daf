/*
 * Renders the Finalize button. A click saves the grid rows locally, then posts the rally
 * identifiers and a 30-row, 4-column grid as JSON over HTTP on the IO dispatcher. The shared
 * MutableState holders report the result: isLoading covers the request, and errorMessage or
 * successMessage is set on Main when it ends. On a successful response, the rally is marked
 * finalized through the rally view model before the success message appears.
 */
package com.melvania.controlecard.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import com.melvania.controlecard.data.RallyWithControlCards
import com.melvania.controlecard.viewmodels.ControlCardViewModel
import com.melvania.controlecard.viewmodels.RallyViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal class SaveAndFinalizeButton(
    private val rallyWithControlCards: State<RallyWithControlCards?>,
    private val gridValues: Array<MutableState<TextFieldValue>>,
    private val lockedCells: Array<MutableState<Boolean>>,
    private val controlCardViewModel: ControlCardViewModel,
    private val rallyId: Long,
    private val rallyViewModel: RallyViewModel,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val successMessage: MutableState<String?>,
    private val showFinalizeDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The lambda is rebuilt only when a listed key changes. The message, loading and dialog
        // holders are not keys, but the lambda writes their .value at click time.
        val onClick: () -> Unit = remember(
            rallyWithControlCards,
            gridValues,
            lockedCells,
            controlCardViewModel,
            rallyId,
            rallyViewModel
        ) {
            {
                // Runs on the clicking thread before any check, so the rows are saved even when
                // the rally turns out to be missing below.
                saveAllRows(gridValues, lockedCells, controlCardViewModel, rallyId, rallyWithControlCards.value)
                isLoading.value = true
                // Clearing both messages keeps an earlier outcome from showing while this request
                // runs.
                errorMessage.value = null
                successMessage.value = null
                showFinalizeDialog.value = false
                // The background job uses this click-time rally snapshot, so later changes to
                // rallyWithControlCards affect neither the payload nor the copy marked finalized.
                val rally = rallyWithControlCards.value?.rally
                if (rally != null) {
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            val json = JSONObject()
                            json.put("eqNumber", rally.eqNumber)
                            json.put("eqId", rally.eqId)
                            json.put("rallyCode", rally.rallyCode)
                            json.put("cardNumber", rally.kaartNumber)
                            json.put("cardId", rally.kaartId)
                            // 30 rows of 4 columns; only the first character of each cell is sent
                            val rows = JSONArray()
                            for (i in 0 until 30) {
                                val row = JSONObject()
                                row.put("id", i + 1)
                                // Ids are 1-based, so index 0 is sent as id 1. take(1) turns an
                                // empty cell into an empty string rather than omitting it, and a
                                // cell holding AB sends A.
                                row.put("col1", gridValues[getIndex(i, 0)].value.text.take(1))
                                row.put("col2", gridValues[getIndex(i, 1)].value.text.take(1))
                                row.put("col3", gridValues[getIndex(i, 2)].value.text.take(1))
                                row.put("col4", gridValues[getIndex(i, 3)].value.text.take(1))
                                rows.put(row)
                            }
                            json.put("rows", rows)
                            val client = OkHttpClient()
                            val mediaType = "application/json; charset=utf-8".toMediaType()
                            val body = json.toString().toRequestBody(mediaType)
                            val request = Request.Builder()
                                // The system property controlecard.submitUrl can point this
                                // elsewhere.
                                .url(System.getProperty("controlecard.submitUrl", "https://cards.example/umbraco/surface/controlekaart/saveAppEquipeKaart"))
                                .post(body)
                                .build()
                            // execute blocks this IO thread until the reply arrives, and use
                            // closes the response even if a branch throws.
                            client.newCall(request).execute().use { response ->
                                if (response.isSuccessful) {
                                    // This runs before the switch to Main, so the finalized flag
                                    // is written before the success message shows.
                                    rallyViewModel.update(rally.copy(isFinalized = true))
                                    withContext(Dispatchers.Main) {
                                        successMessage.value = "Control card saved"
                                        isLoading.value = false
                                    }
                                } else {
                                    withContext(Dispatchers.Main) {
                                        // isSuccessful covers codes 200 to 299, so a reply of 500
                                        // shows the text Save failed: 500.
                                        errorMessage.value = "Save failed: ${response.code}"
                                        isLoading.value = false
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Network, JSON and update failures all land here. A null exception
                            // message shows as Error: null.
                            withContext(Dispatchers.Main) {
                                errorMessage.value = "Error: ${e.message}"
                                isLoading.value = false
                            }
                        }
                    }
                } else {
                    // No request is sent here, but saveAllRows has already run.
                    errorMessage.value = "Rally data not found"
                    isLoading.value = false
                }
            }
        }
        Button(onClick = onClick) {
            Text("Finalize")
        }
    }
}

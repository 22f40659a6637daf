/*
 * Hands rally data from a RallyRepository to the UI: reads return the repository's flows
 * unchanged, while insert, update and delete run as coroutines in viewModelScope, which is
 * cancelled when the ViewModel is cleared.
 */
package com.melvania.controlecard.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.melvania.controlecard.data.Rally
import com.melvania.controlecard.data.RallyWithControlCards
import com.melvania.controlecard.repository.RallyRepository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class RallyViewModel(private val repository: RallyRepository) : ViewModel() {
    val allRallies = repository.allRallies
    val allRalliesWithControlCards = repository.allRalliesWithControlCards

    /**
     * Returns the launched Job at once, so callers that need the write finished must join it.
     */
    fun insert(rally: Rally) = viewModelScope.launch {
        repository.insert(rally)
    }

    fun update(rally: Rally) = viewModelScope.launch {
        repository.update(rally)
    }

    fun delete(rally: Rally) = viewModelScope.launch {
        repository.delete(rally)
    }

    fun getRallyById(id: Long): Flow<Rally?> {
        return repository.getRallyById(id)
    }

    fun getRallyWithControlCards(id: Long): Flow<RallyWithControlCards?> {
        return repository.getRallyWithControlCards(id)
    }
}

/*
 * Lets a ViewModelProvider build a RallyViewModel on the held RallyRepository, since that
 * ViewModel has no no-argument constructor.
 */
package com.melvania.controlecard.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.melvania.controlecard.repository.RallyRepository

class RallyViewModelFactory(private val repository: RallyRepository) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts RallyViewModel or any supertype, such as ViewModel.
        if (modelClass.isAssignableFrom(RallyViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return RallyViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}

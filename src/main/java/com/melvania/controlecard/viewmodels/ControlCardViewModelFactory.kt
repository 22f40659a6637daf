/*
 * Hands a ViewModelProvider a ControlCardViewModel built on the one repository this factory holds,
 * and refuses any other requested class.
 */
package com.melvania.controlecard.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.melvania.controlecard.repository.ControlCardRepository

class ControlCardViewModelFactory(private val repository: ControlCardRepository) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // True for ControlCardViewModel or any supertype of it, ViewModel included.
        if (modelClass.isAssignableFrom(ControlCardViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ControlCardViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}

/*
 * Exposes the view model's disable-code check as a suspend function value, returning its pair or
 * null unchanged.
 */
package com.melvania.controlecard.screens

import com.melvania.controlecard.viewmodels.ControlCardViewModel

internal class VerifyDisableCodeAction(
    private val controlCardViewModel: ControlCardViewModel
) : suspend (String) -> Pair<Int, Int>? {

    override suspend fun invoke(input: String): Pair<Int, Int>? {
        return controlCardViewModel.verifyDisableCode(input)
    }
}

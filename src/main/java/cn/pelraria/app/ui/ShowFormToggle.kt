/*
 * Click handler flipping showForm, so each press alternately opens and closes the form.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState

internal class ShowFormToggle(private val showForm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showForm.value = !showForm.value }
}

/*
 * Writes each edited hour string into the shared hour state through writeTechShiftText.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState

internal class TechShiftHourChanged(
    private val hour: MutableState<String>,
) {
    operator fun invoke(it: String) {
        writeTechShiftText(hour, it)
    }
}

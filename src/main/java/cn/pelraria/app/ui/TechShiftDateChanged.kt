/*
 * Writes each edited date string into the shared date state through writeTechShiftText.
 */
package cn.pelraria.app.ui

import androidx.compose.runtime.MutableState

internal class TechShiftDateChanged(
    private val date: MutableState<String>,
) {
    operator fun invoke(it: String) {
        writeTechShiftText(date, it)
    }
}

/*
 * Renders the content of a row's accept button, swapping its fixed label for a 16 dp spinner while
 * that row's accept request is running.
 */
package cn.pelraria.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.pelraria.app.data.UnifiedRepo

@Composable
fun RowScope.TechAcceptButtonContent(
    row: UnifiedRepo.DispatchRow,
    busyId: MutableState<String?>
) {
    // busyId holds one row id at a time, so only that row shows the spinner.
    if (busyId.value == row.id) {
        CircularProgressIndicator(Modifier.size(16.dp))
    } else {
        Text("接单")
    }
}

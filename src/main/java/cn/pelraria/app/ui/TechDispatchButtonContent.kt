/*
 * Renders a row's status-change button, showing a 16 dp spinner while that row is busy and
 * otherwise the second element of next as its label.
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
fun RowScope.TechDispatchButtonContent(
    row: UnifiedRepo.DispatchRow,
    next: Pair<String, String>,
    busyId: MutableState<String?>
) {
    if (busyId.value == row.id) {
        CircularProgressIndicator(Modifier.size(16.dp))
    } else {
        // next.first is the status value that TechDispatchClick sends, while next.second is only
        // display text.
        Text(next.second)
    }
}

/*
 * Shows the course catalogue and lets the user enroll in a course. CoursesScreen loads the course
 * list with rememberAsync, using a tick counter as its key. It draws each course with CourseCard.
 * When the user taps a course's button, the enroll call runs on the IO dispatcher. A success
 * toasts the returned text and bumps tick, and a failure toasts the error. The id in pending marks
 * which card shows a spinner and a disabled button while the call runs.
 */
package cn.pelraria.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.pelraria.app.data.Course
import cn.pelraria.app.ui.AppState
import cn.pelraria.app.ui.AsyncContent
import cn.pelraria.app.ui.ScreenScaffold
import cn.pelraria.app.ui.SectionCard
import cn.pelraria.app.ui.SectionTitle
import cn.pelraria.app.ui.money
import cn.pelraria.app.ui.rememberAsync
import cn.pelraria.app.ui.theme.BrandInk
import cn.pelraria.app.ui.theme.BrandPrimary
import cn.pelraria.app.ui.theme.InkMuted
import cn.pelraria.app.ui.theme.Ivory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CoursesScreen(app: AppState) {
    // 课程中心：课程列表 + 报名按钮。
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the id of the course whose enroll call is in flight, or null when none is. Only the
    // card whose id equals it is drawn busy, so the other cards stay tappable.
    var pending by remember { mutableStateOf<String?>(null) }
    // Passed as the key to rememberAsync. Its only change is the increment after a successful
    // enroll, which ties a fresh load of the list to each success.
    var tick by remember { mutableIntStateOf(0) }
    val courses = rememberAsync(tick) { app.repo.courses() }
    ScreenScaffold {
        SectionTitle("课程中心")
        AsyncContent(state = courses, empty = "暂无上架课程") {
            courses.data.orEmpty().forEach { c ->
                CourseCard(c, pending == c.id) {
                    pending = c.id
                    scope.launch {
                        // Wrapping enroll in runCatching turns any exception into a failed Result
                        // instead of ending the coroutine. Because of that, the line after it runs
                        // in both outcomes and pending is always cleared.
                        val r = withContext(Dispatchers.IO) { runCatching { app.repo.enroll(c.id) } }
                        pending = null
                        r.onSuccess {
                            // On success, the string returned by enroll is shown as the message.
                            Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show()
                            tick += 1
                        }
                            .onFailure {
                                // Exceptions without a message fall back to the fixed failure
                                // text, and this toast stays up longer than the success toast.
                                Toast.makeText(ctx, it.message ?: "报名失败", Toast.LENGTH_LONG).show()
                            }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

@Composable
private fun CourseCard(course: Course, busy: Boolean, onEnroll: () -> Unit) {
    SectionCard {
        Row(verticalAlignment = Alignment.Top) {
            Surface(
                modifier = Modifier.size(64.dp),
                shape = RoundedCornerShape(10.dp),
                color = Ivory
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("课", color = BrandPrimary, fontSize = 20.sp)
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(course.title, color = BrandInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // A blank description skips both the text and its spacer, so no empty gap is left
                // under the title.
                if (course.desc.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        course.desc, color = InkMuted, fontSize = 12.sp,
                        maxLines = 3, overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A price of zero or less shows the free label instead of a formatted amount.
                    val p = if (course.price > 0) money(course.price) else "免费"
                    Text(p, color = BrandPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The duration label appears only for positive seconds, so formatDuration is
                    // never called with zero or a negative value from here.
                    if (course.durationSeconds > 0) {
                        Spacer(Modifier.width(12.dp))
                        Text(
                            "时长 ${formatDuration(course.durationSeconds)}",
                            color = InkMuted, fontSize = 12.sp
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The button is disabled while busy, so the same card cannot start a second enroll
                // until pending is cleared. Its content swaps to a small spinner during that time.
                Button(
                    onClick = onEnroll,
                    modifier = Modifier.fillMaxWidth().height(38.dp),
                    enabled = !busy,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = BrandPrimary,
                        disabledContainerColor = BrandPrimary.copy(alpha = .3f)
                    )
                ) {
                    if (busy) CircularProgressIndicator(Modifier.size(16.dp), Color.White, strokeWidth = 2.dp)
                    else Text("立即报名", fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Splits seconds into whole minutes and a remainder, and drops whichever part is zero. For
 * example, 125 gives m=2 and s=5, which becomes "2 分 5 秒". An input of 120 gives "2 分", and 45
 * gives "45 秒".
 */
private fun formatDuration(sec: Int): String {
    val m = sec / 60
    val s = sec % 60
    return if (m > 0) if (s == 0) "$m 分" else "$m 分 $s 秒" else "$s 秒"
}

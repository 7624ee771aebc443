package cn.pelraria.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.ui.graphics.vector.ImageVector

/** Tab key → Material 图标；未知 key 用 Person。 */
fun tabIcon(key: String): ImageVector = when (key) {
    "home" -> Icons.Default.Home
    "mall" -> Icons.Default.ShoppingBag
    "welfare" -> Icons.Default.Redeem
    "course" -> Icons.Default.MenuBook
    "order" -> Icons.Default.ReceiptLong
    "academy" -> Icons.Default.School
    "mine" -> Icons.Default.Person
    "income" -> Icons.Default.AccountBalanceWallet
    "shift" -> Icons.Default.CalendarMonth
    "onboard" -> Icons.Default.Checklist
    "tech" -> Icons.Default.Group
    "dispatch" -> Icons.Default.Assignment
    "todo" -> Icons.Default.Checklist
    "overview" -> Icons.Default.Insights
    else -> Icons.Default.Person
}

/*
 * Five tabs, each mapped to an outlined icon for the normal state and a filled icon for the
 * selected state. Chats is the exception and uses chatIcon in both states.
 */
package online.selvira.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.filled.AccountCircle as FilledAccountCircle
import androidx.compose.material.icons.filled.AddCircle as FilledAddCircle
import androidx.compose.material.icons.filled.DateRange as FilledDateRange
import androidx.compose.material.icons.filled.Home as FilledHome
import androidx.compose.ui.graphics.vector.ImageVector

enum class MainTab {
    Explore,
    Bookings,
    Owner,
    Chats,
    Account;

    /**
     * An exhaustive when, so a new tab will not compile until it is given an icon here.
     */
    val icon: ImageVector
        get() = when (this) {
            Explore -> Icons.Outlined.Home
            Bookings -> Icons.Outlined.DateRange
            Owner -> Icons.Outlined.AddCircle
            // Chats uses the same icon as in selectedIcon, so it does not change when selected.
            Chats -> chatIcon
            Account -> Icons.Outlined.AccountCircle
        }

    /**
     * The filled icons are imported under Filled* aliases so they do not clash with the outlined
     * names.
     */
    val selectedIcon: ImageVector
        get() = when (this) {
            Explore -> Icons.Filled.FilledHome
            Bookings -> Icons.Filled.FilledDateRange
            Owner -> Icons.Filled.FilledAddCircle
            Chats -> chatIcon
            Account -> Icons.Filled.FilledAccountCircle
        }
}

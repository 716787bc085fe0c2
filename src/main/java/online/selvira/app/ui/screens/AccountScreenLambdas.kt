package online.selvira.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Composable icon lambda for AccountScreen, kept as a top-level val.
internal val editNameIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Edit,
        contentDescription = "Edit name",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.primary,
    )
}

package online.selvira.app.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Hoisted to a top-level val so the same lambda instance is reused across recompositions. The
 * label lets screen readers announce the close action.
 */
private val closeIconContent: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "Close")
}

/**
 * Decorative icon, so a null description keeps it out of accessibility.
 */
private val searchIconContent: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, contentDescription = null)
}

package online.selvira.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Composable lambdas of the history screen that capture nothing, created once and shared.
 */
internal object HistoryScreenSingletons {
    /**
     * AutoMirrored flips the arrow in right-to-left layouts, so "back" still points toward the
     * leading edge.
     */
    val backIconLambda: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

}

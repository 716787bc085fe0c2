/*
 * Holds two Compose content lambdas for the bookings screen: a full-width progress bar that needs
 * an AnimatedVisibilityScope receiver, and an amber-tinted star icon with no content description.
 */
package online.selvira.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * No progress value is passed, so the bar is indeterminate and keeps animating while visible.
 */
internal val bookingsProgress: @Composable AnimatedVisibilityScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}

// Star icon tinted amber.
internal val bookingsStarIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Star, null, tint = Color(0xFFF5A623))
}

package online.selvira.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// AnimatedVisibility content lambdas showing a full-width LinearProgressIndicator.
internal val authPhoneStepProgress: @Composable AnimatedVisibilityScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}

/**
 * Identical to authPhoneStepProgress but a separate value, so each AnimatedVisibility call site has
 * its own lambda. It needs an AnimatedVisibilityScope receiver, so it only fits AnimatedVisibility
 * content.
 */
internal val authCodeStepProgress: @Composable AnimatedVisibilityScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}

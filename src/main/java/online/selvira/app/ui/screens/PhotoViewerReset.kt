package online.selvira.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Snap back to the fit-the-screen baseline. */
internal fun resetPhotoViewer(scale: MutableState<Float>, offset: MutableState<Offset>) {
    // Scale 1 with zero offset is the unzoomed state the gesture handlers treat as baseline.
    scale.value = 1f
    offset.value = Offset.Zero
}

/*
 * Builds a pointer handler where a double tap switches the shared scale and offset between
 * unzoomed and a fixed 2.5x zoom.
 */
package online.selvira.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Double tap toggles between the unzoomed state and a 2.5x zoom. */
internal fun photoTapHandler(
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
) = PointerInputEventHandler {
    detectTapGestures(
        onDoubleTap = {
            if (scale.value > 1f) {
                scale.value = 1f
                offset.value = Offset.Zero
            } else {
                // Zooming in keeps the current offset.
                scale.value = 2.5f
            }
        },
    )
}

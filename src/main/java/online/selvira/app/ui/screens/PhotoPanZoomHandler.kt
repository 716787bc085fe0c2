/*
 * Builds a pointer handler that applies pinch zoom and pan to one pager page, writing the shared
 * scale and offset state.
 */
package online.selvira.app.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Pinch to zoom on the current page; panning only applies while zoomed in. */
internal fun photoPanZoomHandler(
    page: Int,
    pagerState: PagerState,
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
) = PointerInputEventHandler {
    detectTransformGestures { _, pan, zoom, _ ->
        if (page == pagerState.currentPage) {
            // Clamped to 1x–4x; for example, 3x with a 2x pinch gives 4x.
            val next = (scale.value * zoom).coerceIn(1f, 4f)
            scale.value = next
            // Back at 1x, the offset resets to zero so the photo recenters.
            offset.value = if (next > 1f) offset.value + pan else Offset.Zero
        }
    }
}

package online.selvira.app.ui.screens

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableState

/**
 * Same return-to-zero animation as on drag end, run when the drag is cancelled.
 */
internal suspend fun animateBubbleOffsetOnDragCancel(offsetX: MutableState<Float>) {
    // The animation starts from the current offset, so the bubble does not jump. It uses animate's
    // default spring.
    animate(initialValue = offsetX.value, targetValue = 0f) { value, _ ->
        offsetX.value = value
    }
}

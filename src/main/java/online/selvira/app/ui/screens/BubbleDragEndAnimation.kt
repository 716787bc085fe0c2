/*
 * Springs the bubble's horizontal offset back to zero, writing each animation frame into the
 * shared state.
 */
package online.selvira.app.ui.screens

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableState

internal suspend fun animateBubbleOffsetOnDragEnd(offsetX: MutableState<Float>) {
    animate(initialValue = offsetX.value, targetValue = 0f) { value, _ ->
        offsetX.value = value
    }
}

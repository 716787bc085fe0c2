package online.selvira.app.ui.screens

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableState

/**
 * Same return-to-zero animation as the A variant, applied to a separate offset.
 */
internal suspend fun animateBubbleOffsetB(offsetX: MutableState<Float>) {
    animate(initialValue = offsetX.value, targetValue = 0f) { value, _ ->
        offsetX.value = value
    }
}

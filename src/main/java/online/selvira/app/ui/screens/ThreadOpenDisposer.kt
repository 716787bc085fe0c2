/*
 * Reports the thread as closed by calling onThreadOpenChange(false) when the disposable effect is
 * disposed.
 */
package online.selvira.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class ThreadOpenDisposer(
    private val onThreadOpenChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onThreadOpenChange(false)
    }
}

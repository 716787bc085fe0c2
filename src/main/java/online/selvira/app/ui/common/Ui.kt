package online.selvira.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level RowScope lambdas can be passed straight as button content and are allocated once, not
 * per recomposition.
 */
private val openChatButtonText: @Composable RowScope.() -> Unit = { Text("Open chat") }

private val markDealDoneButtonText: @Composable RowScope.() -> Unit = { Text("Mark deal done") }

private val declineButtonText: @Composable RowScope.() -> Unit = { Text("Decline") }

private val acceptButtonText: @Composable RowScope.() -> Unit = { Text("Accept") }

private val cancelRequestButtonText: @Composable RowScope.() -> Unit = { Text("Cancel request") }

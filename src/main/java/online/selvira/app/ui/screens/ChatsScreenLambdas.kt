package online.selvira.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Composable lambdas for ChatsScreen, kept as top-level vals.

// LinearProgressIndicator shown inside a LazyColumn item { } block.
internal val chatsListItemProgress: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    )
}

// Button labels.
internal val chatsAcceptLabel: @Composable RowScope.() -> Unit = {
    Text("Accept")
}

/**
 * The RowScope receiver matches a Material3 Button content slot, so these labels only fit such
 * row-scoped slots. chatsMessageLabel has no receiver and suits a plain composable slot instead.
 */
internal val chatsRemoveLabel: @Composable RowScope.() -> Unit = {
    Text("Remove")
}

// Text label without RowScope.
internal val chatsMessageLabel: @Composable () -> Unit = {
    Text("Message")
}

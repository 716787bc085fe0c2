/*
 * Blocks an unverified signed-in user with one of two messages and two ways out: a refresh that
 * asks the repository for the current user, and a sign-out. The screen never navigates by itself;
 * it only shows a busy state and any refresh error, and what comes next depends on the session.
 */
package online.selvira.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.AuthSession
import online.selvira.app.ui.LocalStrings

/** Stops a signed-in user who is not verified: a suspended account, or one without a phone. */
@Composable
fun VerificationGate(session: AuthSession, repository: ApiMarketplaceRepository) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    // Disables refresh from the tap until refreshMe returns, so only one refresh runs at a time.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Suspension wins: a new phone would not help that account.
    val suspended = session.user.suspended
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            // Title and body follow the same flag, so a suspended user sees both account texts and
            // never the phone ones.
            Text(if (suspended) s.accountUnavailable else s.phoneSignInRequired, style = MaterialTheme.typography.headlineSmall)
            Text(if (suspended) s.accountUnavailableBody else s.phoneSignInRequiredBody)
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            // A refreshed user that is now verified lets RentalApp move past the gate.
            Button(
                onClick = {
                    busy = true
                    error = ""
                    scope.launch {
                        // A failure with a null message leaves error empty and shows no text; busy
                        // is reset in both outcomes.
                        runCatching { repository.refreshMe() }.onFailure { error = it.message.orEmpty() }
                        busy = false
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(s.refreshSession) }
            // Called directly on the click, not in the coroutine, and left enabled while a refresh
            // is busy.
            OutlinedButton(onClick = { repository.signOut() }, modifier = Modifier.fillMaxWidth()) { Text(s.useAnotherPhone) }
        }
    }
}

/*
 * Collects a display name, trims it and sends it through the repository's updateDisplayName,
 * keeping the field, a busy flag and the last error as remembered state. The busy flag disables
 * the button while the call runs, and any failure's message is shown above the button.
 */
package online.selvira.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import online.selvira.app.ui.LocalStrings

/** Asks a verified user without a display name for one; RentalApp moves on once the session has it. */
@Composable
fun NameSetupScreen(repository: ApiMarketplaceRepository) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    // Holds the raw input; trimming happens only when it is sent, so "  Asha " goes out as "Asha".
    var name by remember { mutableStateOf("") }
    // True from the tap until the call ends, on success or failure, so a second tap cannot start a
    // second update.
    var busy by remember { mutableStateOf(false) }
    // Empty means no error row; a failure whose message is null also leaves it empty, so such a
    // failure shows nothing.
    var error by remember { mutableStateOf("") }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            Text(s.nameSetupSubtitle, style = MaterialTheme.typography.labelLarge)
            Text(s.nameSetupTitle, style = MaterialTheme.typography.headlineSmall)
            Text(s.nameSetupHint, style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(s.yourNameLabel) }, singleLine = true)
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            // A blank name is refused here, before any call.
            Button(
                onClick = {
                    busy = true
                    error = ""
                    scope.launch {
                        // On success the screen only clears busy; leaving it depends on the
                        // session picking up the new name.
                        runCatching { repository.updateDisplayName(name.trim()) }
                            .onFailure { error = it.message.orEmpty() }
                        busy = false
                    }
                },
                enabled = name.isNotBlank() && !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(s.continueButton) }
        }
    }
}

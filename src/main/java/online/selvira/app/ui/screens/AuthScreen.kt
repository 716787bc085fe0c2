package online.selvira.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.ui.LocalStrings

// Nepal first: most users sign in with a Nepali number; the rest are where many Nepalis work abroad.
private val countries = listOf(
    Country("Nepal", "🇳🇵", "+977"),
    Country("India", "🇮🇳", "+91"),
    Country("Bhutan", "🇧🇹", "+975"),
    Country("Bangladesh", "🇧🇩", "+880"),
    Country("Qatar", "🇶🇦", "+974"),
    Country("United Arab Emirates", "🇦🇪", "+971"),
    Country("Saudi Arabia", "🇸🇦", "+966"),
    Country("Malaysia", "🇲🇾", "+60"),
    Country("Japan", "🇯🇵", "+81"),
    Country("South Korea", "🇰🇷", "+82"),
    Country("Australia", "🇦🇺", "+61"),
    Country("United Kingdom", "🇬🇧", "+44"),
    Country("United States", "🇺🇸", "+1"),
)

/**
 * Seconds the resend button stays disabled after each successful send.
 */
private const val RESEND_SECONDS = 30

/** Phone sign-in: number, SMS code, then the session that RentalApp moves on with. */
@Composable
fun AuthScreen(repository: ApiMarketplaceRepository) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    // Nepal, the first entry, is the starting country.
    var country by remember { mutableStateOf(countries.first()) }
    var picking by remember { mutableStateOf(false) }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // The full number the code went to; blank while still on the phone step.
    var sentTo by remember { mutableStateOf("") }
    // Counts successful sends. It keys the countdown effect, so each increment restarts the 30 s.
    var sends by remember { mutableIntStateOf(0) }
    var secondsLeft by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Only digits are kept from the typed number. Example: "+977" and "98-1234 5678" give
    // "+9779812345678".
    val fullPhone = country.dial + phone.filter { it.isDigit() }

    // Runs one request at a time. busy disables the buttons and is cleared after success and after
    // failure. A failure shows its message, and a failure without a message shows nothing.
    fun call(block: suspend () -> Unit) {
        busy = true
        error = ""
        scope.launch {
            runCatching { block() }.onFailure { error = it.message.orEmpty() }
            busy = false
        }
    }

    // sentTo and sends change only after requestPhoneOtp returns. A failed request stays on the
    // phone step with no countdown.
    fun send(to: String) = call {
        repository.requestPhoneOtp(to)
        sentTo = to
        sends++
    }

    // Each send restarts the countdown before the code may be sent again.
    LaunchedEffect(sends) {
        // sends is 0 on first composition, so no countdown runs before the first send.
        secondsLeft = if (sends > 0) RESEND_SECONDS else 0
        while (secondsLeft > 0) {
            delay(1_000)
            secondsLeft--
        }
    }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            Text(s.signInPhone, style = MaterialTheme.typography.headlineSmall)
            // A blank sentTo means the phone step; any other value means the code step.
            if (sentTo.isBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = { picking = true }) { Text("${country.flag} ${country.dial}") }
                    OutlinedTextField(
                        phone, { phone = it }, Modifier.padding(start = 8.dp).weight(1f),
                        label = { Text(s.phoneNumber) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                }
                AnimatedVisibility(busy, content = authPhoneStepProgress)
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                // An empty number is refused here, before any call.
                Button(
                    onClick = { send(fullPhone) },
                    enabled = phone.any { it.isDigit() } && !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(s.sendCode) }
            } else {
                Text(s.smsSentTo.format(sentTo))
                OutlinedTextField(
                    code, { code = it }, Modifier.fillMaxWidth(),
                    label = { Text(s.smsCode) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                AnimatedVisibility(busy, content = authCodeStepProgress)
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                Button(
                    onClick = { call { repository.verifyPhoneOtp(sentTo, code.trim()) } },
                    enabled = code.isNotBlank() && !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(s.verifyContinue) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Resend goes to the same number and stays disabled until the countdown
                    // reaches 0 and no request is running.
                    TextButton(onClick = { send(sentTo) }, enabled = secondsLeft == 0 && !busy) {
                        Text(if (secondsLeft > 0) s.resendIn.format(secondsLeft) else s.resendCode)
                    }
                    // Goes back to the phone step. The typed number and country are kept, so the
                    // number can be corrected.
                    TextButton(onClick = {
                        sentTo = ""
                        code = ""
                        error = ""
                    }) { Text(s.changeNumber) }
                }
            }
        }
    }

    if (picking) {
        // The query is remembered only while the dialog is shown, so it starts empty each time it
        // opens.
        var query by remember { mutableStateOf("") }
        // No confirm button is shown; tapping a country both picks it and closes the dialog.
        AlertDialog(
            onDismissRequest = { picking = false },
            confirmButton = {},
            title = { Text(s.selectCountry) },
            text = {
                Column {
                    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text(s.searchCountry) }, singleLine = true)
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        // Matches the name ignoring case, or the dial code as a substring. A blank
                        // query lists every country.
                        countries.filter { it.name.contains(query.trim(), ignoreCase = true) || it.dial.contains(query.trim()) }
                            .forEach { c ->
                                Text(
                                    "${c.flag}  ${c.name}  ${c.dial}",
                                    Modifier.fillMaxWidth().clickable {
                                        country = c
                                        picking = false
                                    }.padding(vertical = 12.dp),
                                )
                            }
                    }
                }
            },
        )
    }
}

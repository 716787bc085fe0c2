package online.selvira.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.selvira.app.ui.LocalStrings

/** First-start language choice; passes "en" or "ne", the codes RentalApp reads. */
@Composable
fun LanguageScreen(onPick: (String) -> Unit) {
    val s = LocalStrings.current
    var picked by remember { mutableStateOf("en") }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            Text(s.chooseLanguage, style = MaterialTheme.typography.headlineSmall)
            listOf("en" to s.languageEnglish, "ne" to s.languageNepali).forEach { (code, name) ->
                Row(
                    Modifier.fillMaxWidth().selectable(picked == code) { picked = code }.padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = picked == code, onClick = null)
                    Text(name, Modifier.padding(start = 12.dp))
                }
            }
            Button(onClick = { onPick(picked) }, modifier = Modifier.fillMaxWidth()) { Text(s.continueButton) }
        }
    }
}

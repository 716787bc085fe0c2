/*
 * Shows a dialog for picking a property type, with a search field and the types listed under their
 * group headers. The text typed into the field is the only local state. Each recomposition
 * rebuilds the list from the enum entries, keeping the ones whose label in the current language
 * contains the trimmed query. A tap on a row passes that type, or null for the all-categories row,
 * to onPick, and the caller decides what happens next.
 */
package online.selvira.app.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.selvira.app.model.CategoryGroup
import online.selvira.app.model.PropertyType
import online.selvira.app.ui.LocalStrings

/**
 * Top-level lambda, so the close button's content is one instance and is not rebuilt on each
 * recomposition.
 */
private val closeIconContent: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "Close")
}

private val searchIconContent: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, contentDescription = null)
}

/**
 * Every property type by its group, searchable by name in either language; choosing one closes it.
 * [allowAll] adds the "All categories" choice, which picks null.
 */
@Composable
fun CategoryPicker(onPick: (PropertyType?) -> Unit, onDismiss: () -> Unit, allowAll: Boolean = false) {
    val s = LocalStrings.current
    // The query survives recomposition but starts empty again each time the dialog enters
    // composition.
    var query by remember { mutableStateOf("") }
    // Local extension, so the filter and the row text both use the same label and match what the
    // user sees in the selected language.
    fun PropertyType.localizedLabel() = if (s.isNepali) labelNe else label
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the title take the spare width, which pushes the close button to
                // the end of the row.
                Text(s.category, Modifier.weight(1f))
                IconButton(onDismiss, content = closeIconContent)
            }
        },
        text = {
            LazyColumn {
                item {
                    // The search field is the first lazy item, so it scrolls away with the list
                    // rather than staying pinned.
                    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), singleLine = true,
                        placeholder = { Text(s.searchCategories) }, leadingIcon = searchIconContent)
                }
                if (allowAll) item { Text(s.allCategories, Modifier.fillMaxWidth().clickable { onPick(null) }.padding(vertical = 10.dp)) }
                // Groups come in enum order, and the types within each group come in PropertyType
                // order. The query is trimmed and matched case-insensitively as a substring, so "
                // apt " matches the same rows as "apt", and an empty query matches every type
                // because every string contains "".
                CategoryGroup.entries.forEach { group ->
                    val types = PropertyType.entries.filter { it.group == group && it.localizedLabel().contains(query.trim(), ignoreCase = true) }
                    // The header is emitted only when at least one type matched, so a group with
                    // no matches disappears completely.
                    if (types.isNotEmpty()) item {
                        Text(if (s.isNepali) group.labelNe else group.label, Modifier.padding(top = 12.dp),
                            style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
                    }
                    items(types) { type -> Text(type.localizedLabel(), Modifier.fillMaxWidth().clickable { onPick(type) }.padding(vertical = 10.dp)) }
                }
            }
        },
    )
}

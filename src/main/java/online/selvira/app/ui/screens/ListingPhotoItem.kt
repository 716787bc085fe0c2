/*
 * Draws one listing photo as a 96 dp rounded thumbnail with a small circular remove button in its
 * top-right corner; pressing the button writes a new draft without that photo's URL into the
 * shared draft state.
 */
package online.selvira.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import online.selvira.app.model.ListingDraft
import online.selvira.app.ui.common.ListingPhoto

/** The remove icon over each photo: the create listing screen's shared lambda. */
private val closeIcon: @Composable () -> Unit = ComposableSingletons.CreateListingScreen.removeIconLambda

@Composable
fun ListingPhotoItem(
    scope: LazyItemScope,
    index: Int,
    items: List<String>,
    draft: MutableState<ListingDraft>
) {
    // Throws if index lies outside items, so callers must take the index from this same list.
    val url = items[index]
    Box(contentAlignment = Alignment.TopStart) {
        ListingPhoto(url, Modifier.size(96.dp).clip(MaterialTheme.shapes.medium))
        // Aligning to TopEnd overrides the Box's TopStart default for this button only.
        Surface(
            modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface
        ) {
            // Removes this photo from the draft's photo list
            val onRemove = remember(url) { { draft.value = draft.value.copy(photoUrls = draft.value.photoUrls - url) } }
            // The remembered lambda reads draft.value when clicked, not when built, so it copies
            // the newest draft; keying on url rebuilds it when this slot shows another photo.
            IconButton(onClick = onRemove, modifier = Modifier.size(24.dp)) {
                closeIcon()
            }
        }
    }
}

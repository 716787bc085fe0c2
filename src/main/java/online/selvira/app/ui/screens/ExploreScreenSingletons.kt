/*
 * Supplies the explore screen's icon slots and loading placeholder as fixed Compose lambdas.
 * Because each is a val of an object, every read returns the same instance. Icons with a spoken
 * label pass a contentDescription, and decorative ones pass null.
 */
package online.selvira.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.selvira.app.ui.common.SkeletonListingCard

/**
 * Composable lambdas of the explore screen that capture nothing, created once and shared.
 */
internal object ExploreScreenSingletons {
    /**
     * Unlike the other icons, this one sets its own 12dp padding, 24dp size and the theme's
     * primary tint, so callers need not wrap it.
     */
    val homeIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.Home, contentDescription = null, modifier = Modifier.padding(12.dp)
            .size(24.dp), tint = MaterialTheme.colorScheme.primary)
    }

    val searchIconLambda: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Search, contentDescription = null)
    }

    /**
     * Labelled for screen readers, while the search icon above stays decorative.
     */
    val clearSearchIconLambda: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Clear, contentDescription = "Clear search")
    }

    /**
     * The Settings glyph stands for filters here, sized 16dp like the place, saved and remove
     * icons.
     */
    val filtersIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.Settings, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    val placeIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.Place, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    val savedIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.Favorite, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    val removePlaceIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = "Remove", modifier = Modifier.size(16.dp))
    }

    /**
     * Matches the item content of LazyListScope.items(count), but ignores the index, so every
     * placeholder row is identical.
     */
    val skeletonCardLambda: @Composable LazyItemScope.(Int) -> Unit = {
        SkeletonListingCard()
    }

    /**
     * Uses the same Close glyph as the remove icon, but with a different spoken label.
     */
    val closeMapIconLambda: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Close, contentDescription = "Close map")
    }

    val suggestionIconLambda: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.LocationOn, contentDescription = null)
    }

}

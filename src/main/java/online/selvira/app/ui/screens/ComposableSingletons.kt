/*
 * Holds fixed pieces of the create listing UI (titles, icons, a progress bar and a row of
 * suggestion pills) as lambda values a screen hands to its slots. None take parameters. Colors and
 * typography come from the MaterialTheme active where each lambda is invoked, and the prefix and
 * pill row read Region.currencySymbol and photoSuggestions when they compose.
 */
package online.selvira.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import online.selvira.app.model.Region
import online.selvira.app.ui.common.Pill

/**
 * Hoisted Composable lambdas used by the create listing screen.
 *
 * These lambdas capture no values, so they are kept as shared singletons
 * instead of being recreated inside the screen's slots.
 */
public object ComposableSingletons {
    public object CreateListingScreen {
        /**
         * Uses the titleMedium style of whatever theme surrounds the call site.
         */
        internal val createListingTitleLambda: @Composable () -> Unit = {
            Text("Create listing", style = MaterialTheme.typography.titleMedium)
        }
        internal val backIconLambda: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back"
            )
        }
        internal val sunnyTitleLambda: @Composable () -> Unit = { Text("Sunny 2BHK flat near Patan Dhoka") }
        internal val rupeePrefixLambda: @Composable () -> Unit = { Text(Region.currencySymbol) }
        /**
         * The FlowRowScope receiver means this only fits a FlowRow content slot. Each
         * photoSuggestions entry becomes one Pill, in list order, with surfaceVariant background
         * and onSurfaceVariant text.
         */
        internal val flowRowContentLambda: @Composable FlowRowScope.() -> Unit = {
            photoSuggestions.forEach { s ->
                Pill(s, MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        internal val removeIconLambda: @Composable () -> Unit = { Icon(Icons.Filled.Close, "Remove", Modifier.size(14.dp)) }
        /**
         * The AnimatedVisibilityScope receiver ties this to AnimatedVisibility content. No
         * progress value is given, so the bar shows as indeterminate and spans the full width.
         */
        internal val animatedProgressLambda: @Composable AnimatedVisibilityScope.() -> Unit = { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        internal val cancelCustomIconLambda: @Composable () -> Unit = { Icon(Icons.Filled.Close, "Cancel custom", Modifier.size(16.dp)) }
        internal val addIconLambda: @Composable () -> Unit = { Icon(Icons.Filled.Add, "Add") }
        /**
         * Draws the same 14 dp Close icon as removeIconLambda.
         */
        internal val removeIconAltLambda: @Composable () -> Unit = { Icon(Icons.Filled.Close, "Remove", Modifier.size(14.dp)) }
    }
}

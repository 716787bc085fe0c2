package online.selvira.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.data.LocationIqClient
import online.selvira.app.ui.RentalApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The servers are a setting that defaults to the build's values, so a run can point them elsewhere.
        val settings = getSharedPreferences(SETTINGS, MODE_PRIVATE)
        // An unset key reads as null and falls back to the build's value; an empty string is used
        // as it is.
        val repository = ApiMarketplaceRepository(this, settings.getString(API_BASE_URL, null) ?: BuildConfig.BASE_API_URL)
        val locationIqClient = LocationIqClient(
            BuildConfig.LOCATIONIQ_API_KEY,
            settings.getString(LOCATIONIQ_BASE_URL, null) ?: LocationIqClient.DEFAULT_BASE_URL,
        )
        setContent { RentalApp(repository, locationIqClient) }
    }

    companion object {
        /**
         * Start.kt writes these same preference keys before launching, so a rename must be made in
         * both places.
         */
        const val SETTINGS = "settings"
        const val API_BASE_URL = "api_base_url"
        const val LOCATIONIQ_BASE_URL = "locationiq_base_url"
    }
}

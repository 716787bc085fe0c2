/*
 * Embeds a MapLibre map in Compose that shows listings as price-pill markers, frames the camera
 * around them and reports marker taps through onListing. The MapView is built once in remember and
 * follows the host lifecycle through a DisposableEffect, which also destroys it. The AndroidView
 * factory styles the map once via configureMap. Each later update redraws markers only when the
 * listings key changes, rebinds the tap listener, turns the user-location layer on once and
 * recenters when recenterTick changes. If the MapView can't be created, a plain TextView is shown
 * instead.
 */
package online.selvira.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.Gravity
import android.view.MotionEvent
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import online.selvira.app.data.LocationIqClient
import online.selvira.app.model.Listing
import online.selvira.app.model.Region
import online.selvira.app.ui.common.formatNpr
import org.maplibre.android.MapLibre
import org.maplibre.android.annotations.Icon
import org.maplibre.android.annotations.IconFactory
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/**
 * Keyed only by label text and never cleared, so an icon built with one context's screen density
 * is reused for every later map and context.
 */
private val pillIconCache = HashMap<String, Icon>()

@Composable
fun ListingMap(
    listings: List<Listing>,
    locationIqClient: LocationIqClient,
    modifier: Modifier = Modifier,
    interactive: Boolean = true,
    showUserLocation: Boolean = false,
    recenterTick: Int = 0,
    onListing: (Listing) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // One-element arrays act as mutable boxes that survive recomposition and trigger none when
    // written. This one holds the listingsKey of the markers currently drawn.
    val renderedKey = remember { arrayOfNulls<String>(1) }
    // Starts at 0, so the default recenterTick of 0 never recenters, while each new tick value
    // recenters exactly once.
    val recenterSeen = remember { IntArray(1) }
    val userLocationEnabled = remember { BooleanArray(1) }
    // MapLibre.getInstance runs before the MapView constructor; an exception in either leaves
    // mapView null, which selects the fallback view and a no-op effect. Because remember has no
    // keys, interactive is read only on first composition for the touch lock.
    val mapView = remember {
        runCatching {
            MapLibre.getInstance(context.applicationContext)
            MapView(context).also {
                it.onCreate(null)
                if (interactive) lockParentScrollWhileTouched(it)
            }
        }.getOrNull()
    }

    DisposableEffect(lifecycleOwner, mapView) {
        if (mapView == null) {
            return@DisposableEffect object : DisposableEffectResult {
                override fun dispose() = Unit
            }
        }
        // Only start, resume, pause and stop are forwarded; creation happens in remember and
        // destruction in dispose. addObserver replays events up to the owner's current state, so a
        // map added under a resumed owner receives onStart and onResume at once.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        object : DisposableEffectResult {
            override fun dispose() {
                lifecycleOwner.lifecycle.removeObserver(observer)
                // onDestroy runs when the effect leaves composition or the owner changes, and it
                // pairs with the onCreate done in remember; a map still resumed or started is
                // paused and stopped first.
                val state = lifecycleOwner.lifecycle.currentState
                if (state.isAtLeast(Lifecycle.State.RESUMED)) mapView.onPause()
                if (state.isAtLeast(Lifecycle.State.STARTED)) mapView.onStop()
                mapView.onDestroy()
            }
        }
    }

    // The factory runs once, so the listings captured here are those of the first composition;
    // later lists reach the map through update.
    AndroidView(
        factory = { ctx ->
            if (mapView == null) fallbackMapView(ctx) else mapView.apply {
                getMapAsync { map ->
                    configureMap(context, map, listings, locationIqClient, onListing, renderedKey, interactive)
                }
            }
        },
        modifier = modifier,
        update = { view ->
            (view as? MapView)?.getMapAsync { map ->
                runCatching {
                    // Until a style is available, each update reruns the full setup with the
                    // current arguments instead of touching markers.
                    if (map.style == null) {
                        configureMap(
                            context = view.context,
                            map = map,
                            listings = listings,
                            locationIqClient = locationIqClient,
                            onListing = onListing,
                            renderedKey = renderedKey,
                            interactive = interactive
                        )
                    } else {
                        // The key holds only ids and coordinates in list order, so markers are
                        // rebuilt and the camera reframed only when one of those changes.
                        val key = listingsKey(listings)
                        if (key != renderedKey[0]) {
                            renderedKey[0] = key
                            renderMarkers(view.context, map, listings)
                            frameListings(map, listings)
                        }
                        // Rebound on every update so the closure sees the latest listings and
                        // onListing. The marker snippet carries the listing id, and returning true
                        // consumes the click.
                        map.setOnMarkerClickListener { marker ->
                            listings.firstOrNull { it.id == marker.snippet }?.let(onListing)
                            true
                        }
                        // Live-location overlay: enable once permission/style allow, then re-center on demand.
                        if (showUserLocation && !userLocationEnabled[0]) {
                            // A false result, such as from a missing permission, leaves the latch
                            // unset, so the next update tries again.
                            map.style?.let { s ->
                                if (enableUserLocation(view.context, map, s)) userLocationEnabled[0] = true
                            }
                        }
                        // The tick counts as handled even when recenterToUser finds no last-known
                        // location.
                        if (recenterTick != recenterSeen[0]) {
                            recenterSeen[0] = recenterTick
                            recenterToUser(map)
                        }
                    }
                }
            }
        }
    )
}

/**
 * Two listings give e.g. "a:27.7:85.3,b:27.6:85.4", and an empty list gives an empty key.
 */
private fun listingsKey(listings: List<Listing>): String =
    listings.joinToString(",") { "${it.id}:${it.location.lat}:${it.location.lng}" }

/**
 * Keeps a scrolling parent from stealing pan gestures from DOWN until UP or CANCEL. Returning
 * false lets the MapView still handle every event.
 */
private fun lockParentScrollWhileTouched(mapView: MapView) {
    mapView.setOnTouchListener { view, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE ->
                view.parent?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                view.parent?.requestDisallowInterceptTouchEvent(false)
        }
        false
    }
}

/**
 * Interactive maps lose only rotate and tilt. Static ones lose all gestures plus the attribution
 * and logo. Markers are drawn in the async style callback, and renderedKey is set there so the
 * next update doesn't redraw the same list. Any exception is swallowed.
 */
private fun configureMap(
    context: Context,
    map: MapLibreMap,
    listings: List<Listing>,
    locationIqClient: LocationIqClient,
    onListing: (Listing) -> Unit,
    renderedKey: Array<String?>,
    interactive: Boolean
) {
    runCatching {
        if (interactive) {
            map.uiSettings.isRotateGesturesEnabled = false
            map.uiSettings.isTiltGesturesEnabled = false
        } else {
            map.uiSettings.setAllGesturesEnabled(false)
            map.uiSettings.isAttributionEnabled = false
            map.uiSettings.isLogoEnabled = false
        }
        map.setStyle(Style.Builder().fromUri(locationIqClient.mapStyleUrl())) {
            runCatching {
                renderedKey[0] = listingsKey(listings)
                renderMarkers(context, map, listings)
                frameListings(map, listings)
                map.setOnMarkerClickListener { marker ->
                    listings.firstOrNull { it.id == marker.snippet }?.let(onListing)
                    true
                }
            }
        }
    }
}

private fun renderMarkers(context: Context, map: MapLibreMap, listings: List<Listing>) {
    // Removes all previous annotations before re-adding, so markers never duplicate. The title
    // holds the full formatted price and the pill the short one.
    map.clear()
    listings.forEach { listing ->
        val short = shortPriceLabel(listing.price)
        map.addMarker(
            MarkerOptions()
                .position(LatLng(listing.location.lat, listing.location.lng))
                .title(formatNpr(listing.price))
                .snippet(listing.id)
                .icon(pricePillIcon(context, short))
        )
    }
}

// "रू 12L", "रू 80k", "रू 1.5Cr" — short enough for a marker pill.
private fun shortPriceLabel(price: Long): String {
    // Whole values print without decimals, others with one rounded decimal in the default locale.
    // 1_250_000 gives 12.5 and "12.5L"; 80_000 gives "80k"; 1_999_999 gives 19.99999, shown as
    // "20.0L"; 999 stays "999".
    fun trim(n: Double): String = if (n % 1.0 == 0.0) "${n.toInt()}" else "%.1f".format(n)
    return when {
        price >= 10_000_000L -> "${Region.currencySymbol}${trim(price / 10_000_000.0)}Cr"
        price >= 100_000L -> "${Region.currencySymbol}${trim(price / 100_000.0)}L"
        price >= 1_000L -> "${Region.currencySymbol}${trim(price / 1_000.0)}k"
        else -> "${Region.currencySymbol}$price"
    }
}

// Lazily builds (and caches) a rounded price "pill" marker icon programmatically.
// The label is rendered into a Bitmap and used as the marker Icon.
private fun pricePillIcon(context: Context, label: String): Icon {
    // A cache hit skips all drawing below.
    pillIconCache[label]?.let { return it }
    val density = context.resources.displayMetrics.density
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFF7F5EE.toInt()
        textSize = 12f * density
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    // Sizes are dp scaled by density; at density 2 the text is 24px and the padding 18px by 10px.
    val padH = 9f * density
    val padV = 5f * density
    val textW = textPaint.measureText(label)
    val textH = textPaint.descent() - textPaint.ascent()
    // Width and height are truncated to whole pixels and kept at least 1 so createBitmap never
    // gets zero.
    val w = (textW + padH * 2).toInt().coerceAtLeast(1)
    val h = (textH + padV * 2).toInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF0A1218.toInt() }
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF6DD7C7.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
    }
    // Insetting by half the stroke keeps the ring fully inside the bitmap instead of clipped at
    // its edges.
    val rect = RectF(
        ring.strokeWidth / 2, ring.strokeWidth / 2,
        w - ring.strokeWidth / 2, h - ring.strokeWidth / 2
    )
    // A radius of half the height gives fully round ends.
    val radius = h / 2f
    // Fill first, then stroke, so the ring draws over the background.
    canvas.drawRoundRect(rect, radius, radius, bg)
    canvas.drawRoundRect(rect, radius, radius, ring)
    // Draw text from a left margin at the text baseline so padH is the real edge gap.
    canvas.drawText(label, padH, padV - textPaint.ascent(), textPaint)
    return IconFactory.getInstance(context).fromBitmap(bitmap).also { pillIconCache[label] = it }
}

private fun frameListings(map: MapLibreMap, listings: List<Listing>) {
    val points = listings.map { LatLng(it.location.lat, it.location.lng) }
    // With no listings the camera centres on the region default at zoom 11.
    if (points.isEmpty()) {
        map.cameraPosition = CameraPosition.Builder().target(LatLng(Region.defaultLat, Region.defaultLng)).zoom(11.0).build()
        return
    }
    // One point is centred at zoom 14.5 rather than fitted as bounds.
    if (points.size == 1) {
        map.cameraPosition = CameraPosition.Builder().target(points.first()).zoom(14.5).build()
        return
    }
    runCatching {
        val bounds = LatLngBounds.Builder().includes(points).build()
        // Fits all points with 90 pixels of padding; if that throws, the camera falls back to the
        // first point at zoom 12.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 90))
    }.onFailure {
        map.cameraPosition = CameraPosition.Builder().target(points.first()).zoom(12.0).build()
    }
}

// Activates MapLibre's native "where am I" layer.
// Only runs when a foreground location permission is already granted.
// Returns true only when the component actually came on, so callers may latch one-shot.
@SuppressLint("MissingPermission")
private fun enableUserLocation(context: Context, map: MapLibreMap, style: Style): Boolean {
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    // Either fine or coarse permission is enough.
    if (!fine && !coarse) return false
    return runCatching {
        val lc = map.locationComponent
        lc.activateLocationComponent(
            LocationComponentActivationOptions.builder(context, style).build()
        )
        lc.isLocationComponentEnabled = true
        lc.renderMode = RenderMode.NORMAL
        // With CameraMode.NONE the layer never moves the camera itself; only recenterToUser does.
        lc.cameraMode = CameraMode.NONE
        true
    }.getOrDefault(false)
}

private fun recenterToUser(map: MapLibreMap) {
    runCatching {
        // This return leaves recenterToUser, since runCatching is inline; without a fix the camera
        // stays put.
        val loc = map.locationComponent.lastKnownLocation ?: return
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(loc.latitude, loc.longitude), 15.5))
    }
}

/**
 * Stands in for the map with fixed colours so the screen still lays out when the MapView fails.
 */
private fun fallbackMapView(context: Context): TextView = TextView(context).apply {
    gravity = Gravity.CENTER
    text = "Map unavailable. Listings are still available below."
    setTextColor(Color.rgb(15, 23, 42))
    setBackgroundColor(Color.rgb(246, 250, 250))
}

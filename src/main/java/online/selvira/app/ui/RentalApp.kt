/*
 * Builds the root Compose UI of a rental marketplace app. RentalApp reads session, theme, browse
 * mode and language from the repository's flows and picks one stage: the language picker, sign-in,
 * verification, name setup or the main app. Inside the main app it keeps its own back stack of
 * AppScreen values with Main at the bottom, and slides pushes and pops in opposite directions.
 * MainShell hosts the tabbed area with a collapsing top bar and PillNavBar, and refetches the
 * badge counts whenever the tab changes. Deep-link focus ids flow down from RentalApp into the tab
 * screens, and callbacks flow back up to push screens or switch tabs.
 */
package online.selvira.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ListAlt
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.data.LocationIqClient
import online.selvira.app.model.AppNotification
import online.selvira.app.model.BookingStatus
import online.selvira.app.model.ChatSummary
import online.selvira.app.model.Listing
import online.selvira.app.model.ListingKind
import online.selvira.app.ui.screens.AccountScreen
import online.selvira.app.ui.screens.AuthScreen
import online.selvira.app.ui.screens.BookingsScreen
import online.selvira.app.ui.screens.BusinessScreen
import online.selvira.app.ui.screens.ChatsScreen
import online.selvira.app.ui.screens.CreateListingScreen
import online.selvira.app.ui.screens.ExploreScreen
import online.selvira.app.ui.screens.HistoryScreen
import online.selvira.app.ui.screens.LanguageScreen
import online.selvira.app.ui.screens.ListingDetailScreen
import online.selvira.app.ui.screens.NameSetupScreen
import online.selvira.app.ui.screens.NotificationsScreen
import online.selvira.app.ui.screens.OwnerDashboardScreen
import online.selvira.app.ui.screens.VerificationGate
import online.selvira.app.ui.theme.SpaciousTheme

// Filled bell icon, drawn as a solid shape.
private val bellIcon by lazy {
    // The default size is 24dp and the viewport is 24x24, so the path coordinates map one to one
    // onto dp at default size. The lazy delegate builds the vector once, on first access, and
    // later reads reuse it.
    ImageVector.Builder("Bell", 24.dp, 24.dp, 24f, 24f).apply {
        // bell body and clapper
        path(fill = SolidColor(Color.Black)) {
            moveTo(12f, 2.6f)
            curveTo(11.17f, 2.6f, 10.5f, 3.27f, 10.5f, 4.1f)
            verticalLineTo(4.9f)
            curveTo(8.04f, 5.55f, 6.5f, 7.8f, 6.5f, 10.4f)
            verticalLineTo(15.2f)
            lineTo(4.8f, 17.4f)
            verticalLineTo(18.2f)
            horizontalLineTo(19.2f)
            verticalLineTo(17.4f)
            lineTo(17.5f, 15.2f)
            verticalLineTo(10.4f)
            curveTo(17.5f, 7.8f, 15.96f, 5.55f, 13.5f, 4.9f)
            verticalLineTo(4.1f)
            curveTo(13.5f, 3.27f, 12.83f, 2.6f, 12f, 2.6f)
            close()
            // The clapper is a second closed subpath below the body's flat base. The base sits at
            // y=18.2 and this shape spans y=19.4 to 21.4, so the two are drawn as separate shapes
            // with a gap between them.
            moveTo(12f, 21.4f)
            curveTo(13.1f, 21.4f, 14f, 20.5f, 14f, 19.4f)
            horizontalLineTo(10f)
            curveTo(10f, 20.5f, 10.9f, 21.4f, 12f, 21.4f)
            close()
        }
    }.build()
}

// Filled chat bubble for the Chats tab.
internal val chatIcon by lazy {
    // Uses the same 24-unit viewport as the bell, so both icons scale alike. The icon is internal
    // rather than private, so code elsewhere in the module can reference it.
    ImageVector.Builder("Chat", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black)) {
            moveTo(4f, 5f)
            curveTo(4f, 3.9f, 4.9f, 3f, 6f, 3f)
            horizontalLineTo(18f)
            curveTo(19.1f, 3f, 20f, 3.9f, 20f, 5f)
            verticalLineTo(14f)
            curveTo(20f, 15.1f, 19.1f, 16f, 18f, 16f)
            horizontalLineTo(9.4f)
            // The bottom edge stops at x=9.4, and this line to (5.6, 20) forms the bubble's
            // pointer before the path curves back up the left side to its start.
            lineTo(5.6f, 20f)
            curveTo(5.1f, 20.5f, 4f, 20.2f, 4f, 19.4f)
            verticalLineTo(5f)
            close()
        }
    }.build()
}

/**
 * The when is an exhaustive expression over the enum, so adding a MainTab entry will not compile
 * until it is given a label here.
 */
@Composable
private fun MainTab.label(s: Strings): String = when (this) {
    MainTab.Explore -> s.tabExplore
    MainTab.Bookings -> s.tabBookings
    MainTab.Owner -> s.tabOwner
    MainTab.Chats -> s.tabChats
    MainTab.Account -> s.tabAccount
}

/**
 * Top-level composable. It owns the navigation state (screen stack, selected tab, deep-link focus
 * ids and slide direction) in remembered state, so the state survives recomposition but not
 * removal of RentalApp from the composition.
 */
@Composable
fun RentalApp(repository: ApiMarketplaceRepository, locationIqClient: LocationIqClient) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and it
    // recomposes on every emission.
    val session by repository.session.collectAsStateWithLifecycle()
    val themeMode by repository.themeMode.collectAsStateWithLifecycle()
    val browseMode by repository.browseMode.collectAsStateWithLifecycle()
    val language by repository.language.collectAsStateWithLifecycle()
    // Each push or pop assigns a new list instead of mutating this one, because reassigning the
    // state is what triggers recomposition. pop never drops below one element, so last() is always
    // safe.
    var screens by remember { mutableStateOf(listOf<AppScreen>(AppScreen.Main)) }
    // The tab lives here rather than in MainShell, so it keeps its value while other screens are
    // pushed on top of Main and MainShell leaves the composition.
    var tab by remember { mutableStateOf(MainTab.Explore) }
    // Deep-link targets for the Bookings, Owner and Chats tabs; each is
    // cleared when another tab is selected.
    var bookingFocus by remember { mutableStateOf("") }
    var ownerFocus by remember { mutableStateOf("") }
    var chatTarget by remember { mutableStateOf("") }
    // 1 = forward, -1 = backward — drives the slide direction of screen
    // transitions so a push feels like moving deeper and a pop like going back.
    var navDirection by remember { mutableIntStateOf(1) }
    // The top of the stack is the only screen rendered. Everything below it is kept only as back
    // history.
    val screen = screens.last()

    // At the root this does nothing, leaving navDirection unchanged.
    fun pop() {
        // Example: with stack [Main, Detail("a")], one pop leaves [Main], and a second pop does
        // nothing.
        if (screens.size > 1) {
            navDirection = -1
            screens = screens.dropLast(1)
        }
    }

    // Duplicates are allowed, so stacks such as [Main, Detail("a"), Business, Detail("b")] are
    // possible and each back press unwinds one entry.
    fun navigate(screen: AppScreen) {
        navDirection = 1
        screens = screens + screen
    }

    // Clears the deep-link focus of every tab except the one being selected.
    fun selectTab(selected: MainTab) {
        // Example: selecting Chats while bookingFocus is "b1" and chatTarget is "c2" clears
        // bookingFocus and keeps "c2".
        if (selected != MainTab.Bookings) bookingFocus = ""
        if (selected != MainTab.Owner) ownerFocus = ""
        if (selected != MainTab.Chats) chatTarget = ""
        tab = selected
    }

    // The tab is switched without pushing a screen. The id stays in chatTarget until ChatsScreen
    // reports it through onChatTargetOpened.
    fun openChatChannel(channelId: String) {
        if (channelId.isBlank()) return
        chatTarget = channelId
        tab = MainTab.Chats
    }

    // Back pops the screen stack, or returns to Explore from another tab.
    BackHandler(enabled = session.isSignedIn && session.isVerified && (screens.size > 1 || tab != MainTab.Explore)) {
        if (screens.size > 1) pop() else tab = MainTab.Explore
    }

    // Whenever the session token changes: refresh the signed-in user and
    // register the push token.
    LaunchedEffect(session.token) {
        if (session.token.isNotBlank()) {
            runCatching { repository.refreshMe() }
            runCatching { repository.registerFirebaseTokenIfAvailable() }
        }
    }

    // Any value other than "dark" or "light", including blank, follows the system setting.
    val dark = when (themeMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // Nepali or English text; the theme switches to the buy palette while
    // browsing listings for sale.
    val s = if (language == "ne") NepaliStrings else EnglishStrings
    // browseMode also drives ModeSwitch and feeds the theme, so toggling Rent and Buy recolors the
    // whole app.
    SpaciousTheme(dark, buyMode = browseMode == ListingKind.Sale) {
        CompositionLocalProvider(LocalStrings provides s) {
            // No language chosen yet: the language picker comes first.
            if (language.isBlank()) {
                // Once setLanguage stores a non-blank value, the language flow emits, this block
                // recomposes and the stage selection below takes over.
                LanguageScreen { repository.setLanguage(it) }
                // Returns from the provider lambda only, skipping the stage selection while the
                // theme and strings still wrap the picker.
                return@CompositionLocalProvider
            }
            // The checks run in order, so the first unmet requirement wins. Example: signed in,
            // verified and with a blank display name gives "name"; an unsigned session gives
            // "auth" whatever the other fields hold.
            val root = when {
                !session.isSignedIn -> "auth"
                !session.isVerified -> "verify"
                session.user.displayName.isBlank() -> "name"
                else -> "app"
            }

            // The crossfade is keyed on the stage string, so moving from "name" to "app" fades
            // between them. The screen stack is remembered outside, so it keeps its contents
            // across stage changes.
            Crossfade(targetState = root, label = "root") { stage ->
                when (stage) {
                    "auth" -> AuthScreen(repository)
                    "verify" -> VerificationGate(session, repository)
                    "name" -> NameSetupScreen(repository)
                    else -> AnimatedContent(
                        targetState = screen,
                        transitionSpec = {
                            if (navDirection >= 0) {
                                (slideInHorizontally(tween(330, easing = FastOutSlowInEasing)) { it } + fadeIn(tween(200))) togetherWith
                                    (slideOutHorizontally(tween(330, easing = FastOutSlowInEasing)) { -it / 5 } + fadeOut(tween(220)))
                            } else {
                                (slideInHorizontally(tween(330, easing = FastOutSlowInEasing)) { -it / 5 } + fadeIn(tween(200))) togetherWith
                                    (slideOutHorizontally(tween(330, easing = FastOutSlowInEasing)) { it } + fadeOut(tween(220)))
                            }
                        },
                        label = "nav",
                    ) { target ->
                        when (target) {
                            // onTab routes through selectTab, so tab taps clear stale focus ids.
                            // The focus values pass through as plain strings.
                            AppScreen.Main -> MainShell(
                                tab, repository, locationIqClient, bookingFocus, ownerFocus, chatTarget,
                                onTab = ::selectTab,
                                onListing = { navigate(AppScreen.Detail(it.id)) },
                                onCreateListing = { navigate(AppScreen.CreateListing) },
                                onOpenHistory = { navigate(AppScreen.History) },
                                onOpenNotifications = { navigate(AppScreen.Notifications) },
                                onOpenChat = ::openChatChannel,
                                onChatTargetOpened = { chatTarget = "" },
                            )

                            is AppScreen.Detail -> ListingDetailScreen(
                                target.listingId,
                                repository,
                                locationIqClient,
                                ::pop,
                                { if (it.id != target.listingId) navigate(AppScreen.Detail(it.id)) },
                                { navigate(AppScreen.Business(it)) },
                            )

                            // The form receives only pop, so it leaves by popping back to whatever
                            // was below it.
                            AppScreen.CreateListing -> CreateListingScreen(repository, locationIqClient, ::pop)
                            // The history callback yields a listing id, and each tap pushes a
                            // Detail above History, so back returns to the list.
                            AppScreen.History -> HistoryScreen(repository, ::pop) { navigate(AppScreen.Detail(it)) }
                            // Each handler below pops first. Example: from [Main, Notifications],
                            // openListing gives [Main, Detail(id)], and the booking, incoming,
                            // chat and verification handlers return to Main with the tab changed.
                            AppScreen.Notifications -> NotificationsScreen(
                                repository, ::pop,
                                openListing = { listingId ->
                                    // Opening a target replaces the notifications screen
                                    // instead of stacking on top of it.
                                    pop(); navigate(AppScreen.Detail(listingId))
                                },
                                openBooking = { id ->
                                    // Sender goes to Bookings, owner to Requests — both filtered to this booking.
                                    pop(); bookingFocus = id; tab = MainTab.Bookings
                                },
                                openIncoming = { id ->
                                    pop(); ownerFocus = id; tab = MainTab.Owner
                                },
                                openChat = { channelId -> pop(); openChatChannel(channelId) },
                                openVerification = {
                                    pop(); tab = MainTab.Account
                                },
                            )

                            is AppScreen.Business -> BusinessScreen(target.ownerId, repository, ::pop) { navigate(AppScreen.Detail(it.id)) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The Rent | Buy mode toggle shown in the top bar.
 */
@Composable
private fun ModeSwitch(kind: ListingKind, onMode: (ListingKind) -> Unit) {
    // The strings come from the CompositionLocalProvider in RentalApp, so this works only inside
    // that provider.
    val s = LocalStrings.current
    // The selected option is filled with the primary color.
    Row(
        modifier = Modifier
            .padding(end = 12.dp)
            .clip(RoundedCornerShape(99.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // One option per ListingKind entry, in declaration order. Any entry other than Rent is
        // labelled with the buy text.
        ListingKind.entries.forEach { entry ->
            val selected = kind == entry
            // Unselected options are transparent, so the surfaceVariant track behind them shows
            // through.
            val fill = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent
            val textColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
            // Tapping the already selected option still calls onMode; whether that changes
            // anything is up to the callback.
            Text(
                text = if (entry == ListingKind.Rent) s.rent else s.buy,
                modifier = Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .background(fill)
                    .clickable { onMode(entry) }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = textColor,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * MainShell is stateless about navigation: it gets the tab and focus ids as parameters and reports
 * taps through callbacks. It owns only the badge counts, the chat-open flag and the top bar scroll
 * state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainShell(
    tab: MainTab,
    repository: ApiMarketplaceRepository,
    client: LocationIqClient,
    bookingFocus: String,
    ownerFocus: String,
    chatTarget: String,
    onTab: (MainTab) -> Unit,
    onListing: (Listing) -> Unit,
    onCreateListing: () -> Unit,
    onOpenHistory: () -> Unit = {},
    onOpenNotifications: () -> Unit = {},
    onOpenChat: (String) -> Unit = {},
    onChatTargetOpened: () -> Unit = {},
) {
    // The top bar hides while scrolling down and reappears on scrolling up.
    val topBar = TopAppBarDefaults.enterAlwaysScrollBehavior()
    // This is a second collector of the same flow RentalApp reads, used for the ModeSwitch
    // selection.
    val browseMode by repository.browseMode.collectAsStateWithLifecycle()
    val s = LocalStrings.current
    // Owner tab badge: booking requests still awaiting a response, refreshed
    // on every tab change; hidden when zero.
    var pendingRequests by remember { mutableIntStateOf(0) }
    // Header bell badge = unread notifications. Seeded from cache so the
    // badge is right instantly, then refreshed from the server.
    var unreadNotifs by remember {
        // Cache lookup by key. A missing cache gives an empty list and a count of 0, so the badge
        // starts hidden until the fetch below succeeds.
        mutableIntStateOf(
            (repository.cached<List<AppNotification>>("notifications") ?: emptyList())
                .count { !it.read },
        )
    }
    // Chats tab badge = unread messages, seeded from cache and refreshed from
    // the network on every tab change below.
    var unreadChats by remember {
        // The cached count is the sum of unreadCount across all chats. Example: chats with 2, 0
        // and 5 unread give a badge of 7.
        mutableIntStateOf(
            (repository.cached<List<ChatSummary>>("chats") ?: emptyList())
                .sumOf { it.unreadCount },
        )
    }
    // True while the Chats tab is showing a full conversation — the bottom nav
    // is hidden then so the thread can use the full height above the keyboard.
    var chatOpen by remember { mutableStateOf(false) }
    // Reveal the top bar again whenever the tab changes.
    LaunchedEffect(tab) {
        // Zeroing both offsets returns the collapsing bar to its fully shown position, so a bar
        // hidden by scrolling on one tab does not stay hidden on the next.
        topBar.state.heightOffset = 0f
        topBar.state.contentOffset = 0f
    }

    // The three fetches run one after another in the same coroutine. Each failure is swallowed and
    // leaves that badge at its previous value. A tab change cancels any fetch still in flight and
    // starts over.
    LaunchedEffect(tab) {
        runCatching { repository.ownerBookings() }
            .onSuccess { list -> pendingRequests = list.count { it.status == BookingStatus.Requested } }
        runCatching { repository.notifications() }
            .onSuccess { list -> unreadNotifs = list.count { !it.read } }
        runCatching { repository.chats() }
            .onSuccess { list -> unreadChats = list.sumOf { it.unreadCount } }
    }

    // The nested scroll connection passes the content's scroll deltas to the enterAlways behavior,
    // which is what collapses and reveals the bar.
    Scaffold(
        modifier = Modifier.nestedScroll(topBar.nestedScrollConnection),
        topBar = {
            // The chat thread drops the header entirely so its own bar takes over.
            if (!(tab == MainTab.Chats && chatOpen)) {
            // Tapping the title goes through onTab, so it clears the focus ids like any other tab
            // change.
            TopAppBar(
                title = {
                    // Brand name on Explore; the tab's own label elsewhere.
                    val title = if (tab == MainTab.Explore) "Selvira" else tab.label(s)
                    Text(
                        title,
                        Modifier.clickable { onTab(MainTab.Account) },
                        style = MaterialTheme.typography.titleLarge,
                    )
                },
                actions = {
                    ModeSwitch(browseMode) { repository.setBrowseMode(it) }
                    IconButton(onClick = onOpenNotifications) {
                        // The badge text is capped. Example: 3 shows "3" and 12 shows "9+". At
                        // zero, the plain icon is drawn without the BadgedBox.
                        if (unreadNotifs > 0) {
                            BadgedBox(badge = {
                                Badge {
                                    Text(if (unreadNotifs > 9) "9+" else unreadNotifs.toString())
                                }
                            }) { Icon(bellIcon, contentDescription = s.notifications) }
                        } else {
                            Icon(bellIcon, contentDescription = s.notifications)
                        }
                    }
                    IconButton(onClick = { onTab(MainTab.Account) }) {
                        // The filled variant marks the Account tab as active, which matters
                        // because Account has no entry in the pill bar.
                        Icon(
                            if (tab == MainTab.Account) Icons.Filled.AccountCircle else Icons.Outlined.AccountCircle,
                            contentDescription = s.tabAccount,
                        )
                    }
                },
                scrollBehavior = topBar,
            )
            }
        },
        bottomBar = {
            // Hidden while a single chat conversation is open.
            if (!(tab == MainTab.Chats && chatOpen)) {
                // The badge counts come from this shell's state, so they update only when the
                // LaunchedEffect fetch succeeds.
                PillNavBar(tab, pendingRequests, unreadChats, onTab)
            }
        },
    ) { padding ->
        AnimatedContent(
            targetState = tab,
            transitionSpec = {
                (fadeIn(tween(200, easing = FastOutSlowInEasing)) +
                    slideInVertically(tween(260, easing = FastOutSlowInEasing)) { it / 22 }) togetherWith
                    fadeOut(tween(140))
            },
            label = "tab",
        ) { current ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                // Content is keyed on the tab, so each focus id reaches only its own tab's screen.
                // Leaving a tab removes that screen from the composition along with its remembered
                // state.
                when (current) {
                    MainTab.Explore -> ExploreScreen(repository, client, onListing)
                    MainTab.Bookings -> BookingsScreen(repository, bookingFocus, onOpenChat)
                    MainTab.Owner -> OwnerDashboardScreen(repository, onCreateListing, ownerFocus, onOpenChat)
                    // onOpen reports whether a single conversation is showing. That flag hides
                    // both the top and bottom bars.
                    MainTab.Chats -> ChatsScreen(
                        repository,
                        chatTarget,
                        onChatTargetOpened,
                        onOpen = { chatOpen = it },
                    )
                    // Account is reached from the header icon or the title, never from the pill
                    // bar.
                    MainTab.Account -> AccountScreen(repository, onOpenHistory)
                }
            }
        }
    }
}

/**
 * Floating pill-shaped bottom navigation, inset from the screen edges; the
 * selected tab gets a filled pill behind its icon. The navigation bar insets
 * keep it clear of the gesture area.
 */
@Composable
private fun PillNavBar(tab: MainTab, pendingRequests: Int, unreadChats: Int, onTab: (MainTab) -> Unit) {
    // Both values are read from composition locals, so the bar must sit inside RentalApp's
    // providers.
    val s = LocalStrings.current
    val haptic = LocalHapticFeedback.current
    // The Account tab is reached from the profile icon in the header, not the
    // pill bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // A rounded, outlined surface floats inside the padded Box, so the bar never touches the
        // screen edges.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(32.dp),
            color = MaterialTheme.colorScheme.surface,
            // Tonal elevation tints the surface slightly; the shadow lifts it
            // off the screen edge.
            tonalElevation = 3.dp,
            shadowElevation = 16.dp,
            border = BorderStroke(
                1.dp,
                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
            ),
        ) {
            // SpaceBetween has little effect here, because each item below takes weight(1f) and
            // the items share the width equally.
            Row(
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // MainTab has five entries, as the exhaustive label mapping shows, so filtering
                // out Account leaves four pills.
                MainTab.entries.filter { it != MainTab.Account }.forEach { entry ->
                    val selected = tab == entry
                    // The pill fill fades in behind the selected tab.
                    val pillColor by animateColorAsState(
                        if (selected) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0f),
                        label = "navPill",
                    )
                    // The label text below reuses this tint, so the icon and label change color
                    // together.
                    val tint by animateColorAsState(
                        if (selected) MaterialTheme.colorScheme.onPrimaryContainer
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        label = "navTint",
                    )
                    // The selected icon grows and lifts slightly, settling with a
                    // springy bounce.
                    val scale by animateFloatAsState(
                        targetValue = if (selected) 1.18f else 1f,
                        animationSpec = spring(
                            dampingRatio = 0.42f,
                            stiffness = 420f,
                        ),
                        label = "navIconScale",
                    )
                    // The lift is applied as graphicsLayer translationY, which is in pixels, so -6
                    // moves the icon 6px up without changing the layout.
                    val lift by animateFloatAsState(
                        targetValue = if (selected) -6f else 0f,
                        animationSpec = spring(
                            dampingRatio = 0.5f,
                            stiffness = 350f,
                        ),
                        label = "navIconLift",
                    )
                    // This is remembered per item inside the loop. The Account filter keeps the
                    // list order fixed, so each item keeps the same source across recompositions.
                    val itemInteraction = remember { MutableInteractionSource() }
                    val tabLabel = entry.label(s)
                    // Only Owner and Chats carry counts; every other tab gets 0, which hides its
                    // badge.
                    val badge = when (entry) {
                        MainTab.Owner -> pendingRequests
                        MainTab.Chats -> unreadChats
                        else -> 0
                    }
                    // Every item takes an equal share of the row. The indication is disabled, so
                    // the animated pill is the only visual feedback for a tap.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(22.dp))
                            // Haptic tick only when switching to a different tab.
                            .clickable(interactionSource = itemInteraction, indication = null) {
                                // onTab is still called for the selected tab; only the haptic tick
                                // is skipped.
                                if (tab != entry) {
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                }
                                onTab(entry)
                            }
                            .padding(vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(99.dp))
                                .background(pillColor)
                                .padding(horizontal = 14.dp, vertical = 4.dp),
                        ) {
                            // Both branches draw the same icon. The BadgedBox wraps it only when
                            // the count is positive, with the same "9+" cap as the bell.
                            if (badge > 0) {
                                BadgedBox(
                                    badge = {
                                        Badge {
                                            Text(if (badge > 9) "9+" else badge.toString())
                                        }
                                    },
                                ) {
                                    Icon(
                                        if (selected) entry.selectedIcon else entry.icon,
                                        contentDescription = tabLabel,
                                        modifier = Modifier
                                            .size(22.dp)
                                            .graphicsLayer {
                                                // Scale and translation run in the graphics layer at
                                                // draw time, so the grown icon does not push its
                                                // neighbors or the label.
                                                scaleX = scale
                                                scaleY = scale
                                                translationY = lift
                                            },
                                        tint = tint,
                                    )
                                }
                            } else {
                                Icon(
                                    if (selected) entry.selectedIcon else entry.icon,
                                    contentDescription = tabLabel,
                                    modifier = Modifier
                                        .size(22.dp)
                                        .graphicsLayer {
                                            // Same transform as the badged branch, so an icon
                                            // moves identically whether or not its badge is
                                            // showing.
                                            scaleX = scale
                                            scaleY = scale
                                            translationY = lift
                                        },
                                    tint = tint,
                                )
                            }
                        }
                        // A small fixed gap separates the pill from the label. The icon's lift
                        // happens at draw time, so the gap stays the same.
                        Spacer(Modifier.height(3.dp))
                        // maxLines = 1 keeps every item at the same height even when a localized
                        // label is too long for its quarter of the bar.
                        Text(
                            tabLabel,
                            color = tint,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/*
 * Holds every piece of user-facing text as an overridable property with an English value, so a
 * subclass can replace any subset of values and inherit the rest. The LocalStrings composition
 * local holds an instance of this type and defaults to EnglishStrings. Some values are format
 * patterns with positional placeholders, and the caller must supply matching arguments in the same
 * order. isNepali lets callers branch on the active language without checking the concrete type.
 */
package online.selvira.app.ui

/**
 * App-wide UI strings with English defaults.
 */
open class Strings {
    /**
     * Each property is an open val with an initializer, so the base constructor fills every
     * backing field even when a subclass overrides it. No code in this class reads its own
     * properties while it is being constructed. Callers therefore read the subclass value once
     * construction is done.
     */
    open val appTagline = "Homes, rooms, shops, land and stays across Nepal"
    /**
     * rent and buy label the two browsing modes. Related text further down is split the same way,
     * such as searchRent and searchBuy, or noRentals and noSale.
     */
    open val rent = "Rent"
    open val buy = "Buy"
    open val tabExplore = "Explore"
    open val tabBookings = "Bookings"
    open val tabOwner = "Owner"
    open val tabAccount = "Profile"

    open val signInPhone = "Sign in with your phone"
    open val code = "Code"
    open val phoneNumber = "Phone number"
    open val sendCode = "Send code"
    open val enterCode = "Enter the code"
    /**
     * The single %s takes the number to display. For example, formatting with "X" gives "We sent a
     * 6-digit code to X by SMS." The digit count is only text and is not checked here.
     */
    open val smsSentTo = "We sent a 6-digit code to %s by SMS."
    open val smsCode = "SMS code"
    open val verifyContinue = "Verify and continue"
    open val nameSetupSubtitle = "One last step to set up your profile"
    open val nameSetupTitle = "What's your name?"
    open val nameSetupHint = "This is how owners and other people will see you in chats and bookings."
    open val yourNameLabel = "Your name"
    open val changeNumber = "Change number"
    open val resendCode = "Resend code"
    /**
     * %d requires an integer argument. Formatting with 42 gives "Resend in 42s", but passing a
     * String throws IllegalFormatConversionException.
     */
    open val resendIn = "Resend in %ds"
    open val selectCountry = "Select your country"
    open val searchCountry = "Search country or code"

    /**
     * finishEmail and phoneSignInRequired have the same title, and emailUnlocks repeats the first
     * sentence of phoneSignInRequiredBody. They are separate properties, so editing one leaves the
     * others unchanged, and a translation must override each one.
     */
    open val finishEmail = "Phone sign-in required"
    open val emailUnlocks = "Please sign in again with your phone number to continue."
    open val phoneSignInRequired = "Phone sign-in required"
    open val phoneSignInRequiredBody = "Please sign in again with your phone number to continue. Email verification is not required."
    open val accountUnavailable = "Account unavailable"
    open val accountUnavailableBody = "This account cannot use Selvira right now. Contact support if this looks wrong."
    open val refreshSession = "Refresh"
    open val emailAddress = "Email address"
    open val sendEmailCode = "Send email code"
    open val resendEmailCode = "Resend email code"
    open val emailCode = "Email code"
    open val verifyEmail = "Verify email"
    open val alreadyVerified = "I already verified"
    open val useAnotherPhone = "Use another phone"

    open val searchRent = "Search area, landmark, or city"
    open val searchBuy = "Search property to buy"
    open val all = "All"
    open val nearMe = "Near me"
    /**
     * locating ends in a single ellipsis character rather than three periods. A translation that
     * uses three periods will render slightly differently.
     */
    open val locating = "Locating…"
    open val price = "Price"
    open val mapView = "Map view"
    open val saved = "Saved"
    open val tapToExplore = "Tap to explore the map"
    open val monthlyRent = "Monthly rent"
    open val apply = "Apply"
    open val reset = "Reset"

    open val noRentals = "No rentals found"
    open val noSale = "Nothing for sale here yet"
    open val nothingSaved = "Nothing saved yet"
    open val tapHeart = "Tap the heart on any listing to keep it here."
    open val retry = "Retry"
    /**
     * month starts with a slash so it can be appended directly after a price, giving for example
     * "NPR 20,000/month". perMonth is the spaced wording used when the period stands on its own.
     */
    open val month = "/month"
    open val listing = "Listing"
    open val aboutPlace = "About this place"
    open val location = "Location"
    open val directions = "Directions"
    open val category = "Category"
    open val searchCategories = "Search categories"
    open val allCategories = "All categories"
    open val trending = "Trending now"
    open val near = "Near"
    open val notifications = "Notifications"
    open val noNotifications = "No notifications yet — we'll let you know when something happens."
    /**
     * Each notif* value is the title for one kind of notification event: booking requested,
     * accepted, rejected or cancelled; listing approved or rejected; a review; and business
     * approved or rejected.
     */
    open val notifBookingRequested = "New booking request"
    open val notifBookingAccepted = "Booking accepted — contact unlocked"
    open val notifBookingRejected = "Booking declined"
    open val notifBookingCancelled = "A booking was cancelled"
    open val notifListingApproved = "Your listing is live"
    open val notifListingRejected = "Your listing needs changes"
    open val notifReview = "You got a new review"
    open val notifBusinessApproved = "Business verified ✓"
    open val notifBusinessRejected = "Business not verified"
    open val reviewsWord = "Reviews"
    open val noReviewsYet = "No reviews yet — be the first after your visit."
    open val leaveReview = "Leave a review"
    open val rateStay = "Rate your experience"
    open val reviewHint = "Share a few words (optional)"
    open val reviewThanks = "Thanks — your review is live."
    /**
     * nextRequested promises a one-hour wait before cancelling. This class enforces nothing, so
     * the sentence stays correct only while it matches the rule that is actually applied.
     */
    open val nextRequested = "Waiting for the owner to accept. You can cancel after 1 hour."
    open val nextAccepted = "Accepted! Contact is unlocked — message or call to arrange your visit."
    open val nextCompleted = "Completed. Hope it went well — leave a review to help others."
    open val nextRejected = "This request was declined. Try another place."
    open val moreCategories = "More categories"
    open val listerLabel = "Listing as"
    open val listerOwner = "Owner"
    open val listerBusiness = "Business"
    open val businessName = "Business name"
    open val furnishing = "Furnishing"
    open val pricePeriodLabel = "Price period"
    open val priceAmount = "Price"
    open val selectDates = "Select dates"
    open val nightsWord = "nights"
    open val estimatedTotal = "Estimated total"
    open val businessVerification = "Business verification"
    /**
     * businessVerifyHint describes the badge and higher limits to the user. The limits themselves
     * are not defined here.
     */
    open val businessVerifyHint = "Verify your business to get a trusted badge on all your listings and higher daily limits. Upload your company or PAN registration."
    open val businessVerifiedLabel = "Verified business"
    open val businessPending = "Under review"
    open val businessRejected = "Rejected — submit again"
    open val businessNotSubmitted = "Not verified"
    open val businessType = "Business type"
    open val businessDoc = "Add registration document"
    open val businessDocAdded = "Document added ✓"
    open val businessSubmit = "Submit for verification"
    open val performance = "Performance"
    open val statViews = "Views"
    open val statRequests = "Requests"
    open val statAccepted = "Accepted"
    open val statLive = "Live"
    open val reportUser = "Report user"
    open val blockUser = "Block user"
    open val blockUserBody = "You will no longer see chats from this user. They cannot message you again."
    open val userReported = "Thanks — our team will review this user."
    open val sortBy = "Sort"
    open val sortNewest = "Newest"
    open val sortPriceLow = "Price: low to high"
    open val sortPriceHigh = "Price: high to low"
    open val verifiedBusinessesOnly = "Verified businesses"
    open val listingsWord = "listings"
    open val history = "History"
    open val recentlyViewed = "Recently viewed"
    open val pastBookings = "Past bookings"
    open val startVerification = "Start verification"
    open val noHistory = "Nothing here yet."
    open val update = "Update"
    open val updateAvailable = "A new version of Selvira is available"
    open val updateNow = "Update now"
    open val updating = "Downloading…"
    open val whatsNew = "What's new"
    open val installReady = "Download complete — tap to install."
    open val later = "Later"
    open val contact = "Contact"
    open val nearbyPlaces = "Nearby places"
    open val walkthroughVideo = "Walkthrough video"
    open val watchWalkthrough = "Watch the walkthrough"
    open val recordedLive = "Recorded live at this property by the owner."
    open val requestBooking = "Request booking"
    open val requestVisit = "Request visit"
    open val requesting = "Requesting…"
    open val bookingRequested = "Booking requested"
    open val perMonth = "per month"
    open val totalPrice = "total price"
    /**
     * phoneLocked, noBookingsBody and secondaryContactHint all say that contact details appear
     * only after acceptance. If that wording changes, all three should change together.
     */
    open val phoneLocked = "The owner's phone number unlocks after your booking request is accepted."
    open val reportListing = "Report this listing"
    open val ownerRequirements = "Owner requirements"

    /**
     * more and less are the two labels of an expand and collapse toggle. more has a leading "+ "
     * and less does not.
     */
    open val more = "+ more"
    open val less = "less"

    open val yourRequests = "Your booking requests"
    open val noBookings = "No bookings yet"
    open val noBookingsBody =
        "Browse rentals and request a booking. Owner contact details unlock once accepted."
    open val listYourSpace = "List your space"
    open val ownerLine1 = "Stand at the property — we confirm it by live location."
    open val ownerLine2 = "Record a short live video — we review it and publish your listing."
    open val createListing = "Create listing"
    open val yourListings = "Your listings"
    open val noListings = "No listings yet"
    open val noListingsBody =
        "Your listings will appear here. Each one is reviewed by our team before it goes live."
    open val bookingRequests = "Booking requests"
    open val accept = "Accept"
    open val decline = "Decline"
    open val markRented = "Mark as rented"
    open val pauseListing = "Pause listing"
    open val activateListing = "Activate listing"
    open val pendingReviewNote = "We check the walkthrough video and location, usually within a few hours."

    open val addName = "Add your name"
    open val yourName = "Your name"
    open val save = "Save"
    open val cancel = "Cancel"
    open val phoneVerified = "Phone verified"
    open val emailVerified = "Email verified"
    open val emailPending = "Email pending"
    open val appearance = "Appearance"
    open val system = "System"
    open val light = "Light"
    open val dark = "Dark"
    open val language = "Language"
    open val contactSupport = "Contact support"
    open val privacy = "Privacy policy"
    open val terms = "Terms and conditions"
    open val deleteAccount = "Delete my account"
    open val signOut = "Sign out"

    open val forRent = "For rent"
    open val forSale = "For sale"
    open val title = "Title"
    open val descriptionOptional = "Description (optional)"
    open val sellingPrice = "Selling price (NPR)"
    open val monthlyRentNpr = "Monthly rent (NPR)"
    open val propertyType = "Property type"
    open val amenities = "Amenities"
    open val propertyDetails = "Property details (optional)"
    open val bed = "Bed"
    open val bath = "Bath"
    open val sqft = "Sq.ft"
    open val requirementsOptional = "Requirements (optional)"
    open val requirementHint = "e.g. Family only, No pets — press +"
    open val photos = "Photos"
    open val gpsLocation = "Exact location"
    open val captureLocation = "Capture my location"
    open val recapture = "Recapture"
    open val getMyLocation = "Get my location"
    open val verifyWithVideo = "Verify with a live video"
    open val recordVideo = "Record live video"
    open val recordAgain = "Record again"
    open val back = "Back"
    open val continueLabel = "Continue"
    open val submitReview = "Submit for review"
    open val review = "Review"

    open val chooseLanguage = "Choose your language"
    open val languageEnglish = "English"
    /**
     * languageNepali is written in Devanagari even in these English defaults. The language option
     * therefore shows each language's own name however the app is set.
     */
    open val languageNepali = "नेपाली"
    /**
     * continueButton and continueLabel hold the same text but are separate properties, so each
     * needs its own override.
     */
    open val continueButton = "Continue"

    open val confirmBookingTitle = "Request this booking?"
    open val confirmVisitTitle = "Request this visit?"
    /**
     * The %d takes a number of minutes. For example, 30 gives "You can request another booking
     * only once every 30 minutes."
     */
    open val confirmCooldown = "You can request another booking only once every %d minutes."
    /**
     * Arguments are positional: a count for %d, then a kind word for %s, normally
     * bookingKindRental or bookingKindProperty. For example, (3, "rental") gives "You can request
     * up to 3 rental bookings per day." Swapping the two arguments throws, because %d cannot
     * format a String.
     */
    open val confirmDaily = "You can request up to %d %s bookings per day."
    open val confirmYes = "Yes, request"
    open val bookingKindRental = "rental"
    open val bookingKindProperty = "property"
    open val doneBookingRequested = "Done — booking requested. The owner will respond soon."
    /**
     * %s takes a duration that has already been formatted, so any units must be included in the
     * argument, for example "12m" gives "Next booking available in 12m".
     */
    open val nextBookingIn = "Next booking available in %s"
    open val canBookNow = "You can book again now"
    open val priceFixed = "Fixed price"
    open val priceNegotiable = "Negotiable"
    /**
     * negotiable and priceNegotiable carry the same text but are overridden separately.
     */
    open val negotiable = "Negotiable"
    open val featureTitleHint = "Detail"
    open val featureValueHint = "Value"
    open val requirementTitleHint = "Rule"
    open val requirementValueHint = "Detail"
    open val secondaryContact = "Second contact number (optional)"
    open val secondaryContactHint = "Shown only after a booking is accepted"
    open val offlineTitle = "You are offline"
    open val offlineBody = "Check your internet connection and try again."
    open val callPrimary = "Call"
    open val callSecondary = "Call 2nd"
    open val filters = "Filters"
    open val nearMeOn = "Near me: on"
    open val nearMeUse = "Use my location"
    open val couldNotLoad = "Could not load listings"
    open val locationOffTitle = "Turn on location"
    open val locationOffBody = "Your location is off. Turn it on to use the map and nearby search."
    open val turnOnLocation = "Turn on location"
    open val welcomeRent = "Rent homes, shops, stays & more"
    open val welcomeBuy = "Buy homes, land & property"
    open val welcomeSub = "Every kind of space — verified, with real video and exact locations."
    open val tabChats = "Chats"
    open val chat = "Chat"
    open val noChats = "No chats yet"
    open val noChatsBody = "Request a booking to start chatting with the owner. Conversations appear here."
    open val messageRequest = "Message request"
    open val bookingChat = "Booking chat"
    open val directMessage = "Direct message"
    open val typeMessage = "Type a message"
    open val send = "Send"
    open val requestReplyHint = "Reply to accept this conversation."
    open val messageSeller = "Message"
    open val reportPrompt = "Why are you reporting this listing?"
    open val reportDetailsHint = "Add details (optional)"
    open val reportSubmit = "Submit report"
    open val reportSent = "Done — report sent to our team."
    /**
     * reportReasons is a list built once per instance at construction. A subclass replaces the
     * whole list, not single entries, and its order is the order in which the reasons are listed.
     */
    open val reportReasons = listOf(
        "Fake listing", "Wrong location", "Scam or fraud",
        "Already rented or sold", "Inappropriate photos", "Other"
    )
    open val serviceCharge = "One-time service charge"
    /**
     * The %s comes first, so the sentence begins with the amount. For example, "NPR 5,000" gives
     * "NPR 5,000 is payable after a successful deal…".
     */
    open val serviceChargeNote = "%s is payable after a successful deal. Our team will contact you for payment."
    open val customOption = "Other — type your own"
    /**
     * The 15-second minimum and 3-minute maximum here, and the 15 seconds in videoTooShort, are
     * plain text. They must be kept in step with each other and with any limit applied elsewhere.
     */
    open val videoHint = "Show the property on video — minimum 15 seconds, up to 3 minutes. Our team checks it against your location before publishing. It is never shown publicly."
    open val videoTooShort = "Video is too short — please record at least 15 seconds of the property."

    /**
     * isNepali has a custom getter and no backing field, so it is evaluated on every read. The
     * base class returns false, and a subclass can override it to report its own language.
     */
    open val isNepali: Boolean get() = false

    // Notifications and profile
    open val ownerVerification = "Owner verification"
    /**
     * ownerVerification, ownerVerified, idFront, idBack and selfieVideo label the owner identity
     * check. It runs in parallel with the business verification strings above.
     */
    open val ownerVerified = "Verified owner"
    open val idFront = "ID front"
    open val idBack = "ID back"
    open val selfieVideo = "Selfie video"
    /**
     * upToDate is the counterpart of updateAvailable, shown when no newer version is found.
     */
    open val upToDate = "You have the latest version."
    // create listing
    open val areaLabel = "Area"
    /**
     * areaLabel, cityLabel and addressLabel are the location fields of the listing form. They
     * complement gpsLocation, which labels the captured coordinates.
     */
    open val cityLabel = "City"
    open val addressLabel = "Address"
    // chats
    open val attachFiles = "Attach files"
    /**
     * attachFiles and moreOptions are the last properties. A subclass that does not override them
     * shows this English text.
     */
    open val moreOptions = "More options"
}

/*
 * Supplies the Nepali-language text for the app's screens. NepaliStrings is a singleton data
 * object that extends Strings, and each member is an override with a custom getter that returns a
 * fixed literal, so code holding a Strings reference reads Nepali text through the property names
 * Strings declares. isNepali answers true so callers can branch on the active language without
 * comparing objects. A few entries carry java.util.Formatter placeholders (%s, %d) that must be
 * filled before display. reportReasons builds a new List on each read, and every other getter
 * hands back a constant string.
 */
package online.selvira.app.ui

/**
 * Nepali UI strings
 */
data object NepaliStrings : Strings() {
    /**
     * Fixed to true for this object; it is the only member here that is not text and is the flag
     * that marks this set of strings as Nepali.
     */
    override val isNepali get() = true

    /**
     * Getter form (get() =) re-evaluates on each access, but a string literal is a compile-time
     * constant, so every read returns the same interned String and costs no allocation.
     */
    override val appTagline get() = "नेपालभरि घर, कोठा, पसल, जग्गा र बसाइ"
    override val rent get() = "भाडा"
    override val buy get() = "किन्ने"
    override val tabExplore get() = "खोज्नुहोस्"
    override val tabBookings get() = "बुकिङ"
    override val tabOwner get() = "मालिक"
    override val tabAccount get() = "प्रोफाइल"

    override val signInPhone get() = "फोन नम्बरबाट साइन इन गर्नुहोस्"
    override val code get() = "कोड"
    override val phoneNumber get() = "फोन नम्बर"
    override val sendCode get() = "कोड पठाउनुहोस्"
    override val enterCode get() = "कोड हाल्नुहोस्"
    /**
     * The single %s is a Formatter slot for the phone number the code was sent to. Formatting with
     * "+977 98XXXXXXXX" yields "+977 98XXXXXXXX मा SMS मार्फत ६ अंकको कोड पठाइयो।". The code
     * length is written into the sentence as a Devanagari digit, not taken from any value.
     */
    override val smsSentTo get() = "%s मा SMS मार्फत ६ अंकको कोड पठाइयो।"
    override val smsCode get() = "SMS कोड"
    override val verifyContinue get() = "प्रमाणित गरी अगाडि बढ्नुहोस्"
    override val nameSetupSubtitle get() = "प्रोफाइल तयार गर्न अन्तिम चरण"
    override val nameSetupTitle get() = "तपाईंको नाम के हो?"
    override val nameSetupHint get() = "च्याट र बुकिङहरूमा घरधनी र अरूले तपाईंलाई यसरी देख्नेछन्।"
    override val yourNameLabel get() = "तपाईंको नाम"
    override val changeNumber get() = "नम्बर बदल्नुहोस्"
    override val resendCode get() = "कोड पुनः पठाउनुहोस्"
    /**
     * The %d slot takes a whole number of seconds, so passing 30 gives "30 सेकेन्डमा पुनः". A
     * non-integer argument would make Formatter throw IllegalFormatConversionException.
     */
    override val resendIn get() = "%d सेकेन्डमा पुनः"
    override val selectCountry get() = "देश छान्नुहोस्"
    override val searchCountry get() = "देश वा कोड खोज्नुहोस्"
    /**
     * Holds exactly the same text as phoneSignInRequired. Each is a separate override, so editing
     * one leaves the other unchanged.
     */
    override val finishEmail get() = "फोन साइन इन आवश्यक छ"
    /**
     * Matches the first sentence of phoneSignInRequiredBody, which adds a second sentence saying
     * email verification is not needed.
     */
    override val emailUnlocks get() = "जारी राख्न फेरि आफ्नो फोन नम्बरबाट साइन इन गर्नुहोस्।"
    override val phoneSignInRequired get() = "फोन साइन इन आवश्यक छ"
    override val phoneSignInRequiredBody get() = "जारी राख्न फेरि आफ्नो फोन नम्बरबाट साइन इन गर्नुहोस्। इमेल प्रमाणित गर्न आवश्यक छैन।"
    override val accountUnavailable get() = "खाता उपलब्ध छैन"
    override val accountUnavailableBody get() = "यो खाताले अहिले Selvira प्रयोग गर्न सक्दैन। गलत देखिएमा सपोर्टमा सम्पर्क गर्नुहोस्।"
    override val refreshSession get() = "रिफ्रेस"
    override val emailAddress get() = "इमेल ठेगाना"
    override val sendEmailCode get() = "इमेल कोड पठाउनुहोस्"
    override val resendEmailCode get() = "इमेल कोड पुनः पठाउनुहोस्"
    override val emailCode get() = "इमेल कोड"
    override val verifyEmail get() = "इमेल प्रमाणित गर्नुहोस्"
    override val alreadyVerified get() = "मैले पहिले नै प्रमाणित गरें"
    override val useAnotherPhone get() = "अर्को फोन प्रयोग गर्नुहोस्"

    override val searchRent get() = "क्षेत्र, ठाउँ वा सहर खोज्नुहोस्"
    override val searchBuy get() = "किन्ने सम्पत्ति खोज्नुहोस्"
    override val all get() = "सबै"
    override val nearMe get() = "नजिकै"
    /**
     * Ends in the single Unicode ellipsis character rather than three periods, so it counts as one
     * character in length checks; updating uses the same character.
     */
    override val locating get() = "खोज्दै…"
    override val price get() = "मूल्य"
    override val mapView get() = "नक्सा"
    /**
     * Shares the text "सेभ" with save, although the two are separate properties.
     */
    override val saved get() = "सेभ"
    override val tapToExplore get() = "नक्सा हेर्न ट्याप गर्नुहोस्"
    override val monthlyRent get() = "मासिक भाडा"
    override val apply get() = "लागू गर्नुहोस्"
    override val reset get() = "रिसेट"
    override val noRentals get() = "कुनै कोठा भेटिएन"
    override val noSale get() = "यहाँ अहिले बिक्रीमा केही छैन"
    override val nothingSaved get() = "केही सेभ गरिएको छैन"
    override val tapHeart get() = "कुनै पनि लिस्टिङमा मुटु ट्याप गरेर यहाँ राख्नुहोस्।"
    override val retry get() = "पुनः प्रयास"
    /**
     * Begins with a slash so the text reads as a suffix when placed straight after an amount, for
     * example 15000 followed by this string reads "15000/महिना".
     */
    override val month get() = "/महिना"
    override val listing get() = "लिस्टिङ"
    override val aboutPlace get() = "यो ठाउँको बारेमा"
    override val location get() = "स्थान"
    override val directions get() = "दिशा निर्देशन"
    override val category get() = "श्रेणी"
    override val searchCategories get() = "श्रेणी खोज्नुहोस्"
    override val allCategories get() = "सबै श्रेणीहरू"
    override val trending get() = "ट्रेन्डिङ"
    override val near get() = "नजिक"
    override val notifications get() = "सूचनाहरू"
    override val noNotifications get() = "अहिलेसम्म सूचना छैन — केही भएमा हामी जानकारी दिनेछौं।"
    /**
     * These notif strings give one short headline per event kind: requested, accepted, rejected
     * and cancelled bookings, listing outcomes, reviews and business verification results.
     */
    override val notifBookingRequested get() = "नयाँ बुकिङ अनुरोध"
    override val notifBookingAccepted get() = "बुकिङ स्वीकृत भयो — सम्पर्क खुल्यो"
    override val notifBookingRejected get() = "बुकिङ अस्वीकृत भयो"
    override val notifBookingCancelled get() = "बुकिङ रद्द भयो"
    override val notifListingApproved get() = "तपाईंको लिस्टिङ लाइभ भयो"
    override val notifListingRejected get() = "लिस्टिङमा परिवर्तन चाहियो"
    override val notifReview get() = "नयाँ समीक्षा प्राप्त भयो"
    /**
     * Ends with a check-mark symbol inside the literal itself, as businessDocAdded does. The mark
     * is part of the string and is not added by any formatting.
     */
    override val notifBusinessApproved get() = "व्यवसाय प्रमाणित भयो ✓"
    override val notifBusinessRejected get() = "व्यवसाय प्रमाणित भएन"
    override val reviewsWord get() = "समीक्षाहरू"
    override val noReviewsYet get() = "अहिलेसम्म समीक्षा छैन — भ्रमणपछि पहिलो बन्नुहोस्।"
    override val leaveReview get() = "समीक्षा लेख्नुहोस्"
    override val rateStay get() = "आफ्नो अनुभव मूल्याङ्कन गर्नुहोस्"
    override val reviewHint get() = "केही शब्द लेख्नुहोस् (वैकल्पिक)"
    override val reviewThanks get() = "धन्यवाद — तपाईंको समीक्षा प्रकाशित भयो।"
    /**
     * The one-hour cancel window appears here only as a Devanagari digit in prose. Nothing in this
     * object ties it to a number, so any change to the rule means editing this text by hand.
     */
    override val nextRequested get() = "मालिकले स्वीकार गर्ने प्रतीक्षामा। १ घण्टापछि रद्द गर्न सकिन्छ।"
    override val nextAccepted get() = "स्वीकृत भयो! सम्पर्क खुल्यो — भ्रमण मिलाउन सन्देश वा कल गर्नुहोस्।"
    override val nextCompleted get() = "सम्पन्न भयो। समीक्षा लेखेर अरूलाई सहयोग गर्नुहोस्।"
    override val nextRejected get() = "यो अनुरोध अस्वीकृत भयो। अर्को ठाउँ प्रयास गर्नुहोस्।"
    override val moreCategories get() = "थप श्रेणीहरू"
    override val listerLabel get() = "कसरी सूचीकृत गर्ने"
    override val listerOwner get() = "मालिक"
    override val listerBusiness get() = "व्यवसाय"
    override val businessName get() = "व्यवसायको नाम"
    override val furnishing get() = "फर्निसिङ"
    override val pricePeriodLabel get() = "मूल्य अवधि"
    override val priceAmount get() = "मूल्य"
    override val selectDates get() = "मिति छान्नुहोस्"
    override val nightsWord get() = "रात"
    override val estimatedTotal get() = "अनुमानित जम्मा"
    override val businessVerification get() = "व्यवसाय प्रमाणीकरण"
    /**
     * Mentions company or PAN registration as the documents to upload. PAN stays in Latin letters
     * inside the Nepali sentence.
     */
    override val businessVerifyHint get() = "आफ्नो व्यवसाय प्रमाणित गर्नुहोस् — सबै लिस्टिङमा विश्वसनीय ब्याज र उच्च दैनिक सीमा पाउनुहोस्। कम्पनी वा PAN दर्ता अपलोड गर्नुहोस्।"
    override val businessVerifiedLabel get() = "प्रमाणित व्यवसाय"
    override val businessPending get() = "समीक्षामा"
    override val businessRejected get() = "अस्वीकृत — फेरि पेश गर्नुहोस्"
    override val businessNotSubmitted get() = "प्रमाणित छैन"
    override val businessType get() = "व्यवसायको प्रकार"
    override val businessDoc get() = "दर्ता कागजात थप्नुहोस्"
    override val businessDocAdded get() = "कागजात थपियो ✓"
    override val businessSubmit get() = "प्रमाणीकरणका लागि पेश गर्नुहोस्"
    override val performance get() = "प्रदर्शन"
    override val statViews get() = "हेराइ"
    override val statRequests get() = "अनुरोध"
    override val statAccepted get() = "स्वीकृत"
    override val statLive get() = "लाइभ"
    override val reportUser get() = "प्रयोगकर्ता रिपोर्ट गर्नुहोस्"
    override val blockUser get() = "ब्लक गर्नुहोस्"
    override val blockUserBody get() = "तपाईंले यो प्रयोगकर्ताका च्याटहरू अब देख्नुहुने छैन। उनीहरूले तपाईंलाई फेरि सन्देश पठाउन सक्दैनन्।"
    override val userReported get() = "धन्यवाद — हाम्रो टोलीले यो प्रयोगकर्ताको समीक्षा गर्नेछ।"
    override val sortBy get() = "क्रमबद्ध"
    override val sortNewest get() = "नयाँ पहिले"
    /**
     * The two price-sort labels spell out their direction in words ("कम देखि बढी", low to high,
     * and its reverse) rather than using arrow symbols.
     */
    override val sortPriceLow get() = "मूल्य: कम देखि बढी"
    override val sortPriceHigh get() = "मूल्य: बढी देखि कम"
    override val verifiedBusinessesOnly get() = "प्रमाणित व्यवसायहरू"
    override val listingsWord get() = "लिस्टिङहरू"
    override val history get() = "इतिहास"
    override val recentlyViewed get() = "भर्खर हेरिएका"
    override val pastBookings get() = "विगतका बुकिङहरू"
    override val startVerification get() = "प्रमाणीकरण सुरु गर्नुहोस्"
    override val noHistory get() = "अहिलेसम्म केही छैन।"
    override val update get() = "अपडेट"
    override val updateAvailable get() = "Selvira को नयाँ संस्करण उपलब्ध छ"
    override val updateNow get() = "अहिले अपडेट गर्नुहोस्"
    override val updating get() = "डाउनलोड हुँदै…"
    override val whatsNew get() = "नयाँ के छ"
    override val installReady get() = "डाउनलोड सकियो — इन्स्टल गर्न ट्याप गर्नुहोस्।"
    override val later get() = "पछि"
    override val contact get() = "सम्पर्क"
    override val nearbyPlaces get() = "नजिकका ठाउँहरू"
    override val walkthroughVideo get() = "वाकथ्रु भिडियो"
    override val watchWalkthrough get() = "वाकथ्रु हेर्नुहोस्"
    override val recordedLive get() = "मालिकले यही सम्पत्तिमा लाइभ रेकर्ड गरेको।"

    override val requestBooking get() = "बुकिङ अनुरोध"
    override val requestVisit get() = "भ्रमण अनुरोध"
    override val requesting get() = "अनुरोध गर्दै…"
    override val bookingRequested get() = "बुकिङ अनुरोध भयो"
    override val perMonth get() = "प्रति महिना"
    override val totalPrice get() = "कुल मूल्य"
    /**
     * States that the owner's phone number is shown only after a booking request is accepted.
     * secondaryContactHint and noBookingsBody state the same condition.
     */
    override val phoneLocked get() = "तपाईंको बुकिङ अनुरोध स्वीकृत भएपछि मालिकको फोन नम्बर खुल्छ।"
    override val reportListing get() = "यो लिस्टिङ रिपोर्ट गर्नुहोस्"

    override val ownerRequirements get() = "मालिकका सर्तहरू"
    /**
     * The leading plus sign is part of the literal, so the label shows as "+ थप" wherever it is
     * placed; less carries no matching minus sign.
     */
    override val more get() = "+ थप"
    override val less get() = "कम"

    override val yourRequests get() = "तपाईंका बुकिङ अनुरोधहरू"
    override val noBookings get() = "अहिलेसम्म बुकिङ छैन"
    override val noBookingsBody get() = "कोठा हेरेर बुकिङ अनुरोध गर्नुहोस्। स्वीकृत भएपछि मालिकको सम्पर्क खुल्छ।"

    // ---- Owner-side admin ----
    override val listYourSpace get() = "आफ्नो ठाउँ राख्नुहोस्"
    override val ownerLine1 get() = "सम्पत्तिमा उभिनुहोस् — हामी लाइभ स्थानले पुष्टि गर्छौं।"
    override val ownerLine2 get() = "छोटो लाइभ भिडियो रेकर्ड गर्नुहोस् — हामी जाँचेर प्रकाशित गर्छौं।"
    override val createListing get() = "लिस्टिङ बनाउनुहोस्"
    override val yourListings get() = "तपाईंका लिस्टिङहरू"
    override val noListings get() = "अहिलेसम्म लिस्टिङ छैन"
    override val noListingsBody get() = "तपाईंका लिस्टिङ यहाँ देखिनेछन्। प्रत्येक हाम्रो टोलीले जाँचेपछि लाइभ हुन्छ।"
    override val bookingRequests get() = "बुकिङ अनुरोधहरू"
    override val accept get() = "स्वीकार"
    override val decline get() = "अस्वीकार"
    override val markRented get() = "भाडामा गयो भन्नुहोस्"
    override val pauseListing get() = "लिस्टिङ रोक्नुहोस्"
    override val activateListing get() = "लिस्टिङ सक्रिय गर्नुहोस्"
    override val pendingReviewNote get() = "हामी वाकथ्रु भिडियो र स्थान जाँच्छौं, सामान्यतया केही घण्टाभित्र।"

    override val addName get() = "आफ्नो नाम राख्नुहोस्"
    override val yourName get() = "तपाईंको नाम"
    override val save get() = "सेभ"
    override val cancel get() = "रद्द"
    override val phoneVerified get() = "फोन प्रमाणित"
    override val emailVerified get() = "इमेल प्रमाणित"
    override val emailPending get() = "इमेल बाँकी"
    override val appearance get() = "रूप"
    override val system get() = "सिस्टम"
    override val light get() = "उज्यालो"
    override val dark get() = "अँध्यारो"
    override val language get() = "भाषा"
    override val contactSupport get() = "सहयोग सम्पर्क"
    override val privacy get() = "गोपनीयता नीति"
    override val terms get() = "नियम र सर्त"
    override val deleteAccount get() = "मेरो खाता मेट्नुहोस्"
    override val signOut get() = "साइन आउट"
    override val forRent get() = "भाडाको लागि"
    override val forSale get() = "बिक्रीको लागि"
    override val title get() = "शीर्षक"
    override val descriptionOptional get() = "विवरण (ऐच्छिक)"
    /**
     * The "(रू)" suffix marks the amount as rupees inside the label itself, as in monthlyRentNpr.
     * No currency formatting happens here.
     */
    override val sellingPrice get() = "बिक्री मूल्य (रू)"
    override val monthlyRentNpr get() = "मासिक भाडा (रू)"
    override val propertyType get() = "सम्पत्ति प्रकार"
    override val amenities get() = "सुविधाहरू"
    override val propertyDetails get() = "सम्पत्ति विवरण (ऐच्छिक)"
    override val bed get() = "बेड"
    override val bath get() = "बाथ"
    override val sqft get() = "वर्ग फिट"
    override val requirementsOptional get() = "सर्तहरू (ऐच्छिक)"
    /**
     * Names the + button as the way to add a requirement, so the hint refers to a control by its
     * symbol.
     */
    override val requirementHint get() = "जस्तै: परिवार मात्र, पाल्तु छैन — + थिच्नुहोस्"
    override val photos get() = "फोटोहरू"
    override val gpsLocation get() = "सटीक स्थान"
    override val captureLocation get() = "मेरो स्थान लिनुहोस्"
    override val recapture get() = "पुनः लिनुहोस्"
    /**
     * Same text as captureLocation, kept as a separate override.
     */
    override val getMyLocation get() = "मेरो स्थान लिनुहोस्"
    override val verifyWithVideo get() = "लाइभ भिडियोले प्रमाणित गर्नुहोस्"
    override val recordVideo get() = "लाइभ भिडियो रेकर्ड गर्नुहोस्"
    override val recordAgain get() = "पुनः रेकर्ड"
    override val back get() = "पछाडि"
    /**
     * continueLabel ("अगाडि") and continueButton ("अगाडि बढ्नुहोस्") are different texts despite
     * similar names.
     */
    override val continueLabel get() = "अगाडि"
    override val submitReview get() = "समीक्षाका लागि पठाउनुहोस्"
    override val review get() = "समीक्षा"

    // Onboarding / language gate
    override val chooseLanguage get() = "आफ्नो भाषा छान्नुहोस्"
    /**
     * Left in Latin script so that a language chooser shows each language in its own script;
     * languageNepali gives "नेपाली" the same way.
     */
    override val languageEnglish get() = "English"
    override val languageNepali get() = "नेपाली"
    override val continueButton get() = "अगाडि बढ्नुहोस्"

    // Booking guardrails
    override val confirmBookingTitle get() = "यो बुकिङ अनुरोध गर्ने?"
    override val confirmVisitTitle get() = "यो भ्रमण अनुरोध गर्ने?"
    /**
     * %d takes the cooldown length in minutes: formatting with 10 gives "तपाईं हरेक 10 मिनेटमा एक
     * पटक मात्र बुकिङ गर्न सक्नुहुन्छ।".
     */
    override val confirmCooldown get() = "तपाईं हरेक %d मिनेटमा एक पटक मात्र बुकिङ गर्न सक्नुहुन्छ।"
    /**
     * Two slots in Nepali word order, a %d count followed by a %s word. Formatting with 3 and
     * "भाडा" gives "तपाईं दिनको 3 भाडा बुकिङसम्म गर्न सक्नुहुन्छ।". The arguments must arrive in
     * that order (integer first), or Formatter rejects the integer conversion.
     */
    override val confirmDaily get() = "तपाईं दिनको %d %s बुकिङसम्म गर्न सक्नुहुन्छ।"
    override val confirmYes get() = "हो, अनुरोध गर्नुहोस्"
    override val bookingKindRental get() = "भाडा"
    override val bookingKindProperty get() = "सम्पत्ति"
    override val doneBookingRequested get() = "भयो — बुकिङ अनुरोध गरियो। मालिकले चाँडै जवाफ दिनेछन्।"
    /**
     * The %s slot takes already-formatted text for the remaining wait, such as "5 मिनेट", so any
     * unit words come from the argument rather than from this string.
     */
    override val nextBookingIn get() = "अर्को बुकिङ %s मा उपलब्ध"
    override val canBookNow get() = "तपाईं अब फेरि बुक गर्न सक्नुहुन्छ"

    override val priceFixed get() = "निश्चित मूल्य"
    /**
     * priceNegotiable and negotiable both return "मोलमोलाई"; changing one does not change the
     * other.
     */
    override val priceNegotiable get() = "मोलमोलाई"
    override val negotiable get() = "मोलमोलाई"
    override val featureTitleHint get() = "विवरण"
    override val featureValueHint get() = "मान"
    override val requirementTitleHint get() = "नियम"
    override val requirementValueHint get() = "विवरण"
    override val secondaryContact get() = "दोस्रो सम्पर्क नम्बर (ऐच्छिक)"
    override val secondaryContactHint get() = "बुकिङ स्वीकृत भएपछि मात्र देखिन्छ"
    override val offlineTitle get() = "तपाईं अफलाइन हुनुहुन्छ"
    override val offlineBody get() = "इन्टरनेट जाँचेर फेरि प्रयास गर्नुहोस्।"
    override val callPrimary get() = "कल"
    /**
     * The "२" is a Devanagari digit fixed in the literal, which marks the second call action
     * against callPrimary.
     */
    override val callSecondary get() = "कल २"
    override val filters get() = "फिल्टर"
    override val nearMeOn get() = "नजिकै: सक्रिय"
    override val nearMeUse get() = "मेरो स्थान प्रयोग"
    override val couldNotLoad get() = "लिस्टिङ लोड हुन सकेन"
    override val locationOffTitle get() = "स्थान सक्रिय गर्नुहोस्"
    override val locationOffBody get() = "तपाईंको स्थान बन्द छ। नक्सा र नजिकको खोजका लागि सक्रिय गर्नुहोस्।"
    override val turnOnLocation get() = "स्थान सक्रिय गर्नुहोस्"

    override val welcomeRent get() = "घर, पसल, बसाइ र अरू भाडामा"
    override val welcomeBuy get() = "घर, जग्गा र सम्पत्ति किन्नुहोस्"
    override val welcomeSub get() = "हरेक प्रकारको स्थान — साँचो भिडियो र सटीक स्थानसहित प्रमाणित।"

    override val tabChats get() = "च्याट"
    override val chat get() = "च्याट"
    override val noChats get() = "अहिलेसम्म च्याट छैन"
    override val noChatsBody get() = "मालिकसँग च्याट सुरु गर्न बुकिङ अनुरोध गर्नुहोस्। कुराकानी यहाँ देखिन्छ।"
    override val messageRequest get() = "सन्देश अनुरोध"
    override val bookingChat get() = "बुकिङ च्याट"
    override val directMessage get() = "प्रत्यक्ष सन्देश"
    override val typeMessage get() = "सन्देश लेख्नुहोस्"
    override val send get() = "पठाउनुहोस्"
    override val requestReplyHint get() = "यो कुराकानी स्वीकार गर्न जवाफ दिनुहोस्।"
    override val messageSeller get() = "सन्देश"
    override val reportPrompt get() = "तपाईं यो लिस्टिङ किन रिपोर्ट गर्दै हुनुहुन्छ?"
    override val reportDetailsHint get() = "थप विवरण (ऐच्छिक)"
    override val reportSubmit get() = "रिपोर्ट पठाउनुहोस्"
    override val reportSent get() = "भयो — रिपोर्ट हाम्रो टोलीलाई पठाइयो।"
    /**
     * Because this is a getter, each read calls listOf and builds a new six-element list, so two
     * reads are equal by content but not the same object. The order of the entries is the order
     * they are listed in, and the last one, "अन्य", means "other".
     */
    override val reportReasons get() = listOf("नक्कली लिस्टिङ", "गलत स्थान", "ठगी", "पहिले नै भाडा/बिक्री भइसक्यो", "अनुपयुक्त फोटो", "अन्य")
    override val serviceCharge get() = "एक पटकको सेवा शुल्क"
    /**
     * The %s is the first token, so the filled-in value opens the sentence. Passing "रू 500" gives
     * "रू 500 सफल सम्झौतापछि तिर्नुपर्छ। …".
     */
    override val serviceChargeNote get() = "%s सफल सम्झौतापछि तिर्नुपर्छ। भुक्तानीका लागि हाम्रो टोलीले सम्पर्क गर्नेछ।"
    override val customOption get() = "अन्य — आफैं लेख्नुहोस्"
    /**
     * The 15-second minimum and 3-minute maximum are written into the prose in Devanagari digits
     * and are not derived from any constant here. videoTooShort repeats the 15-second figure, so
     * both strings need hand edits together.
     */
    override val videoHint get() = "सम्पत्ति भिडियोमा देखाउनुहोस् — कम्तीमा १५ सेकेन्ड, बढीमा ३ मिनेट। प्रकाशन अघि हाम्रो टोलीले स्थानसँग जाँच गर्छ। यो सार्वजनिक रूपमा देखाइँदैन।"
    /**
     * Shown for recordings below the minimum that videoHint describes. The two texts must state
     * the same number of seconds.
     */
    override val videoTooShort get() = "भिडियो धेरै छोटो छ — कृपया कम्तीमा १५ सेकेन्ड रेकर्ड गर्नुहोस्।"

    // Notifications and profile
    override val ownerVerification get() = "मालिक प्रमाणीकरण"
    override val ownerVerified get() = "प्रमाणित मालिक"
    override val idFront get() = "परिचयपत्रको अगाडि"
    override val idBack get() = "परिचयपत्रको पछाडि"
    override val selfieVideo get() = "सेल्फी भिडियो"
    /**
     * A complete sentence rather than a label, in the same style as the other full-sentence
     * messages such as installReady.
     */
    override val upToDate get() = "तपाईंसँग सबैभन्दा नयाँ संस्करण छ।"
    // create listing
    override val areaLabel get() = "क्षेत्र"
    /**
     * cityLabel, areaLabel and addressLabel are bare field names with no "(ऐच्छिक)" marker, unlike
     * descriptionOptional and requirementsOptional.
     */
    override val cityLabel get() = "शहर"
    override val addressLabel get() = "ठेगाना"
    // chats
    override val attachFiles get() = "फाइल जोड्नुहोस्"
    /**
     * The last override in the object; like the others it returns a fixed literal through its
     * getter.
     */
    override val moreOptions get() = "थप विकल्पहरू"
}

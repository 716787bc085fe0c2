/*
 * Property kinds for listings, each with an English label, a Nepali label and a CategoryGroup.
 * Entries are declared group by group, so in ordinal order each group's types stay contiguous, and
 * filtering by group keeps that order.
 */
package online.selvira.app.model

/**
 * Renaming or reordering entries changes their name and ordinal, so any stored value based on
 * either would stop matching.
 */
enum class PropertyType(val label: String, val labelNe: String, val group: CategoryGroup) {
    // ── Residential ─────────────────────────────────────────────────
    Room("Room", "कोठा", CategoryGroup.Residential),
    SharedRoom("Shared room", "साझा कोठा", CategoryGroup.Residential),
    Flat("Flat", "फ्ल्याट", CategoryGroup.Residential),
    Apartment("Apartment", "अपार्टमेन्ट", CategoryGroup.Residential),
    House("House", "घर", CategoryGroup.Residential),
    Bungalow("Bungalow", "बङ्गला", CategoryGroup.Residential),
    Villa("Villa", "भिल्ला", CategoryGroup.Residential),
    Studio("Studio", "स्टुडियो", CategoryGroup.Residential),
    Penthouse("Penthouse", "पेन्टहाउस", CategoryGroup.Residential),
    Hostel("Hostel", "होस्टल", CategoryGroup.Residential),
    GuestHouse("Guest house", "गेस्ट हाउस", CategoryGroup.Residential),
    Homestay("Homestay", "होमस्टे", CategoryGroup.Residential),
    Farmhouse("Farmhouse", "फार्म हाउस", CategoryGroup.Residential),
    Cottage("Cottage", "कटेज", CategoryGroup.Residential),

    // ── Commercial ──────────────────────────────────────────────────
    Shop("Shop", "पसल", CategoryGroup.Commercial),
    /**
     * Shutter and Shop are separate entries in the same group, so both appear when Commercial
     * types are listed.
     */
    Shutter("Shutter", "सटर", CategoryGroup.Commercial),
    Showroom("Showroom", "शोरूम", CategoryGroup.Commercial),
    Office("Office", "अफिस", CategoryGroup.Commercial),
    CoworkingSpace("Co-working space", "कोवर्किङ स्पेस", CategoryGroup.Commercial),
    Restaurant("Restaurant", "रेस्टुरेन्ट", CategoryGroup.Commercial),
    /**
     * The English label holds an accented é, so text matching on labels must handle non-ASCII
     * characters.
     */
    Cafe("Café", "क्याफे", CategoryGroup.Commercial),
    Hotel("Hotel", "होटल", CategoryGroup.Commercial),
    Resort("Resort", "रिसोर्ट", CategoryGroup.Commercial),
    /**
     * This English label names two kinds while the Nepali label names one, so the two labels are
     * not word-for-word.
     */
    PartyVenue("Party palace / venue", "पार्टी प्यालेस", CategoryGroup.Commercial),
    Warehouse("Warehouse / godown", "गोदाम", CategoryGroup.Commercial),
    Factory("Factory", "कारखाना", CategoryGroup.Commercial),
    ColdStore("Cold store", "कोल्ड स्टोर", CategoryGroup.Commercial),
    PetrolPump("Petrol pump", "पेट्रोल पम्प", CategoryGroup.Commercial),
    School("School building", "स्कुल भवन", CategoryGroup.Commercial),
    Clinic("Clinic / hospital", "क्लिनिक / अस्पताल", CategoryGroup.Commercial),
    Gym("Gym", "जिम", CategoryGroup.Commercial),
    Salon("Salon / parlour", "सैलुन / पार्लर", CategoryGroup.Commercial),

    // ── Land & plots ────────────────────────────────────────────────
    Land("Land", "जग्गा", CategoryGroup.LandPlots),
    AgriculturalLand("Agricultural land", "खेती जग्गा", CategoryGroup.LandPlots),
    ResidentialPlot("Residential plot", "आवासीय घडेरी", CategoryGroup.LandPlots),
    /**
     * Plots are grouped by the kind of asset, so a commercial plot belongs to LandPlots, not
     * Commercial.
     */
    CommercialPlot("Commercial plot", "व्यावसायिक घडेरी", CategoryGroup.LandPlots),

    // ── Parking & misc spaces ───────────────────────────────────────
    Parking("Parking space", "पार्किङ", CategoryGroup.Spaces),
    Garage("Garage", "ग्यारेज", CategoryGroup.Spaces),
    Storage("Storage space", "भण्डारण", CategoryGroup.Spaces),
    Rooftop("Rooftop space", "छत", CategoryGroup.Spaces),
    EventSpace("Event space", "कार्यक्रम स्थल", CategoryGroup.Spaces),
    Stall("Stall", "स्टल", CategoryGroup.Spaces),
    /**
     * Other is the catch-all and sits in Spaces, so choosing it files a listing under that group.
     */
    Other("Other", "अन्य", CategoryGroup.Spaces)
}

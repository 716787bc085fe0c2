/*
 * Four display groups, each pairing an English label with a Devanagari labelNe text.
 */
package online.selvira.app.model

enum class CategoryGroup(val label: String, val labelNe: String) {
    Residential("Residential", "आवासीय"),
    Commercial("Commercial", "व्यावसायिक"),
    LandPlots("Land & plots", "जग्गा र घडेरी"),
    Spaces("Spaces & parking", "स्थान र पार्किङ"),
}

/*
 * Describes an app release: its version code and name, download address and changelog.
 */
package online.selvira.app.model

data class AppVersionInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val apkUrl: String = "",
    val changelog: String = ""
)

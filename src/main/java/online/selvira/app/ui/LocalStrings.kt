package online.selvira.app.ui

import androidx.compose.runtime.staticCompositionLocalOf

/** CompositionLocal for the current strings; defaults to English. */
val LocalStrings = staticCompositionLocalOf<Strings> { EnglishStrings }

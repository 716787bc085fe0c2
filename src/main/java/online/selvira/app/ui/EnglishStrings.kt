/*
 * Singleton subclass of Strings that overrides nothing and so inherits all of it.
 */
package online.selvira.app.ui

object EnglishStrings : Strings()

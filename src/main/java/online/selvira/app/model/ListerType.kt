/*
 * Distinguishes two kinds of lister, Owner and Business, with no attached data.
 */
package online.selvira.app.model

enum class ListerType { Owner, Business }

/*
 * Send state: nothing pending, in progress, or failed.
 */
package online.selvira.app.ui.screens

enum class SendStatus { NONE, SENDING, FAILED }

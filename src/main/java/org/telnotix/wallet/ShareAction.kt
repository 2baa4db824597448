/*
 * Two share actions, Follow and App; ShareState.last holds one or null.
 */
package org.telnotix.wallet

enum class ShareAction {
    Follow,
    App,
}

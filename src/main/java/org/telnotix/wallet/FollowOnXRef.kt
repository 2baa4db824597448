/*
 * Forwards each call to activity.followOnX and keeps the activity reference while it lives.
 */
package org.telnotix.wallet

class FollowOnXRef(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.followOnX()
    }
}

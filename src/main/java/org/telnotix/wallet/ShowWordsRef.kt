/*
 * No-argument function object that calls showWords on the given MainActivity.
 */
package org.telnotix.wallet

internal class ShowWordsRef(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showWords()
    }
}

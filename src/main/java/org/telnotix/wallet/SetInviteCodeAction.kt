/*
 * Reads an invite code from typed text, then either holds the invitation or stores a problem
 * message for the input box.
 */
package org.telnotix.wallet

internal suspend fun WalletViewModel.setInviteCodeAction(text: String) {
    val code = inviteIn(text)
    if (earn.invites.typed != text) return   // the box changed while the code was being read
    if (code == null) {
        earn = earn.copy(invites = earn.invites.copy(typedProblem =
            inviteCodeProblem(text, false)))
    } else {
        // A code that reads correctly can still be refused here; only a null problem lets it be
        // held.
        val problem = inviteNotForMe(code)
        if (problem == null) {
            holdInvitation(code)
        } else {
            earn = earn.copy(invites = earn.invites.copy(typedProblem =
                problem))
        }
    }
}

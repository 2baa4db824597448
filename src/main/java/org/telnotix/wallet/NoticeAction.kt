package org.telnotix.wallet

// What to do with the notice about earning.
sealed class NoticeAction {
    data object Nothing : NoticeAction()

    // Earning started again; `stoppedFor` is how long it had stopped, `reason` why.
    data class Started(val stoppedFor: Long?, val reason: NotEarning?) : NoticeAction()

    // Earning has stopped for `reason`.
    data class Tell(val reason: NotEarning) : NoticeAction()

    data object Clear : NoticeAction()
}

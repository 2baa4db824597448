package org.telnotix.wallet

/** Where the ask stands. */
enum class AskStage { Idle, Sending, Kept, NotConfirmed, Failed }

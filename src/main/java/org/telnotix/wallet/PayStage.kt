package org.telnotix.wallet

/** Where a payment stands. */
enum class PayStage {
    /**
     * The declared order sets each entry's ordinal and compareTo.
     */
    Approving,
    Sending,
    Confirming,
    Final,
    Failed,
    Unconfirmed,
}

package org.telnotix.wallet

/** Where the payment is and where it's been. */
data class PaymentProgress(
    val units: Long,
    val to: String,
    val stage: PayStage,
    val withLock: Boolean = false,
    val failedAt: PayStage? = null,
    val reason: String? = null,
    val stageMs: Long = 0,
    val balanceAfter: Long? = null,
    val startMs: Long = stageMs,
    val reached: Map<PayStage, Long> = emptyMap(),
    /** The block a confirmed send landed in. */
    val block: Long? = null,
) {
    /**
     * Only these three stages count as in progress; Failed and every other stage are not active.
     */
    val active get() = stage == PayStage.Approving || stage == PayStage.Sending ||
        stage == PayStage.Confirming

    /** Move to `next`, keeping where the others were reached. */
    fun at(next: PayStage, nowMs: Long) = copy(
        stage = next,
        stageMs = nowMs,
        reached = reached + (next to nowMs),
    )

    /** How long after we began the wallet reached `stage`, if it did. */
    fun timeOf(stage: PayStage): String? {
        // Null for a stage never entered through at(), including the starting stage unless it was
        // put in reached.
        val at = reached[stage] ?: return null
        // Measured from startMs: reached at 4500 with start 1000 gives 3500.
        return stepTime(at - startMs)
    }

    /**
     * Failed is not added to reached, so timeOf(Failed) stays null; failedAt keeps the stage it
     * broke in.
     */
    fun failed(at: PayStage, why: String, nowMs: Long) = copy(
        stage = PayStage.Failed,
        failedAt = at,
        reason = why,
        stageMs = nowMs,
    )
}

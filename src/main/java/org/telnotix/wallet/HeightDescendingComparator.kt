/*
 * Sorts payment rows so larger heights come before smaller ones.
 */
package org.telnotix.wallet

/** Newest first, by height. */
class HeightDescendingComparator : Comparator<PaymentRow> {
    /**
     * The swapped arguments reverse the order: a at 5 and b at 9 compare 9 with 5, which is
     * positive, so b sorts first.
     */
    override fun compare(a: PaymentRow, b: PaymentRow): Int =
        compareValues(b.height, a.height)
}

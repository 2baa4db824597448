package org.telnotix.wallet

import java.util.Comparator

/** Payment list: highest height first. */
class PaymentRowHeightDescending : Comparator<PaymentRow> {
    /**
     * Operands are swapped so higher heights sort first; equal heights compare as zero.
     */
    override fun compare(a: PaymentRow, b: PaymentRow): Int = b.height.compareTo(a.height)
}

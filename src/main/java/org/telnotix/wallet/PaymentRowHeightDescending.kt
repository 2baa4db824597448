package org.telnotix.wallet

import java.util.Comparator

/** Lista payment: altezza piu' alta in testa. */
class PaymentRowHeightDescending : Comparator<PaymentRow> {
    /**
     * Operands are swapped so higher heights sort first; equal heights compare as zero.
     */
    override fun compare(a: PaymentRow, b: PaymentRow): Int = b.height.compareTo(a.height)
}

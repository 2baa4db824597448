package org.telnotix.wallet

/** The payment box folds shut after this long. */
const val PAYMENT_BOX_FOLD_MS = 4000L

/** What it says when this phone cannot open the wallet file. */
const val UNOPENED = "This phone cannot open its wallet file (from another phone, or damaged). Type your 24 words to open it here."

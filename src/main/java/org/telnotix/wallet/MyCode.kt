package org.telnotix.wallet

/** A code with its shown form, validity and sharing details. */
data class MyCode(val code: String, val shown: String, val mark: String, val madeMs: Long,
                   val validUntilMs: Long, val cancelled: Boolean,
                   val registered: Boolean, val link: String, val message: String)

/*
 * Bundles the load and Volunteer pick callbacks, both defaulting to no-ops.
 */
package org.telnotix.wallet

class PickActions(
    val load: () -> Unit = {},
    val pick: (Volunteer) -> Unit = {}
)

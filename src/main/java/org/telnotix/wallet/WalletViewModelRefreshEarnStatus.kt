/*
 * Fetches the earn node's status as JSON, or null, through Earn using the model's app.
 */
package org.telnotix.wallet

import org.json.JSONObject

internal class WalletViewModelRefreshEarnStatus(private val model: WalletViewModel) {
    suspend operator fun invoke(): JSONObject? = Earn.nodeStatus(model.app)

}

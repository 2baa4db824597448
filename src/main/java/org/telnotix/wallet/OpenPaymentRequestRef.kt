/*
 * Function object that forwards each request string to the view model's openPaymentRequest.
 */
package org.telnotix.wallet

internal class OpenPaymentRequestRef(private val viewModel: WalletViewModel) : ((String) -> Unit) {
  override operator fun invoke(request: String) = viewModel.openPaymentRequest(request)
}

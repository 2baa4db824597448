package org.telnotix.wallet

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** The connection came back: refresh the Earn board at once. */
internal fun WalletViewModel.backOnlineEarn() {
    // Launched so the caller does not wait; cancelled with the view model.
    viewModelScope.launch { refreshEarn() }
}

package org.telnotix.wallet

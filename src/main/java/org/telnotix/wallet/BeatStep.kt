package org.telnotix.wallet

// One labelled step of a beat, at atMs.
data class BeatStep(val label: String, val atMs: Long, val on: Boolean, val now: Boolean)

package org.telnotix.wallet

// What the service should do next, given what it knows.
sealed class JoinStep {
    // The private connection is being built; how far along it is.
    data class Connecting(val percent: Int) : JoinStep()
    // Ask the wallet where this device stands.
    object Ask : JoinStep()
    // Re-check after this many milliseconds.
    data class Wait(val ms: Long) : JoinStep()
    // Join the network on this device.
    object SendJoin : JoinStep()
    // Send the access request to the founder.
    object SendNote : JoinStep()
    // Mark the request as kept and stop.
    object Finish : JoinStep()
    // Mark the request as failed, say so, and stop.
    object GiveUp : JoinStep()
    // Nothing left to do.
    object Stop : JoinStep()
}

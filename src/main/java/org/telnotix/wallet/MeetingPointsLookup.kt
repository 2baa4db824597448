package org.telnotix.wallet

import android.app.Application

import kotlinx.coroutines.CoroutineScope

// Learns the network's meeting points; an error is returned inside the Result.
internal class MeetingPointsLookup(private val app: Application) {
    suspend operator fun invoke(scope: CoroutineScope): Result<List<String>?> {
        // Failures are returned, not thrown; callers must inspect the Result.
        return runCatching { Network.learnMeetingPoints(app) }
    }
}

package org.telnotix.wallet

import android.app.Application

import kotlinx.coroutines.CoroutineScope

// Узнаём точки встречи сети; ошибка возвращается внутри Result.
internal class MeetingPointsLookup(private val app: Application) {
    suspend operator fun invoke(scope: CoroutineScope): Result<List<String>?> {
        // Failures are returned, not thrown; callers must inspect the Result.
        return runCatching { Network.learnMeetingPoints(app) }
    }
}

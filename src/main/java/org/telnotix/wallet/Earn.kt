package org.telnotix.wallet

import android.content.Context
import android.content.Intent
import org.json.JSONObject
import org.telnotix.RelayOrder
import java.io.File
import java.time.LocalDate

/** The seat's settings and records, kept in the "earn" preferences. */
object Earn {
    private fun prefs(c: Context) = c.getSharedPreferences("earn", Context.MODE_PRIVATE)

    /** Where the seat's node keeps its files. */
    fun seatDir(c: Context): File = File(c.filesDir, "seat")

    /** The known relays that are not our own. */
    fun relays(c: Context): List<String> = Network.relays(c).filterNot(RelayOrder::isOwn)

    fun settings(c: Context) = prefs(c).let {
        EarnSettings(
            on = it.getBoolean("", false),
            mobileData = it.getBoolean("mobile", false),
            dataCapMb = it.getInt("cap_mb", 0),
            battery = it.getBoolean("battery", false),
            alertsOn = it.getBoolean("alerts", false),
        )
    }

    fun save(c: Context, s: EarnSettings) = prefs(c).edit()
        .putBoolean("", s.on)
        .putBoolean("mobile", s.mobileData)
        .putInt("cap_mb", s.dataCapMb)
        .putBoolean("battery", s.battery)
        .putBoolean("alerts", s.alertsOn)
        .apply()

    /** Addresses we have worked with, kept by address. */
    fun wasPartner(c: Context, address: String): Boolean =
        address.isNotEmpty() && prefs(c).getStringSet("partners", null).orEmpty().contains(address)

    fun forgetPartner(c: Context, address: String) {
        if (!wasPartner(c, address)) return
        val partners = prefs(c).getStringSet("partners", null).orEmpty() - address
        prefs(c).edit().putStringSet("partners", partners).apply()
    }

    fun savePartner(c: Context, address: String) {
        if (address.isEmpty() || wasPartner(c, address)) return
        val partners = prefs(c).getStringSet("partners", null).orEmpty() + address
        prefs(c).edit().putStringSet("partners", partners).apply()
    }

    /**
     * The strength and earnings last saved for this address, stored as
     * "weight,ageWeight,earned". Null when nothing was saved or it cannot be read.
     */
    fun lastSeat(c: Context, address: String): Pair<SeatStrength, Long>? {
        val nums = prefs(c).getString("seat-$address", null)?.split(",") ?: return null
        if (nums.size != 3) return null

        val v = nums.map { it.toLongOrNull() ?: return null }
        return SeatStrength(v[0].toInt(), v[1].toInt()) to v[2]
    }

    fun saveSeat(c: Context, address: String, s: SeatStrength, earned: Long) {
        if (address.isNotEmpty())
            prefs(c).edit().putString("seat-$address", "${s.weight},${s.ageWeight},$earned").apply()
    }

    fun lastStage(c: Context, address: String): SeatStage? =
        prefs(c).getString("stage-$address", null)?.let(::stageOf)

    /** Only saved when something has changed. */
    fun saveStage(c: Context, address: String, stage: SeatStage) {
        val s = stageText(stage) ?: return
        if (address.isNotEmpty() && prefs(c).getString("stage-$address", null) != s)
            prefs(c).edit().putString("stage-$address", s).apply()
    }

    /** A stage as saved: "not_asked", "waiting:vouches:needed", "seated:seat" or
     *  "elsewhere:seat". Unknown is not saved. */
    private fun stageText(stage: SeatStage): String? = when (stage) {
        SeatStage.Unknown -> null
        SeatStage.NotAsked -> "not_asked"
        is SeatStage.Waiting -> "waiting:${stage.vouches}:${stage.needed}"
        is SeatStage.Seated -> "seated:${stage.seat}"
        is SeatStage.SeatedElsewhere -> "elsewhere:${stage.seat}"
    }

    /** The saved stage read back; null when it cannot be read. */
    private fun stageOf(s: String): SeatStage? {
        val p = s.split(':')
        return runCatching {
            when {
                p[0] == "not_asked" && p.size == 1 -> SeatStage.NotAsked
                p[0] == "waiting" && p.size == 3 -> SeatStage.Waiting(p[1].toInt(), p[2].toInt())
                p[0] == "seated" && p.size == 2 -> SeatStage.Seated(p[1].toLong())
                p[0] == "elsewhere" && p.size == 2 -> SeatStage.SeatedElsewhere(p[1].toLong())
                else -> null
            }
        }.getOrNull()
    }

    /** Bytes used on mobile data today; the count starts over each day. */
    fun mobileBytesToday(c: Context): Long {
        val p = prefs(c)
        return if (p.getString("day", "") == LocalDate.now().toString()) p.getLong("mobile_bytes", 0) else 0
    }

    fun addMobileBytes(c: Context, n: Long) {
        val today = LocalDate.now().toString()
        val p = prefs(c)
        val carried = if (p.getString("day", "") == today) p.getLong("mobile_bytes", 0) else 0
        p.edit().putString("day", today).putLong("mobile_bytes", carried + n).apply()
    }

    /** Records a run; boxes are stored as "start:bytes:seconds", separated by ';'. */
    fun addRun(c: Context, bytes: Long, seconds: Long, now: Long = System.currentTimeMillis()) {
        val boxes = addRunBox(runBoxes(c), bytes, seconds, now)
        prefs(c).edit().putString("run_boxes", boxes.joinToString(";") { "${it.start}:${it.bytes}:${it.seconds}" }).apply()
    }

    /** The stored runs; boxes that cannot be read are skipped. */
    private fun runBoxes(c: Context): List<RunBox> =
        (prefs(c).getString("run_boxes", "") ?: "").split(';').mapNotNull {
            val p = it.split(':')
            if (p.size != 3) null
            else runCatching { RunBox(p[0].toLong(), p[1].toLong(), p[2].toLong()) }.getOrNull()
        }

    /** The recent pace worked out from the stored runs. */
    fun mbPerHour(c: Context, now: Long = System.currentTimeMillis()): Long? = mbPerHourLately(runBoxes(c), now)

    fun saveLine(c: Context, line: String) = prefs(c).edit().putString("line", line).apply()

    fun saveMakerDone(c: Context) = prefs(c).edit().putBoolean("maker_done", true).apply()
    fun makerDone(c: Context): Boolean = prefs(c).getBoolean("maker_done", false)

    fun pauseAlertAt(c: Context): Long = prefs(c).getLong("pause_alert_at", 0)
    fun savePauseAlertAt(c: Context, at: Long) = prefs(c).edit().putLong("pause_alert_at", at).apply()

    fun saveMeetingPoint(c: Context, on: Boolean) = prefs(c).edit().putBoolean("meeting_point", on).apply()

    /** When the seat was started; null when nothing was saved. */
    fun startedAt(c: Context): Long? = prefs(c).getLong("started_at", 0L).takeIf { it > 0 }
    fun saveStarted(c: Context, at: Long?) = prefs(c).edit().apply {
        if (at == null) remove("started_at") else putLong("started_at", at)
    }.apply()

    fun meetingPoint(c: Context): Boolean = prefs(c).getBoolean("meeting_point", false)
    fun line(c: Context): String = prefs(c).getString("line", "Off") ?: "Off"

    /** The node's status file, or null when it is missing or cannot be read. */
    fun nodeStatus(c: Context): JSONObject? = try {
        JSONObject(File(seatDir(c), "status.json").readText())
    } catch (e: Exception) {
        null
    }

    /** Called once when the view model starts; there is nothing for it to do. */
    fun settle(dir: File, test: Boolean) {}

    /** Starts the seat service: `true` when started, `false` when the system refused.
     *  A refusal while the seat is switched on is passed to [KeepAlive]. */
    fun start(c: Context): Boolean {
        return try {
            c.startForegroundService(Intent(c, EarnService::class.java))
            true
        } catch (e: IllegalStateException) {   // "Not allowed to start service"
            if (settings(c).on) KeepAlive.refused(c)
            false
        } catch (e: SecurityException) {
            if (settings(c).on) KeepAlive.refused(c)
            false
        }
    }
}

package org.telnotix.wallet

import android.content.Context
import androidx.compose.runtime.Composable
import java.io.File

/**
 * Developer administration. The whole feature is behind the ENABLED switch.
 */
object Admin {
    const val ENABLED: Boolean = false
    const val SECURE: Boolean = false

    fun torDir(c: Context): File = File(c.filesDir, "tor")
    fun earningOn(c: Context): Boolean = Earn.settings(c).on
    /**
     * A one-element list: status.json inside the seat directory.
     */
    fun seatStatusFiles(c: Context): List<File> = listOf(File(Earn.seatDir(c), "status.json"))
    fun startedAt(c: Context): Long? = Earn.startedAt(c)
    /**
     * Always null in this build, so callers must handle the absent pair.
     */
    fun localNetwork(c: Context): Pair<File, String>? = null
    fun publishedApp(c: Context): Pair<File, String>? = null

    /** The admin screen; renders nothing in this build. */
    @Composable
    fun Content(showing: Boolean, onBack: () -> Unit) {}
}

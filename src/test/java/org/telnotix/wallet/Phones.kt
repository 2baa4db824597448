package org.telnotix.wallet

import android.app.Service
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the tests share: the founders of the stand-in network, and the phone the app runs on. */
typealias Phone = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The founders of the stand-in network, a line each in stubs/plata_node/founders.txt: the address, then its 24 words. */
private val founders = File("stubs/plata_node/founders.txt").readLines().map { it.split(" ") }

fun founderAddress(i: Int) = founders[i][0]

fun founderWords(i: Int) = founders[i].drop(1).joinToString(" ")

/** Waits for [done], letting the phone's main thread run meanwhile what other threads posted to it. */
fun Phone.until(ms: Long = 60_000, done: () -> Boolean) = waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); done() }

/** Waits for [done] while the phone's clock moves on, 50 ms at each look, as the phone's would. */
fun Phone.untilClock(ms: Long = 30_000, done: () -> Boolean) =
    waitUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

/** Waits for [done] while the phone's clock goes on with real time (the app's loops tick). */
fun Phone.untilRealTime(ms: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); waitForIdle()
    }
}

/** Founder [i]'s words, typed on Restore. */
fun Phone.restoreFounder(i: Int) = runOnUiThread {
    activity.vm.restore = activity.vm.restore.copy(words = founderWords(i)); activity.vm.submitRestore()
}

/** Runs the service of [cls] that the app started, as the system would; a test destroys it at its end, as the phone's
 *  process would end, so that its threads do not act for the old phone during the next test. */
fun Phone.runService(cls: Class<out Service>) = generateSequence { shadowOf(activity.application).nextStartedService }
    .first { it.component?.className == cls.name }.let { Robolectric.buildService(cls, it).create().startCommand(0, 1) }

fun Phone.earnTab() = onNode(hasText("Earn") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

/** Waits for [s] on screen while the app's refresh loop runs (it refreshes Earn while Earn is open). */
fun Phone.see(s: String) = until { activity.vm.refreshSoon(); onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }

/** The node showing [s], scrolled into view. */
fun Phone.text(s: String) = onNodeWithText(s).performScrollTo()

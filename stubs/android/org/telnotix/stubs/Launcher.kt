// The launcher: a stand-in for the phone around the app, not part of the app. It runs the app's
// MainActivity under Robolectric and does what the phone does for it and no more: it shows the
// screen (a Swing window, or PNG frames when headless), passes on taps, drags and typed text, keeps
// the phone's files in one folder, and answers the scanner (the camera), the screen lock and the
// system prompts (permissions, turning Bluetooth on).
package org.telnotix.stubs

import android.app.Activity
import android.app.Service
import android.app.KeyguardManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager.LayoutParams
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import com.sun.jna.Library
import com.sun.jna.Native
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.event.KeyAdapter
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import javax.imageio.ImageIO
import javax.swing.ImageIcon
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import java.awt.event.KeyEvent as Key

/**
 * One launcher process is one phone:
 *
 *     mvn -B -q test-compile exec:exec@phone -Dplata.phone=target/phone-1      (a window when DISPLAY is set)
 *     mvn -B -q test-compile exec:exec@phone -Dplata.headless=true -Dplata.script="tap 200 400; wait 500; shot a"
 *
 * Settings: `plata.phone` (its folder: the app's data in `data/`, the keystore in `keystore.txt`,
 * headless frames in `frames/`), `plata.frames` (another frames folder), `plata.lock` (false: the
 * phone has no screen lock), `plata.headless`, `plata.script` (a file, followed as it grows until
 * `quit`, or steps separated by ';'). Steps: `tap X Y`, `drag X1 Y1 X2 Y2`, `type TEXT`,
 * `key ENTER|DEL|TAB|BACK|…`, `wait MS`, `shot NAME`, `scan TEXT` (empty: cancelled), `clip TEXT` (another app copies it), `approve`,
 * `cancel`, `internet off|on` (airplane mode), `quit`; X and Y are pixels of the frames.
 */
fun main() {
    // exec:exec@phone passes every plata.* setting on; an empty one is not set
    System.getProperties().stringPropertyNames().filter { it.startsWith("plata.") && System.getProperty(it).isEmpty() }.forEach(System::clearProperty)
    // Robolectric sets java.awt.headless=true in its sandbox and AWT reads it once: settle it first.
    val headless = System.getenv("DISPLAY").isNullOrEmpty() || System.getProperty("plata.headless") == "true"
    System.setProperty("java.awt.headless", headless.toString())
    if (!GraphicsEnvironment.isHeadless()) Toolkit.getDefaultToolkit()
    val phone = File(System.getProperty("plata.phone", "target/phone-1")).absoluteFile.apply { mkdirs() }
    System.setProperty("plata.phone", phone.path)
    System.setProperty("plata.keystore", File(phone, "keystore.txt").path)
    val result = JUnitCore.runClasses(PhoneSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class PhoneSession {
    private val phone = File(System.getProperty("plata.phone"))
    private val frames = File(System.getProperty("plata.frames") ?: File(phone, "frames").path)
    private val todo = ConcurrentLinkedQueue<() -> Unit>()   // for the phone's main thread, from Swing
    private val looper = shadowOf(Looper.getMainLooper())
    private lateinit var controller: ActivityController<out Activity>
    private val activity get() = controller.get()
    private var window: JFrame? = null

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The app's data lives in the phone's folder: Robolectric's temp data dir becomes a link to it.
        val data = File(app.applicationInfo.dataDir).apply { deleteRecursively() }.toPath()
        Files.createSymbolicLink(data, File(phone, "data").apply { mkdirs() }.toPath())
        val lock = System.getProperty("plata.lock", "true").toBoolean()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).apply { setIsDeviceSecure(lock); setIsKeyguardSecure(lock) }
        // Frames come with the clock, every 16 ms, as on a phone (left alone, each frame moves the
        // clock on by itself, and an endless animation never lets the looper go idle).
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val main = Class.forName("org.telnotix.wallet.MainActivity").asSubclass(Activity::class.java)
        open(main)
        println("phone: ${phone.path} (screen lock: $lock)")
        if (!GraphicsEnvironment.isHeadless()) SwingUtilities.invokeAndWait { openWindow(frame()) }
        waitUntil = System.currentTimeMillis() + 1000   // the app's first frames, before the script's first step
        var last = System.nanoTime()
        var written = 0L
        while (window?.isDisplayable != false && !quit) {
            while (true) (todo.poll() ?: break)()
            step()
            answer()
            runServices()
            if (activity.isFinishing) {   // like tapping the app's icon again
                println("phone: the app closed; opening it again")
                controller.pause().stop().destroy()
                open(main)
            }
            val now = System.nanoTime()   // the phone's clock follows the real one
            looper.idleFor(Duration.ofNanos((now - last).coerceIn(0, 100_000_000)))
            last = now
            window?.let { w -> val img = frame(); SwingUtilities.invokeLater { (w.contentPane.getComponent(0) as JLabel).icon = ImageIcon(img) } }
            if (window == null && System.currentTimeMillis() - written > 500) { shot("screen"); written = System.currentTimeMillis() }
            Thread.sleep(25)
        }
        if (window == null) shot("screen")
        controller.pause().stop()
        SwingUtilities.invokeAndWait { window?.dispose() }
    }

    private val services = HashMap<String, ServiceController<out Service>>()

    /** The phone runs the services the app starts and stops them when asked, as the system does. */
    private fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create() }
                .withIntent(intent).startCommand(0, 1)
        }
        while (true) services.remove(app.nextStoppedService?.component?.className ?: break)?.destroy()
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    private fun open(main: Class<out Activity>) {
        controller = Robolectric.buildActivity(main).setup()
        looper.idleFor(Duration.ofMillis(100))   // its first frames
    }

    // --- the screen: every window of the app (activity, dialogs, popups), placed as the phone would

    private fun windows(): List<Pair<View, Rect>> {
        val root = activity.window.decorView
        val screen = Rect(0, 0, root.width, root.height)
        return WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.map { v ->
            val lp = v.layoutParams as LayoutParams
            val r = if (v === root) screen else Rect()
            if (v !== root) Gravity.apply(lp.gravity.takeIf { it != 0 } ?: (Gravity.TOP or Gravity.START), v.width, v.height, screen, lp.x, lp.y, r)
            v to r
        }
    }

    private fun flags(v: View) = (v.layoutParams as LayoutParams).flags

    private var toast: Pair<String, Long>? = null   // the last toast and when it came
    private var toasts = 0

    private fun frame(): BufferedImage {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        for ((v, r) in windows()) {
            val lp = v.layoutParams as LayoutParams
            if (lp.flags and LayoutParams.FLAG_DIM_BEHIND != 0) c.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            c.save(); c.translate(r.left.toFloat(), r.top.toFloat()); v.draw(c); c.restore()
        }
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val img = BufferedImage(bmp.width, bmp.height, BufferedImage.TYPE_INT_ARGB)
        img.setRGB(0, 0, bmp.width, bmp.height, px, 0, bmp.width)
        if (ShadowToast.shownToastCount() != toasts) {   // a toast is drawn by the phone, not by the app
            toasts = ShadowToast.shownToastCount()
            toast = ShadowToast.getTextOfLatestToast().also { println("phone: toast: $it") } to System.currentTimeMillis()
        }
        toast?.takeIf { System.currentTimeMillis() - it.second < 3500 }?.let { (text, _) ->
            val g = img.createGraphics()
            val x = (img.width - g.fontMetrics.stringWidth(text)) / 2
            g.color = java.awt.Color(50, 50, 50, 230); g.fillRoundRect(x - 10, img.height - 80, img.width - 2 * x + 20, 30, 15, 15)
            g.color = java.awt.Color.WHITE; g.drawString(text, x, img.height - 60)
        }
        return img
    }

    private fun shot(name: String) {
        val tmp = File(frames.apply { mkdirs() }, ".$name.png")
        ImageIO.write(frame(), "png", tmp)
        tmp.renameTo(File(frames, "$name.png"))
    }

    // --- touch and keys

    private var target: Pair<View, Rect>? = null
    private var downAt = 0L

    /** A touch goes to the top window under it, or to the top touch-modal one (a dialog takes them all). */
    private fun touch(action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) {
            downAt = t
            target = windows().lastOrNull { (v, r) ->
                flags(v) and LayoutParams.FLAG_NOT_TOUCHABLE == 0 &&
                    (r.contains(x.toInt(), y.toInt()) || flags(v) and LayoutParams.FLAG_NOT_TOUCH_MODAL == 0)
            }
        }
        val (v, r) = target ?: return
        val e = MotionEvent.obtain(downAt, t, action, x - r.left, y - r.top, 0)
        v.dispatchTouchEvent(e)
        e.recycle()
        looper.idle()
    }

    private fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        looper.idleFor(Duration.ofMillis(50))
        touch(MotionEvent.ACTION_UP, x, y)
    }

    private fun drag(x1: Float, y1: Float, x2: Float, y2: Float) {
        touch(MotionEvent.ACTION_DOWN, x1, y1)
        for (i in 1..10) { looper.idleFor(Duration.ofMillis(20)); touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10) }
        looper.idleFor(Duration.ofMillis(200))   // a slow finish: no fling
        touch(MotionEvent.ACTION_MOVE, x2, y2)
        touch(MotionEvent.ACTION_UP, x2, y2)
    }

    /** Key events go to the focused view of the top window that takes focus. */
    private fun key(e: KeyEvent) {
        windows().last { (v, _) -> flags(v) and LayoutParams.FLAG_NOT_FOCUSABLE == 0 }.first.dispatchKeyEvent(e)
        looper.idle()
    }

    private fun press(code: Int) {
        if (code == KeyEvent.KEYCODE_BACK && away.isNotEmpty()) return back()
        val t = SystemClock.uptimeMillis()
        key(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
        key(KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0))
    }

    /** Each character as the keys that make it; one that no key has goes in as the keyboard app would send it. */
    private fun type(text: String) {
        val keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
        for (ch in text) {
            val events = keys.getEvents(charArrayOf(ch))
            if (events != null && events.any { it.unicodeChar == ch.code }) events.forEach(::key)
            else activity.window.decorView.findFocus()?.onCreateInputConnection(EditorInfo())?.commitText(ch.toString(), 1)
        }
    }

    // --- the window

    private val awtKeys = mapOf(   // Escape is the phone's Back
        Key.VK_BACK_SPACE to KeyEvent.KEYCODE_DEL, Key.VK_DELETE to KeyEvent.KEYCODE_FORWARD_DEL, Key.VK_ENTER to KeyEvent.KEYCODE_ENTER,
        Key.VK_TAB to KeyEvent.KEYCODE_TAB, Key.VK_ESCAPE to KeyEvent.KEYCODE_BACK, Key.VK_LEFT to KeyEvent.KEYCODE_DPAD_LEFT,
        Key.VK_RIGHT to KeyEvent.KEYCODE_DPAD_RIGHT, Key.VK_UP to KeyEvent.KEYCODE_DPAD_UP, Key.VK_DOWN to KeyEvent.KEYCODE_DPAD_DOWN,
        Key.VK_HOME to KeyEvent.KEYCODE_MOVE_HOME, Key.VK_END to KeyEvent.KEYCODE_MOVE_END,
    )

    private fun openWindow(first: BufferedImage) {
        val label = JLabel(ImageIcon(first))
        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) { todo.add { touch(MotionEvent.ACTION_DOWN, e.x.toFloat(), e.y.toFloat()) } }
            override fun mouseDragged(e: MouseEvent) { todo.add { touch(MotionEvent.ACTION_MOVE, e.x.toFloat(), e.y.toFloat()) } }
            override fun mouseReleased(e: MouseEvent) { todo.add { touch(MotionEvent.ACTION_UP, e.x.toFloat(), e.y.toFloat()) } }
        }
        label.addMouseListener(mouse); label.addMouseMotionListener(mouse)
        window = JFrame("Plata phone: ${phone.name}").apply {
            addKeyListener(object : KeyAdapter() {
                override fun keyTyped(e: Key) {
                    if (e.keyChar >= ' ' && e.keyChar != '\u007f' && !e.isControlDown) todo.add { type(e.keyChar.toString()) }
                }
                override fun keyPressed(e: Key) { awtKeys[e.keyCode]?.let { code -> todo.add { press(code) } } }
            })
            focusTraversalKeysEnabled = false
            contentPane.add(label)
            pack()
            isResizable = false
            defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            isVisible = true
        }
    }

    // --- the phone's answers: the scanner (camera), the screen lock, the system prompts

    private val waiting = mutableListOf<Intent>()
    private val scans = ArrayDeque<String>()    // the script's answers, for the next scan
    private val approvals = ArrayDeque<Boolean>()
    private var asked: Any? = null   // the permission request answered last
    private val away = mutableListOf<ShadowActivity.IntentForResult>()   // other apps' screens over the app, until Back

    private fun isScan(i: Intent) = i.action?.endsWith(".SCAN") == true
    private fun isLock(i: Intent) = i.action?.startsWith("android.app.action.CONFIRM_DEVICE_CREDENTIAL") == true

    private fun answer() {
        val shadow = shadowOf(activity)
        while (true) {
            val r = shadow.nextStartedActivityForResult ?: break
            val i = r.intent
            when {
                isScan(i) || isLock(i) -> { waiting += i; window?.let { ask(it, i) } }
                i.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> {}   // answered below
                i.action == BluetoothAdapter.ACTION_REQUEST_ENABLE -> {   // "turn Bluetooth on?": yes
                    @Suppress("DEPRECATION") activity.getSystemService(BluetoothManager::class.java)?.adapter?.enable()
                    shadow.receiveResult(i, Activity.RESULT_OK, null)
                }
                i.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES ->   // "allow from this source": the user allows
                    shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
                else -> {   // another app's screen (a chooser, a link, settings) covers the app until Back
                    println("phone: the app opened $i (nothing here answers it; Back returns to the app)")
                    if (away.isEmpty()) controller.pause()
                    away += r
                }
            }
        }
        for (i in waiting.toList()) {
            if (isScan(i)) scans.removeFirstOrNull()?.let { reply(i, it.ifEmpty { null }) }
            else approvals.removeFirstOrNull()?.let { reply(i, if (it) "" else null) }
        }
        val p = shadow.lastRequestedPermission
        if (p != null && p !== asked) {   // the permission prompt: the user allows
            asked = p
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*p.requestedPermissions)
            activity.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, IntArray(p.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            println("phone: allowed ${p.requestedPermissions.joinToString()}")
        }
    }

    /** Answers a scan with its text, the screen lock with approval (text "") or either with null: cancelled. */
    /** Back from the other apps' screens: the app is in front again, and a screen it asked a result of gives none. */
    private fun back() {
        controller.resume()
        away.forEach { if (it.requestCode >= 0) shadowOf(activity).receiveResult(it.intent, Activity.RESULT_CANCELED, null) }
        away.clear()
        activity.onWindowFocusChanged(true)
        println("phone: back in the app")
    }

    private fun reply(i: Intent, text: String?) {
        if (!waiting.remove(i)) return
        println("phone: ${if (isScan(i)) "scanned: ${text ?: "cancelled"}" else "screen lock: ${if (text != null) "approved" else "cancelled"}"}")
        shadowOf(activity).receiveResult(i, if (text != null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            text?.takeIf { isScan(i) }?.let { Intent().putExtra("SCAN_RESULT", it) })
    }

    private fun ask(w: JFrame, i: Intent) = SwingUtilities.invokeLater {
        val text = if (isScan(i)) JOptionPane.showInputDialog(w, "The text the camera reads (a QR code's content):", "Scan", JOptionPane.QUESTION_MESSAGE)
        else listOfNotNull(i.getCharSequenceExtra(KeyguardManager.EXTRA_TITLE), i.getCharSequenceExtra(KeyguardManager.EXTRA_DESCRIPTION), "Unlock with the screen lock?")
            .joinToString("\n").let { JOptionPane.showConfirmDialog(w, it, "Screen lock", JOptionPane.OK_CANCEL_OPTION) }
            .let { if (it == JOptionPane.OK_OPTION) "" else null }
        todo.add { reply(i, text) }
    }

    /** Airplane mode off or on: the phone's default network comes or goes, and the app's network callbacks hear it;
     *  the core's stand-in reaches its network only with internet (it reads PLATA_NO_INTERNET). */
    private fun internet(on: Boolean) {
        val libc = Native.load("c", LibC::class.java)
        if (on) libc.unsetenv("PLATA_NO_INTERNET") else libc.setenv("PLATA_NO_INTERNET", "1", 1)
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val lost = cm.activeNetwork
        shadowOf(cm).setDefaultNetworkActive(on)
        shadowOf(cm).networkCallbacks.forEach { if (on) it.onAvailable(cm.activeNetwork!!) else if (lost != null) it.onLost(lost) }
    }

    interface LibC : Library { fun setenv(name: String, value: String, overwrite: Int): Int; fun unsetenv(name: String): Int }

    // --- the script

    private val script = System.getProperty("plata.script")
    private val scriptFile = script?.let(::File)?.takeIf { it.isFile }
    private val steps = ArrayDeque(if (scriptFile == null) script?.split(';')?.map { it.trim() }.orEmpty() else emptyList())
    private var linesRead = 0
    private var waitUntil = 0L
    private var quit = false

    private fun step() {
        if (System.currentTimeMillis() < waitUntil) return
        if (scriptFile != null && steps.isEmpty()) {
            val lines = scriptFile.readText().split('\n').dropLast(1)   // complete lines only
            steps.addAll(lines.drop(linesRead).map { it.trim() }); linesRead = lines.size
        }
        // inline steps end a headless run; a file is followed until "quit"
        val s = steps.removeFirstOrNull() ?: run { quit = quit || (script != null && scriptFile == null && window == null); return }
        if (s.isEmpty() || s.startsWith("#")) return
        val (cmd, arg) = s.substringBefore(' ') to s.substringAfter(' ', "")
        val n = arg.split(' ').mapNotNull { it.toFloatOrNull() }
        when (cmd) {
            "tap" -> tap(n[0], n[1])
            "drag" -> drag(n[0], n[1], n[2], n[3])
            "type" -> type(arg)
            "key" -> press(KeyEvent.keyCodeFromString("KEYCODE_$arg"))
            "wait" -> waitUntil = System.currentTimeMillis() + n[0].toLong()
            "shot" -> shot(arg)
            "scan" -> scans.add(arg)
            "clip" -> {   // another app copies the text, then the app comes to the front again
                activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("copied", arg))
                activity.onWindowFocusChanged(false); activity.onWindowFocusChanged(true)
            }
            "approve" -> approvals.add(true)
            "cancel" -> approvals.add(false)
            "internet" -> internet(arg == "on")
            "quit" -> quit = true
            else -> println("phone: unknown step: $s")
        }
        println("phone: did $s")
        if (cmd != "wait") waitUntil = maxOf(waitUntil, System.currentTimeMillis() + 100)   // the app answers within a few frames
    }
}

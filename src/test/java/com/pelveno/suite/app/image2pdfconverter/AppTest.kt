package com.pelveno.suite.app.image2pdfconverter

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import io.paperdb.Paper
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import javax.imageio.ImageIO

/**
 * Base of the app's tests: the Application as Robolectric starts it, a clock outside the
 * "seventh day" (so ads and the rate dialog follow their usual path), and helpers that write files
 * and run the main looper while background work finishes.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app: Application get() = RuntimeEnvironment.getApplication()
    val storage: File get() = Environment.getExternalStorageDirectory()
    private val timeZone = TimeZone.getDefault()

    @Before
    fun outsideSeventhDay() {
        // The JVM's File keeps whether a path is absolute in a transient field, which Paper's Kryo
        // drops (Android's File has no such field): store Files by their path, as Android does.
        Paper.addSerializer(File::class.java, object : Serializer<File>() {
            override fun write(kryo: Kryo, output: Output, file: File) = output.writeString(file.path)
            override fun read(kryo: Kryo, input: Input, type: Class<File>) = File(input.readString())
        })
        // Paper keeps its book across the tests of a sandbox: start each test with an empty one.
        Paper.book().destroy()
        // The seventh day runs from Friday 18h to Saturday 17h local time: pick a zone outside it.
        TimeZone.setDefault((-12..14).map { TimeZone.getTimeZone("GMT%+d".format(it)) }.first {
            val cal = Calendar.getInstance(it)
            val day = cal.get(Calendar.DAY_OF_WEEK)
            day != Calendar.FRIDAY && day != Calendar.SATURDAY
        })
    }

    @After
    fun restore() {
        // BaseActivity installs GlobalExceptionHandler for the whole JVM; its System.exit would end
        // the test run.
        Thread.setDefaultUncaughtExceptionHandler(null)
        TimeZone.setDefault(timeZone)
    }

    fun grantStorage() = shadowOf(app).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until the condition holds, while background threads do their work. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            idleFor(50)
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** A finger down on the view at (x, y), held for [held] ms, then lifted; the looper runs on. */
    fun touch(view: View, x: Float, y: Float, held: Long) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        idleFor(held)
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + held, MotionEvent.ACTION_UP, x, y, 0))
        idleFor(500)
    }

    /** The next activity started, permission requests passed over. */
    fun nextStarted(): Intent? {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return null
            if (intent.action != "android.content.pm.action.REQUEST_PERMISSIONS") return intent
        }
    }

    fun <A : Activity> start(type: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun image(file: File, format: String = "png", width: Int = 40, height: Int = 30): File {
        file.parentFile.mkdirs()
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, file)
        return file
    }

    fun pdf(file: File, pages: Int = 1): File {
        file.parentFile.mkdirs()
        org.apache.pdfbox.pdmodel.PDDocument().use { doc ->
            repeat(pages) { doc.addPage(org.apache.pdfbox.pdmodel.PDPage()) }
            doc.save(file)
        }
        return file
    }

    fun pageCount(file: File): Int = org.apache.pdfbox.pdmodel.PDDocument.load(file).use { it.numberOfPages }
}

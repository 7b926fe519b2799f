/*
 * Robolectric tests start AndroidLauncher as an activity and check its padded game frame, its
 * handling of the INTERNET permission, its external-storage check and the Log function it puts
 * into AppMain's opts. The ShadowAndroidGraphics shadow answers the GL ES 2.0 check as passed, so
 * the GL view can be built. start() grants INTERNET before the full lifecycle runs, while the
 * no-permission test only calls create(). logs() reads the "lettertrace" tag from ShadowLog, and
 * tests clear that log before the calls they check.
 */
package com.lanbenix.lettertrace

import android.Manifest
import android.content.pm.PackageManager
import android.opengl.GLSurfaceView
import android.os.Environment
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.badlogic.gdx.utils.GdxNativesLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AndroidLauncherTest.ShadowAndroidGraphics::class])
class AndroidLauncherTest {
    /** Robolectric has no EGL: the device's GL ES 2.0 check stands in as passed. */
    @Implements(AndroidGraphics::class)
    class ShadowAndroidGraphics {
        @Implementation
        protected fun checkGL20() = true
    }

    /**
     * This runs before each test, ahead of any launcher start.
     */
    @Before
    fun setUp() {
        // The libGDX tests load the desktop natives outside Robolectric's class loader.
        GdxNativesLoader.disableNativesLoading = true
    }

    private fun start(): AndroidLauncher {
        // A device grants INTERNET at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(AndroidLauncher::class.java).setup().get()
    }

    /**
     * Each entry is a (priority, message) pair, so tests can check the log level as well as the
     * text.
     */
    private fun logs() = ShadowLog.getLogsForTag("lettertrace").map { it.type to it.msg }

    @Test
    fun onCreateShowsTheGameInsideAPaddedFrame() {
        val activity = start()
        // The frame is the content view's first child and holds the GL view.
        val frame = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        // 20 dp in pixels, truncated: 20 at density 1.0 and 40 at density 2.0.
        val margin = (20 * activity.resources.displayMetrics.density).toInt()
        assertEquals(listOf(margin, margin, margin, margin),
            listOf(frame.paddingLeft, frame.paddingTop, frame.paddingRight, frame.paddingBottom))
        assertTrue(frame.getChildAt(0) is GLSurfaceView)
        assertTrue(activity.applicationListener is AppMain)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Passing null asks for the app's own top-level external files directory.
        assertTrue(activity.getExternalFilesDir(null)!!.isDirectory)
    }

    @Test
    fun withoutInternetItRequestsItAndShowsNothing() {
        // INTERNET is not granted here, so the launcher must ask for it and set no content view.
        val activity = Robolectric.buildActivity(AndroidLauncher::class.java).create().get()
        assertEquals(listOf(Manifest.permission.INTERNET),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(0, activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
        // The log must hold this exact ERROR message with the permission name appended.
        assertTrue(logs().contains(Log.ERROR to "You DO NOT have permission : ${Manifest.permission.INTERNET}"))
    }

    @Test
    fun permissionAnswerLogsGrantedOrDenied() {
        val activity = start()
        val asked = arrayOf(Manifest.permission.INTERNET)
        // Clearing the log drops the lines from start-up, so only the four answers below are
        // compared.
        ShadowLog.clear()
        activity.onRequestPermissionsResult(101, asked, intArrayOf(PackageManager.PERMISSION_GRANTED))
        activity.onRequestPermissionsResult(101, asked, intArrayOf(PackageManager.PERMISSION_DENIED))
        // An empty result array also logs "denied". The call with request code 7 logs nothing, so
        // four calls yield three lines.
        activity.onRequestPermissionsResult(101, asked, intArrayOf())
        activity.onRequestPermissionsResult(7, asked, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Only the text before " :" is compared, so whatever follows it is ignored.
        assertEquals(listOf("Permission granted", "Permission denied", "Permission denied"),
            logs().map { it.second.substringBefore(" :") })
    }

    @Test
    fun externalStorageIsWritableOnlyWhenMountedReadWrite() {
        val activity = start()
        // The result follows the shadowed state: mounted means writable, and read-only means not
        // writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        assertTrue(activity.isExternalStorageWritable())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY)
        assertFalse(activity.isExternalStorageWritable())
    }

    @Test
    fun logFunctionInOptsMapsLevelsToErrorWarningAndDebug() {
        val app = start().applicationListener
        // AppMain keeps the opts that it hands every screen.
        val opts = AppMain::class.java.getDeclaredField("opts").apply { isAccessible = true }.get(app) as Map<*, *>
        // The cast cannot be checked at run time, which is why the warning is suppressed.
        @Suppress("UNCHECKED_CAST")
        val log = opts["Log"] as (Int, String) -> Unit
        // This drops the start-up lines so that only the three calls below are compared.
        ShadowLog.clear()
        log(1, "one")
        log(2, "two")
        log(3, "three")
        // Level 1 maps to ERROR, 2 to WARN and 3 to DEBUG, each under the same tag.
        assertEquals(listOf(Log.ERROR to "one", Log.WARN to "two", Log.DEBUG to "three"), logs())
    }
}

/*
 * Android activity that keeps the screen awake, checks the INTERNET permission, then hosts AppMain
 * inside a padded FrameLayout. If getPermission reports a missing permission, onCreate returns
 * before any game view is built. A logging lambda reaches AppMain through an options map under the
 * key "Log", so shared code can write to Android's log by numeric severity.
 */
package com.lanbenix.lettertrace

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration

class AndroidLauncher : AndroidApplication() {
    private val APPNAME: String = "lettertrace"
    private val PERMISSIONS_REQUEST_CODE = 101

    /**
     * Checks each permission in order; for one not yet granted it requests the whole array with
     * PERMISSIONS_REQUEST_CODE and checks again, returning false at the first still missing, true
     * if all pass or the array is empty.
     */
    private fun getPermission(permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                Log.d(APPNAME, "You have permission : $permission")
            } else {
                ActivityCompat.requestPermissions(
                    this, // context
                    permissions, // permission ids
                    PERMISSIONS_REQUEST_CODE // just a int id : 101
                )
                if (ContextCompat.checkSelfPermission(
                        this,
                        permission
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    Log.d(APPNAME, "You have permission : $permission")
                } else {
                    Log.e(APPNAME, "You DO NOT have permission : $permission")
                    return false
                }
            }
        }
        return true
    }

    /* Checks if external storage is available for read and write */
    fun isExternalStorageWritable(): Boolean {
        val state = Environment.getExternalStorageState()
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and yields false.
        if (Environment.MEDIA_MOUNTED == state) {
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Check all permissions are granted
        if (!getPermission(
                arrayOf(
                    Manifest.permission.INTERNET
                )
            )
        )
            // Returning here skips the config and setContentView, leaving the activity without the
            // game view.
            return

        val config = AndroidApplicationConfiguration()

        // Make sure the external files folder exists
        getExternalFilesDir(null)?.mkdirs()

        // pass functions from android
        val opts: MutableMap<String, Any> = mutableMapOf(
            "Log" to { level: Int, message: String ->
                if (1 >= level) {
                    // Levels 1 and below log as errors, 2 as warnings, anything higher as debug;
                    // for example 0 gives an error and 3 a debug line.
                    Log.e(APPNAME, message)
                } else if (2 >= level) {
                    Log.w(APPNAME, message)
                } else {
                    Log.d(APPNAME, message)
                }
                // Explicit Unit gives the lambda type (Int, String) -> Unit; the map stores it as
                // Any, so a reader must cast before calling.
                Unit
            }
        )

        val view = initializeForView(AppMain(opts), config)

        // Apply padding
        val margin = (20 * resources.displayMetrics.density).toInt()
        // The margin is 20 dp in pixels, e.g. 40 px at density 2.0; the FrameLayout wrapper
        // applies it around the game view on all sides.
        val frameLayout = FrameLayout(this)
        frameLayout.setPadding(margin, margin, margin,margin)
        frameLayout.addView(view)

        setContentView(frameLayout)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Only the first result is examined, and an empty result array counts as denied.
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(APPNAME, "Permission granted : $permissions")
            } else {
                Log.d(APPNAME, "Permission denied : $permissions")
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}

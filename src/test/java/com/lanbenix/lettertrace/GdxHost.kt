package com.lanbenix.lettertrace

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Files
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import com.badlogic.gdx.graphics.Pixmap

/**
 * Runs [create] in a hidden 400x400 libGDX window with GL current, then [render] each frame until
 * [seconds] have passed; rethrows what either threw once the window is gone.
 */
fun runGdx(seconds: Float = 0f, render: () -> Unit = {}, create: () -> Unit) {
    var failure: Throwable? = null
    val start = System.nanoTime()
    val config = Lwjgl3ApplicationConfiguration()
    config.setInitialVisible(false)
    config.setWindowedMode(400, 400)
    config.disableAudio(true)
    config.setPreferencesConfig("target/prefs", Files.FileType.Local)
    Lwjgl3Application(object : ApplicationAdapter() {
        override fun create() = step(create)
        override fun render() = step(render)

        private fun step(body: () -> Unit) {
            try {
                body()
            } catch (t: Throwable) {
                failure = t
            }
            if (failure != null || System.nanoTime() - start >= seconds * 1e9) Gdx.app.exit()
        }
    }, config)
    failure?.let { throw it }
}

/** The drawn colour as 0xRRGGBB at (x, y), with y counted from the top. */
fun pixelAt(x: Int, y: Int): Int {
    val pixmap = Pixmap.createFromFrameBuffer(x, Gdx.graphics.height - 1 - y, 1, 1)
    return (pixmap.getPixel(0, 0) ushr 8).also { pixmap.dispose() }
}

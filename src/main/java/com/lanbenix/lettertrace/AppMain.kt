/*
 * libGDX application holding one active screen at a time, forwarding resize, render and dispose to
 * it, and switching screens by name through setScreen, which each screen also gets as a callback.
 */
package com.lanbenix.lettertrace

import com.badlogic.gdx.Application
import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences

class AppMain(
    x_opts: Map<String, Any>? = null
) : ApplicationAdapter() {
    private val APPNAME = C.APPNAME
    private var activeScreen: ScreenTemplate? = null
    private var opts: Map<String, Any> = x_opts ?: mutableMapOf()
    private lateinit var settings: Preferences

    override fun create() {
        Gdx.app.logLevel = Application.LOG_DEBUG
        // Load settings here
        settings = Gdx.app.getPreferences("App-Settings")

        setScreen("splash", null)
    }

    /**
     * Destroys the old screen first; "splash" gives SplashScreen, any other name MainScreen.
     * x_opts entries override equal keys in a new opts map kept for later switches; settings must
     * already be loaded, as create ensures.
     */
    internal fun setScreen(screen: String, x_opts: Map<String, Any>?) {
        activeScreen?.Destroy()

        if (screen == "splash")
            activeScreen = SplashScreen()
        else
            activeScreen = MainScreen()

        x_opts?.let { opts += it }

        activeScreen?.setScreen = ::setScreen
        activeScreen?.Initialize(settings, opts)
    }

    override fun resize(width: Int, height: Int) {
        activeScreen?.Resize(width, height)
    }

    override fun render() {
        activeScreen?.Render()
    }

    override fun dispose() {
        activeScreen?.Destroy()
    }
}

package com.lanbenix.lettertrace

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration

/**
 * The desktop host's part only: starts AppMain in a window, where the device would start it from
 * AndroidLauncher.
 */
fun main() {
    val config = Lwjgl3ApplicationConfiguration()
    config.setTitle(C.APPNAME)
    config.setWindowedMode(600, 600)
    Lwjgl3Application(AppMain(), config)
}

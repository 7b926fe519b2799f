/*
 * Sets the lifecycle a screen follows: Initialize, then Render and Resize calls, then Destroy. A
 * screen asks for a switch through the setScreen callback.
 */
package com.lanbenix.lettertrace

import com.badlogic.gdx.Preferences

abstract class ScreenTemplate {
    var setScreen: ((String, Map<String, Any>?) -> Unit)? = null

    abstract fun Initialize(settings: Preferences, opts: Map<String, Any?>?)
    abstract fun Render()
    abstract fun Resize(width: Int, height: Int)
    abstract fun Destroy()
}

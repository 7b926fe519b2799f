/*
 * Sends tagged messages to the libGDX log or error output with "=-=" prefixed to the tag, dropping
 * everything while enabled is false.
 */
package com.lanbenix.lettertrace

import com.badlogic.gdx.Gdx

object Debug {
    var enabled = true

    fun log(tag: String, message: String) {
        if (enabled)
            Gdx.app.log("=-=$tag", message)
    }

    fun error(tag: String, message: String, exception: Throwable? = null) {
        if (enabled) {
            if (exception != null)
                Gdx.app.error("=-=$tag", message, exception)
            else
                Gdx.app.error("=-=$tag", message)
        }
    }
}

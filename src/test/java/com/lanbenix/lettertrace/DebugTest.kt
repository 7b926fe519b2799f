/*
 * Checks Debug inside a live libGDX app, where a recording ApplicationLogger collects lines. Log
 * and error lines must carry the tag behind a "=-=" prefix, the exception's message is appended,
 * and nothing is written while Debug.enabled is false.
 */
package com.lanbenix.lettertrace

import com.badlogic.gdx.ApplicationLogger
import com.badlogic.gdx.Gdx
import org.junit.Assert.assertEquals
import org.junit.Test

class DebugTest {
    @Test
    fun prefixesTagsAndIsSilentWhenDisabled() {
        val lines = mutableListOf<String>()
        runGdx {
            Gdx.app.applicationLogger = object : ApplicationLogger {
                override fun log(tag: String, message: String) { lines += "log $tag $message" }
                override fun log(tag: String, message: String, exception: Throwable) {}
                override fun error(tag: String, message: String) { lines += "error $tag $message" }
                override fun error(tag: String, message: String, exception: Throwable) { lines += "error $tag $message ${exception.message}" }
                override fun debug(tag: String, message: String) {}
                override fun debug(tag: String, message: String, exception: Throwable) {}
            }
            Debug.log("Tag", "one")
            Debug.error("Tag", "two")
            Debug.error("Tag", "three", RuntimeException("boom"))
            // Debug.enabled is set on Debug itself, so it is turned back on before the window
            // closes and later tests still log.
            Debug.enabled = false
            Debug.log("Tag", "four")
            Debug.error("Tag", "five")
            Debug.enabled = true
        }
        assertEquals(listOf("log =-=Tag one", "error =-=Tag two", "error =-=Tag three boom"), lines)
    }
}

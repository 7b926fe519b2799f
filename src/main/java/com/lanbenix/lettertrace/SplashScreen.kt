/*
 * Draws a centred logo on black and, after two seconds, asks the host through setScreen to switch
 * to "instructions". Initialize must run before Render, because the batch and texture are
 * lateinit.
 */
package com.lanbenix.lettertrace

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Timer

class SplashScreen : ScreenTemplate() {
    private lateinit var batch: SpriteBatch
    private lateinit var logoTexture: Texture
    /**
     * Kept so Destroy can cancel a switch that has not fired yet.
     */
    private var splashTimer: Timer.Task? = null

    override fun Initialize(settings: Preferences, opts: Map<String, Any?>?) {
        batch = SpriteBatch()
        logoTexture = Texture(Gdx.files.internal("images/logo2.png"))
        splashTimer = Timer.schedule(object : Timer.Task() {
            override fun run() {
                setScreen?.invoke("instructions", null)
            }
        }, 2f)
    }

    override fun Render() {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        batch.begin()

        val screenWidth = Gdx.graphics.width.toFloat()
        val screenHeight = Gdx.graphics.height.toFloat()
        // The logo takes 25% of the screen width unless its height would then exceed 25% of the
        // screen height. On a 1920x1080 screen, a 200x400 logo first gives 480x960, which is then
        // clamped to 135x270.
        val aspectRatio = logoTexture.width.toFloat() / logoTexture.height.toFloat()
        var targetWidth = screenWidth * 0.25f
        var targetHeight = targetWidth / aspectRatio

        val maxHeight = screenHeight * 0.25f
        if (targetHeight > maxHeight) {
            targetHeight = maxHeight
            targetWidth = targetHeight * aspectRatio
        }

        val x = (screenWidth - targetWidth) / 2f
        val y = (screenHeight - targetHeight) / 2f

        batch.draw(logoTexture, x, y, targetWidth, targetHeight)

        batch.end()
    }

    override fun Resize(width: Int, height: Int) {}

    override fun Destroy() {
        // Cancelling first stops the timer from calling setScreen after this screen's resources
        // are gone.
        splashTimer?.cancel()
        logoTexture.dispose()
        batch.dispose()
    }
}

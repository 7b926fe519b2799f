/*
 * Screen tests run in a hidden 400x400 libGDX window and read drawn colours back as 0xRRGGBB
 * through pixelAt. They cover AppMain's splash and its switch to tracing, SplashScreen's logo
 * placement and its timed request for the next screen, and MainScreen's stroke colours and the
 * finishing of a letter.
 */
package com.lanbenix.lettertrace

import com.badlogic.gdx.Gdx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * These compare against pixelAt, which drops alpha, so they hold no alpha byte.
 */
private const val ORANGE = 0xff9800
private const val BLACK = 0x000000
private const val GREEN = 0x00ff00
private const val RED = 0xff0000

class ScreenTest {
    @Test
    fun appMainShowsTheSplashThenSwitchesToTracing() {
        runGdx {
            val app = AppMain()
            app.create()
            app.render()
            assertEquals(ORANGE, pixelAt(200, 200))
            // The splash sets no input processor. The tracing screen sets one in its Initialize.
            assertNull(Gdx.input.inputProcessor)

            app.setScreen("instructions", null)
            app.render()
            assertNotEquals(ORANGE, pixelAt(200, 200))
            assertNotNull(Gdx.input.inputProcessor)
        }
    }

    @Test
    fun splashCentresTheLogoAndAsksForInstructionsAfterTwoSecondsUnlessDestroyed() {
        val asked = mutableListOf<String>()
        val askedAfterDestroy = mutableListOf<String>()
        // Running for 2.5 s lets the two-second request fire before the window closes. The lists
        // are then checked after runGdx returns.
        runGdx(seconds = 2.5f) {
            val settings = Gdx.app.getPreferences("App-Settings")
            val splash = SplashScreen()
            splash.setScreen = { name, _ -> asked += name }
            splash.Initialize(settings, null)
            val destroyed = SplashScreen()
            destroyed.setScreen = { name, _ -> askedAfterDestroy += name }
            destroyed.Initialize(settings, null)
            // This screen is destroyed straight after Initialize, so its timer must never ask for
            // a screen.
            destroyed.Destroy()

            // The 256x128 logo on a 400x400 screen is 100x50, from (150, 175) to (250, 225).
            splash.Render()
            assertEquals(ORANGE, pixelAt(200, 200))
            // (152, 177) lies just inside the logo's top-left corner, while x 147 falls left of it
            // and y 228 falls below it.
            assertEquals(ORANGE, pixelAt(152, 177))
            assertEquals(BLACK, pixelAt(147, 200))
            assertEquals(BLACK, pixelAt(200, 228))
            assertEquals(emptyList<String>(), asked)
        }
        assertEquals(listOf("instructions"), asked)
        assertEquals(emptyList<String>(), askedAfterDestroy)
    }

    @Test
    fun tracingTheGuideFinishesTheLetterAndOffGuideTouchesShowApart() {
        val logged = mutableListOf<String>()
        runGdx {
            val settings = Gdx.app.getPreferences("App-Settings")
            // With preferences cleared, the tracing screen starts at letter A.
            settings.clear()
            val app = AppMain()
            app.create()
            app.setScreen("instructions", mapOf("Log" to { _: Int, message: String -> logged += message }))
            val input = Gdx.input.inputProcessor

            val generator = LetterOutlineGenerator()
            val guide = generator.build('A', 400, 400)
            // Indices are y * 400 + x, matching MainScreen's untraced list for a 400x400 outline.
            val guidePixels = (0 until 400 * 400).filter { guide.distanceToGuide((it % 400).toFloat(), (it / 400).toFloat()) == 0f }
            guide.dispose()
            generator.dispose()

            // The point (5, 5) is off the guide and gets confidence 0, so it is drawn red. A guide
            // pixel has distance 0, giving confidence 1, so it is drawn green.
            input.touchDown(5, 5, 0, 0)
            input.touchDragged(guidePixels[0] % 400, guidePixels[0] / 400, 0)
            app.render()
            assertEquals(RED, pixelAt(5, 5))
            assertEquals(GREEN, pixelAt(guidePixels[0] % 400, guidePixels[0] / 400))
            assertEquals(emptyList<String>(), logged)

            // Dragging stops once "Traced A" is logged, since the screen has then moved on to B.
            for (pixel in guidePixels) {
                if (logged.isEmpty()) input.touchDragged(pixel % 400, pixel / 400, 0)
            }
            assertEquals(listOf("Traced A"), logged)
            assertEquals("B", settings.getString("letter"))
        }
    }
}

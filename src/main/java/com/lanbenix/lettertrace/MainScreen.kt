package com.lanbenix.lettertrace

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer

/**
 * File-private, so only code in this file can build or read these points.
 */
private data class StrokePoint(val x: Float, val y: Float, val confidence: Float)

/**
 * Private to this file; the counter below starts at zero.
 */
private val debugSampling: Boolean = true

private var debugSampleCounter = 0

class MainScreen : ScreenTemplate() {
    private lateinit var batch: SpriteBatch
    private lateinit var shapeRenderer: ShapeRenderer
    private lateinit var generator: LetterOutlineGenerator
    private lateinit var outline: LetterOutline
    private lateinit var settings: Preferences
    private var opts: Map<String, Any?>? = null
    private var letter = 'A'
    private val stroke = mutableListOf<StrokePoint>()
    // Guide pixels (y * pixelWidth + x) that no on-guide point of the stroke has reached yet.
    private val untraced = mutableListOf<Int>()

    // The outline is centred at its own pixel size, so its margin is the same at the top and the
    // bottom.
    private val left: Float get() = (Gdx.graphics.width - outline.pixelWidth) / 2f
    private val top: Float get() = (Gdx.graphics.height - outline.pixelHeight) / 2f

    override fun Initialize(settings: Preferences, opts: Map<String, Any?>?) {
        this.settings = settings
        this.opts = opts
        batch = SpriteBatch()
        shapeRenderer = ShapeRenderer()
        generator = LetterOutlineGenerator()
        letter = settings.getString("letter", "A").firstOrNull() ?: 'A'
        buildOutline(Gdx.graphics.width, Gdx.graphics.height)

        Gdx.input.inputProcessor = object : InputAdapter() {
            override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int) = addPoint(screenX, screenY)
            override fun touchDragged(screenX: Int, screenY: Int, pointer: Int) = addPoint(screenX, screenY)
        }
    }

    override fun Render() {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        batch.begin()
        batch.draw(outline.texture, left, top)
        batch.end()

        // Stroke points are kept with row 0 at the top; the renderer's y runs upwards.
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled)
        for (point in stroke) {
            shapeRenderer.color = if (point.confidence > 0f) Color.GREEN else Color.RED
            shapeRenderer.circle(left + point.x, Gdx.graphics.height - top - point.y, 6f)
        }
        shapeRenderer.end()
    }

    override fun Resize(width: Int, height: Int) {
        batch.projectionMatrix.setToOrtho2D(0f, 0f, width.toFloat(), height.toFloat())
        shapeRenderer.projectionMatrix = batch.projectionMatrix
        outline.dispose()
        buildOutline(width, height)
    }

    override fun Destroy() {
        Gdx.input.inputProcessor = null
        outline.dispose()
        generator.dispose()
        batch.dispose()
        shapeRenderer.dispose()
    }

    /**
     * Builds the current letter's outline and starts an empty stroke, with every guide pixel (where
     * distanceToGuide is 0) still to be traced.
     */
    private fun buildOutline(width: Int, height: Int) {
        outline = generator.build(letter, width, height)
        stroke.clear()
        untraced.clear()
        for (y in 0 until outline.pixelHeight) {
            for (x in 0 until outline.pixelWidth) {
                if (outline.distanceToGuide(x.toFloat(), y.toFloat()) == 0f) untraced.add(y * outline.pixelWidth + x)
            }
        }
    }

    private fun addPoint(screenX: Int, screenY: Int): Boolean {
        // Into the outline's pixel space; Gdx.input's y, like the outline's rows, starts at the top.
        val x = screenX - left
        val y = screenY - top
        val onGuide = outline.isOnGuide(x, y)
        // 1 on the guide, falling off with the distance, and 0 off it.
        val confidence = if (onGuide) 1f - outline.distanceToGuide(x, y) / (outline.baseTolerance + 1) else 0f
        val point = StrokePoint(x, y, confidence)
        stroke.add(point)

        // Every 10th point is logged.
        if (debugSampling && debugSampleCounter++ % 10 == 0)
            Debug.log("MainScreen", "Sample $point")

        if (onGuide) {
            val reach = outline.baseTolerance * outline.baseTolerance
            untraced.removeAll { index ->
                val dx = index % outline.pixelWidth - x
                val dy = index / outline.pixelWidth - y
                dx * dx + dy * dy <= reach
            }
            if (untraced.isEmpty()) nextLetter()
        }
        return true
    }

    private fun nextLetter() {
        @Suppress("UNCHECKED_CAST")
        (opts?.get("Log") as? (Int, String) -> Unit)?.invoke(3, "Traced $letter")

        // A to Z, then A again; the next start begins at the stored letter.
        letter = if (letter >= 'Z') 'A' else letter + 1
        settings.putString("letter", letter.toString())
        settings.flush()

        outline.dispose()
        buildOutline(Gdx.graphics.width, Gdx.graphics.height)
    }
}

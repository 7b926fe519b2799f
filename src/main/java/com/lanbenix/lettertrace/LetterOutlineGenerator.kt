/*
 * Renders one character with a FreeType font into an offscreen framebuffer, reads the pixels back,
 * and flips them into top-down row order. It then thresholds the pixels into a filled mask, thins
 * that mask to a one-pixel skeleton and removes short isolated segments. Grey dots are stamped
 * along the skeleton into a texture, and a distance field is built from the stamped pixels. The
 * generator, batch, layout and projection are created once and reused by every build call, and
 * dispose releases only those. Every returned texture belongs to the caller.
 */
package com.lanbenix.lettertrace

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.utils.Disposable
import com.badlogic.gdx.utils.ScreenUtils
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

class LetterOutlineGenerator(
    fontFile: String = "fonts/timeburnernormal.ttf",
) : Disposable {
    /**
     * Stays open for the life of the object; each build call derives a fresh single-glyph font
     * from it.
     */
    private val generator = FreeTypeFontGenerator(Gdx.files.internal(fontFile))
    private val batch = SpriteBatch()
    private val layout = GlyphLayout()
    private val projection = Matrix4()

    fun build(character: Char, cellWidth: Int, cellHeight: Int): LetterOutline {
        // A non-null precomputed outline short-circuits the build, so nothing is rendered and no
        // GL resources are touched.
        PrecomputedOutlineRepository.build(character)?.let { return it }

        // Cells are clamped to at least 4x4, so minDimension is never below 4.
        val width = max(4, cellWidth)
        val height = max(4, cellHeight)
        val minDimension = min(width, height)

        val parameter = FreeTypeFontGenerator.FreeTypeFontParameter().apply {
            // A 200x300 cell gives 200*0.78=156, so size is 156. A 30x30 cell gives 23, which is
            // raised to the floor of 32.
            size = max(32, (minDimension * 0.78f).roundToInt())
            color = Color.WHITE
            incremental = false
            borderWidth = 0f
            // Only this one character is rasterised, and the font is disposed right after the
            // readback.
            characters = character.toString()
            minFilter = Texture.TextureFilter.Linear
            magFilter = Texture.TextureFilter.Linear
        }

        val font = generator.generateFont(parameter)
        val frameBuffer = FrameBuffer(Pixmap.Format.RGBA8888, width, height, false)

        frameBuffer.begin()
        // Clearing to transparent black leaves every pixel the glyph does not cover as an all-zero
        // int, which the thresholds further down rely on.
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        projection.setToOrtho2D(0f, 0f, width.toFloat(), height.toFloat())
        batch.projectionMatrix = projection
        batch.begin()

        val text = character.toString()
        layout.setText(font, text)
        val x = (width - layout.width) / 2f
        // The vertical position is the top of the text in this y-up projection, so adding
        // layout.height before halving centres the glyph box vertically.
        val y = (height + layout.height) / 2f
        font.draw(batch, layout, x, y)

        batch.end()
        // The read must happen while the framebuffer is still bound. The rows come back bottom-up,
        // which is why they are flipped below.
        val rawPixmap = ScreenUtils.getFrameBufferPixmap(0, 0, width, height)
        frameBuffer.end()

        frameBuffer.dispose()
        font.dispose()

        val pixmap = flipPixmap(rawPixmap)
        rawPixmap.dispose()

        val guideMask = buildGuideMask(pixmap)
        val dottedGuide = buildDottedGuide(guideMask, width, height)
        val pixmapTexture = Texture(dottedGuide.pixmap).apply {
            setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        }

        // The hit tolerance is about 6% of the smaller side, with a floor of 6 pixels. A side of
        // 200 gives 12, and a side of 50 gives 3, which is raised to 6.
        val hitPadding = max(6, (minDimension * 0.06f).roundToInt())
        pixmap.dispose()
        // The texture has already been built from this pixmap, so only the texture is handed out.
        dottedGuide.pixmap.dispose()

        return LetterOutline(
            character = character,
            texture = pixmapTexture,
            maskWidth = width,
            maskHeight = height,
            tolerancePixels = hitPadding,
            distanceField = dottedGuide.distanceField,
            dotRadius = dottedGuide.radius,
        )
    }

    private fun flipPixmap(original: Pixmap): Pixmap {
        val flipped = Pixmap(original.width, original.height, original.format)
        for (y in 0 until original.height) {
            // Row y moves to height-1-y, so a 3-row image swaps rows 0 and 2 and keeps row 1.
            val flippedY = original.height - 1 - y
            for (x in 0 until original.width) {
                flipped.drawPixel(x, flippedY, original.getPixel(x, y))
            }
        }
        return flipped
    }

    private fun buildGuideMask(pixmap: Pixmap): BooleanArray {
        val width = pixmap.width
        val height = pixmap.height
        val filled = BooleanArray(width * height)
        var idx = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                // A pixel counts as ink when the top byte of its packed value exceeds 32 of 255.
                // This drops faint anti-aliased fringes.
                filled[idx++] = (pixmap.getPixel(x, y) ushr 24 and 0xFF) > 32
            }
        }

        // Thinning works on a copy, so the untouched filled mask stays available as the fallback
        // below.
        val mask = filled.copyOf()
        thinMask(mask, width, height)
        pruneDanglingEnds(mask, width, height)
        // If thinning and pruning erase everything, the solid glyph is returned so the guide is
        // never empty.
        return if (mask.any { it }) mask else filled
    }

    // Two-pass skeleton thinning, repeated until a full round removes no pixel.
    private fun thinMask(mask: BooleanArray, width: Int, height: Int) {
        val markers = BooleanArray(mask.size)
        var changed: Boolean

        do {
            markers.fill(false)
            changed = false

            // Only interior pixels are tested, so any ink on the outer rows and columns is never
            // thinned.
            for (y in 1 until height - 1) {
                for (x in 1 until width - 1) {
                    val index = y * width + x
                    if (!mask[index]) continue

                    val neighbors = neighborCount(mask, width, height, x, y)
                    // A count of 1 keeps stroke endpoints, and 7 or 8 keeps pixels deep inside a
                    // stroke.
                    if (neighbors !in 2..6) continue
                    // Requiring exactly one transition keeps pixels whose removal would split the
                    // stroke. A pixel with only N and S set has two transitions and stays as a
                    // bridge.
                    if (neighborTransitions(mask, width, height, x, y) != 1) continue

                    val north = getMask(mask, width, height, x, y - 1)
                    val east = getMask(mask, width, height, x + 1, y)
                    val south = getMask(mask, width, height, x, y + 1)
                    val west = getMask(mask, width, height, x - 1, y)

                    val q1 = !(north && east && south)
                    val q2 = !(east && south && west)
                    // This first pass deletes pixels not enclosed on the east and south sides. The
                    // second pass mirrors it for north and west, so strokes shrink evenly from
                    // both sides.
                    if (q1 && q2) {
                        markers[index] = true
                    }
                }
            }

            // Deletions are applied only after the whole scan, so every decision in a pass sees
            // the same mask.
            for (i in markers.indices) {
                if (markers[i]) {
                    mask[i] = false
                    changed = true
                }
            }
            markers.fill(false)

            for (y in 1 until height - 1) {
                for (x in 1 until width - 1) {
                    val index = y * width + x
                    if (!mask[index]) continue

                    val neighbors = neighborCount(mask, width, height, x, y)
                    if (neighbors !in 2..6) continue
                    if (neighborTransitions(mask, width, height, x, y) != 1) continue

                    val north = getMask(mask, width, height, x, y - 1)
                    val east = getMask(mask, width, height, x + 1, y)
                    val south = getMask(mask, width, height, x, y + 1)
                    val west = getMask(mask, width, height, x - 1, y)

                    val q1 = !(north && east && west)
                    val q2 = !(north && south && west)
                    if (q1 && q2) {
                        markers[index] = true
                    }
                }
            }

            for (i in markers.indices) {
                if (markers[i]) {
                    mask[i] = false
                    changed = true
                }
            }
        } while (changed)
    }

    // Walks from each endpoint along the skeleton; short branches that end
    // without reaching a junction are removed.
    private fun pruneDanglingEnds(mask: BooleanArray, width: Int, height: Int) {
        val scratch = IntArray(8)
        // The branch limit is the smaller side divided by 32, with a floor of 4. A 200x300 cell
        // gives 6.
        val maxBranchLength = max(4, min(width, height) / 32)
        val path = IntArray(maxBranchLength + 1)

        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val startIndex = y * width + x
                if (!mask[startIndex]) continue
                // Only endpoints, meaning pixels with exactly one neighbour, start a walk. The
                // mask is edited during the scan, so later starts see earlier removals.
                if (neighborCount(mask, width, height, x, y) != 1) continue

                var currentIndex = startIndex
                var previousIndex = -1
                var branchLength = 0
                var shouldPrune = false
                var reachedJunction = false

                while (branchLength <= maxBranchLength) {
                    path[branchLength++] = currentIndex
                    val currentX = currentIndex % width
                    val currentY = currentIndex / width
                    val neighborCount = collectNeighbors(mask, width, height, currentX, currentY, scratch)

                    var nextIndex = -1
                    var validNeighbors = 0
                    for (i in 0 until neighborCount) {
                        val candidate = scratch[i]
                        // Only the immediately previous pixel is excluded. Any other neighbour,
                        // including a diagonal next to an orthogonal one, counts toward a
                        // junction.
                        if (candidate == previousIndex) continue
                        validNeighbors++
                        nextIndex = candidate
                    }

                    if (validNeighbors == 0) {
                        shouldPrune = true
                        break
                    }

                    if (validNeighbors > 1) {
                        reachedJunction = true
                        break
                    }

                    previousIndex = currentIndex
                    currentIndex = nextIndex
                }

                // Pruning happens only when the walk hits a dead end within the limit. With a
                // limit of 4, an isolated segment of up to 4 pixels is erased, while a longer
                // segment, or any branch that meets a junction, is kept.
                if (shouldPrune && !reachedJunction && branchLength <= maxBranchLength) {
                    for (i in 0 until branchLength) {
                        mask[path[i]] = false
                    }
                }
            }
        }
    }

    private fun neighborCount(mask: BooleanArray, width: Int, height: Int, x: Int, y: Int): Int {
        var count = 0
        for (dy in -1..1) {
            for (dx in -1..1) {
                if (dx == 0 && dy == 0) continue
                if (getMask(mask, width, height, x + dx, y + dy)) {
                    count++
                }
            }
        }
        return count
    }

    // Counts off-to-on changes going clockwise around the 8 neighbours.
    private fun neighborTransitions(mask: BooleanArray, width: Int, height: Int, x: Int, y: Int): Int {
        // The ring order is N, NE, E, SE, S, SW, W, NW, and the wrap from NW back to N closes the
        // circle.
        val ring = booleanArrayOf(
            getMask(mask, width, height, x, y - 1),
            getMask(mask, width, height, x + 1, y - 1),
            getMask(mask, width, height, x + 1, y),
            getMask(mask, width, height, x + 1, y + 1),
            getMask(mask, width, height, x, y + 1),
            getMask(mask, width, height, x - 1, y + 1),
            getMask(mask, width, height, x - 1, y),
            getMask(mask, width, height, x - 1, y - 1),
        )

        var transitions = 0
        for (i in ring.indices) {
            val current = ring[i]
            val next = ring[(i + 1) % ring.size]
            if (!current && next) {
                transitions++
            }
        }
        return transitions
    }

    private fun getMask(mask: BooleanArray, width: Int, height: Int, x: Int, y: Int): Boolean {
        // Out-of-range coordinates read as empty, so the image edge behaves like background.
        if (x !in 0 until width || y !in 0 until height) {
            return false
        }
        return mask[y * width + x]
    }

    private fun collectNeighbors(
        mask: BooleanArray,
        width: Int,
        height: Int,
        x: Int,
        y: Int,
        scratch: IntArray,
    ): Int {
        // At most 8 neighbours exist, so an 8-slot scratch array cannot overflow. Entries past the
        // returned count are stale.
        var count = 0
        for (dy in -1..1) {
            for (dx in -1..1) {
                if (dx == 0 && dy == 0) continue
                val nx = x + dx
                val ny = y + dy
                if (nx !in 0 until width || ny !in 0 until height) continue

                val idx = ny * width + nx
                if (mask[idx]) {
                    scratch[count++] = idx
                }
            }
        }
        return count
    }

    /**
     * Stamps circular dots along the guide mask, keeping a circular clearance
     * around each dot, and builds a distance field from the stamped pixels.
     */
    private fun buildDottedGuide(guideMask: BooleanArray, width: Int, height: Int): DottedGuide {
        val pixmap = Pixmap(width, height, Pixmap.Format.RGBA8888)
        pixmap.setColor(0f, 0f, 0f, 0f)
        pixmap.fill()

        // A smaller side of 200 gives spacing 10 (200/24=8 is raised to the floor), radius 3 and
        // clearance max(4,7)=7. A side of 480 gives spacing 20, radius 5 and clearance 15.
        val spacing = max(10, min(width, height) / 24)
        val dotRadius = max(3, spacing / 4)
        val clearance = max(dotRadius + 1, spacing - dotRadius)
        val clearanceSq = clearance * clearance
        val totalCells = width * height
        val blocked = BooleanArray(totalCells)

        pixmap.setColor(Color(0.65f, 0.65f, 0.65f, 1f))
        for (y in 0 until height) {
            for (x in 0 until width) {
                val idx = y * width + x
                // In raster order, the first skeleton pixel not already blocked gets a dot. Each
                // dot then blocks a disc of radius clearance, so later dots land beyond that
                // distance.
                if (!guideMask[idx] || blocked[idx]) continue

                // Dots are drawn even where they spill past the skeleton, and the pixmap clips
                // them at its borders.
                pixmap.fillCircle(x, y, dotRadius)

                for (dy in -clearance..clearance) {
                    val yy = y + dy
                    if (yy !in 0 until height) continue

                    // The half-width of the disc row is floor(sqrt(clearance²-dy²)). At
                    // dy=±clearance this is 0, giving a single column.
                    val dxRange = sqrt((clearanceSq - dy * dy).toDouble()).toInt()
                    for (dx in -dxRange..dxRange) {
                        val xx = x + dx
                        if (xx !in 0 until width) continue
                        blocked[yy * width + xx] = true
                    }
                }
            }
        }

        val dotMask = BooleanArray(totalCells)
        var i = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                // The background is all-zero, so any non-zero top byte marks a pixel the stamping
                // touched.
                dotMask[i++] = (pixmap.getPixel(x, y) ushr 24 and 0xFF) > 0
            }
        }
        val guideDistances = buildDistanceField(dotMask, width, height)
        return DottedGuide(pixmap, dotRadius, guideDistances)
    }

    /**
     * Textures returned by build are not released here.
     */
    override fun dispose() {
        batch.dispose()
        generator.dispose()
    }

    /**
     * Carries the dot pixmap, which still needs disposal, together with the dot radius and the
     * distance field out of buildDottedGuide.
     */
    private data class DottedGuide(
        val pixmap: Pixmap,
        val radius: Int,
        val distanceField: FloatArray,
    )
}

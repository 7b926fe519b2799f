/*
 * Pairs a letter's texture with a row-major distance field of maskWidth by maskHeight cells for
 * hit testing against the guide stroke. buildDistanceField produces the field; distanceToGuide
 * samples it bilinearly and isOnGuide compares the result with a tolerance. Coordinates are local
 * mask pixels, and the field length must equal width times height.
 */
package com.lanbenix.lettertrace

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.utils.Disposable
import java.util.PriorityQueue
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Represents the drawable outline of a letter together with cached data used for hit testing.
 */
class LetterOutline(
    val character: Char,
    val texture: Texture,
    private val maskWidth: Int,
    private val maskHeight: Int,
    private val tolerancePixels: Int,
    private val distanceField: FloatArray,
    private val dotRadius: Int
) : Disposable {

    val pixelWidth: Int get() = maskWidth
    val pixelHeight: Int get() = maskHeight

    /**
     * Larger of the two values, e.g. tolerance 6 and dot radius 10 give 10.
     */
    val baseTolerance: Int get() = max(tolerancePixels, dotRadius)

    /**
     * Returns true when the provided local pixel coordinate resides on the guide stroke.
     */
    fun isOnGuide(px: Float, py: Float, extraTolerance: Int = 0): Boolean {
        val distance = distanceToGuide(px, py)
        if (distance == Float.POSITIVE_INFINITY) return false
        // Negative extra tolerance is ignored: with tolerancePixels 6, extra 4 allows 10 px and
        // extra -3 allows 6.
        val allowedDistance = (tolerancePixels + max(0, extraTolerance)).coerceAtLeast(0)
        return distance <= allowedDistance
    }

    /**
     * Computes the approximate distance in pixels to the closest point on the glyph stroke.
     */
    fun distanceToGuide(px: Float, py: Float): Float {
        // NaN or points outside the cell grid are infinitely far, which also keeps the four
        // lookups below in range.
        if (px.isNaN() || py.isNaN() || px < 0f || py < 0f || px > (maskWidth - 1) || py > (maskHeight - 1)) {
            return Float.POSITIVE_INFINITY
        }

        val x0 = floor(px).toInt()
        val y0 = floor(py).toInt()
        // On the last column or row the neighbour clamps to the same cell, so the blend uses that
        // edge alone.
        val x1 = min(x0 + 1, maskWidth - 1)
        val y1 = min(y0 + 1, maskHeight - 1)

        val tx = px - x0
        val ty = py - y0

        val d00 = distanceField[y0 * maskWidth + x0]
        val d10 = distanceField[y0 * maskWidth + x1]
        val d01 = distanceField[y1 * maskWidth + x0]
        val d11 = distanceField[y1 * maskWidth + x1]

        val a = d00 + (d10 - d00) * tx
        val b = d01 + (d11 - d01) * tx
        // With d00=0, d10=1, d01=1, d11=1.414, tx=0.25, ty=0.5: a=0.25, b≈1.10, result≈0.68.
        return a + (b - a) * ty
    }

    override fun dispose() {
        texture.dispose()
    }
}

// a coverage map: distance from any cell to the nearest guide pixel,
// walking 8-connected neighbours.
internal fun buildDistanceField(guideMask: BooleanArray, width: Int, height: Int): FloatArray {
    val infinity = Float.POSITIVE_INFINITY
    val distances = FloatArray(width * height) { infinity }
    data class Node(val idx: Int, val dist: Float)

    val queue = PriorityQueue<Node>(compareBy { it.dist })

    guideMask.forEachIndexed { idx, isGuide ->
        if (isGuide) {
            distances[idx] = 0f
            queue.add(Node(idx, 0f))
        }
    }

    // With no guide pixels every cell stays infinite, so isOnGuide is false everywhere.
    if (queue.isEmpty()) {
        return FloatArray(distances.size) { infinity }
    }

    val neighborsX = intArrayOf(1, -1, 0, 0, 1, 1, -1, -1)
    val neighborsY = intArrayOf(0, 0, 1, -1, 1, -1, 1, -1)
    val diagonal = sqrt(2.0).toFloat()
    // Straight steps cost 1 and diagonals √2, so a cell two right and one down from a guide pixel
    // gets 1+√2≈2.41, above the true 2.24.
    val neighborCosts = floatArrayOf(1f, 1f, 1f, 1f, diagonal, diagonal, diagonal, diagonal)

    while (queue.isNotEmpty()) {
        val (idx, dist) = queue.poll()
        // A cell may be queued again as shorter paths appear; entries worse than its recorded
        // distance are stale and skipped.
        if (dist > distances[idx]) continue

        val x = idx % width
        val y = idx / width
        for (i in neighborsX.indices) {
            val nx = x + neighborsX[i]
            val ny = y + neighborsY[i]
            if (nx !in 0 until width || ny !in 0 until height) continue

            val nidx = ny * width + nx
            val nextDistance = dist + neighborCosts[i]
            if (nextDistance < distances[nidx]) {
                distances[nidx] = nextDistance
                queue.add(Node(nidx, nextDistance))
            }
        }
    }

    return distances
}

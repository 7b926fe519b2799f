package com.lanbenix.lettertrace

import java.util.PriorityQueue
import kotlin.math.sqrt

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

    // With no guide pixel, every cell stays at positive infinity.
    if (queue.isEmpty()) {
        return FloatArray(distances.size) { infinity }
    }

    val neighbors = intArrayOf(1, -1, 0, 0, 1, 1, -1, -1)
    val neighborsY = intArrayOf(0, 0, 1, -1, 1, -1, 1, -1)
    val diagonal = sqrt(2.0).toFloat()
    val neighborCosts = floatArrayOf(1f, 1f, 1f, 1f, diagonal, diagonal, diagonal, diagonal)

    while (queue.isNotEmpty()) {
        val (idx, dist) = queue.poll()
        // Skips stale queue entries left behind after a cell's distance was lowered.
        if (dist > distances[idx]) continue

        val x = idx % width
        val y = idx / width
        for (i in neighbors.indices) {
            val nx = x + neighbors[i]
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

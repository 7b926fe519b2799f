package com.lanbenix.lettertrace

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.sqrt

// The precomputed fixtures under generated/outlines: Q and W are 4x4, with the guide on row 0 and
// 20 px everywhere else; W sets tolerance 9; R's heat file is missing.
class OutlineTest {
    @Test
    fun generatorStampsAnUprightDottedGuideUnlessTheLetterIsPrecomputed() {
        runGdx {
            val generator = LetterOutlineGenerator()
            val outline = generator.build('A', 400, 400)
            assertEquals(400, outline.pixelWidth)
            assertEquals(400, outline.pixelHeight)
            // 6% of 400 px is the tolerance, above the dot radius of 4.
            assertEquals(24, outline.baseTolerance)

            // Runs of guide pixels in each row, as (row, first, last).
            val runs = mutableListOf<Triple<Int, Int, Int>>()
            for (y in 0 until 400) {
                var start = -1
                for (x in 0..400) {
                    val onGuide = x < 400 && outline.distanceToGuide(x.toFloat(), y.toFloat()) == 0f
                    if (onGuide && start < 0) start = x
                    if (!onGuide && start >= 0) {
                        runs += Triple(y, start, x - 1)
                        start = -1
                    }
                }
            }
            // Dots, not lines: no run is wider than one dot.
            assertTrue(runs.isNotEmpty() && runs.all { it.third - it.second < 9 })
            // Upright: the apex rows are narrower than the feet.
            fun span(rows: List<Triple<Int, Int, Int>>) = rows.maxOf { it.third } - rows.minOf { it.second }
            assertTrue(span(runs.filter { it.first < runs.first().first + 20 }) < span(runs.filter { it.first > runs.last().first - 20 }))

            assertEquals(4, generator.build('Q', 400, 400).pixelWidth)
            outline.dispose()
            generator.dispose()
        }
    }

    @Test
    fun precomputedOutlineDecodesTheHeatImageAndIsNullWhenMissing() {
        runGdx {
            val q = PrecomputedOutlineRepository.build('Q')!!
            assertEquals(4, q.texture.width)
            assertEquals(4, q.pixelHeight)
            assertEquals(0f, q.distanceToGuide(2f, 0f))
            assertEquals(20f, q.distanceToGuide(2f, 3f))
            // Without a tolerance, 6% of the height with a floor of 6, above the radius of 2.
            assertEquals(6, q.baseTolerance)
            assertEquals(9, PrecomputedOutlineRepository.build('W')!!.baseTolerance)
            assertNull(PrecomputedOutlineRepository.build('Z'))
            assertNull(PrecomputedOutlineRepository.build('R'))
        }
    }

    @Test
    fun hitTestBlendsDistancesAndAddsOnlyPositiveExtraTolerance() {
        runGdx {
            val outline = PrecomputedOutlineRepository.build('Q')!!
            assertEquals(10f, outline.distanceToGuide(1f, 0.5f))
            assertEquals(20f, outline.distanceToGuide(3f, 3f))
            for ((x, y) in listOf(-0.1f to 0f, 3.5f to 0f, 0f to 3.5f, Float.NaN to 0f)) {
                assertEquals(Float.POSITIVE_INFINITY, outline.distanceToGuide(x, y))
                assertFalse(outline.isOnGuide(x, y, 100))
            }
            assertTrue(outline.isOnGuide(1f, 0.25f))
            assertTrue(outline.isOnGuide(1f, 0.25f, -3))
            assertFalse(outline.isOnGuide(1f, 0.5f))
            assertTrue(outline.isOnGuide(1f, 0.5f, 4))
        }
    }

    @Test
    fun distanceFieldWalksEightNeighboursAndStaysInfiniteWithoutGuide() {
        val mask = BooleanArray(12)
        mask[0] = true
        val field = buildDistanceField(mask, 4, 3)
        val diagonal = sqrt(2f)
        assertEquals(listOf(0f, 1f, 2f, 3f, 1f, diagonal, 1 + diagonal, 2 + diagonal, 2f, 1 + diagonal, 2 * diagonal, 1 + 2 * diagonal),
            field.toList())
        assertTrue(buildDistanceField(BooleanArray(12), 4, 3).all { it == Float.POSITIVE_INFINITY })
    }
}

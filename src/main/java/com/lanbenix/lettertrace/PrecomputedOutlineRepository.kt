/*
 * Serves outline data that was generated ahead of time, so a letter need not be computed while the
 * game runs. The manifest is read lazily, once, on the first build call and kept as a
 * character-to-entry map. Each build call loads its images from disk again. A missing or
 * unreadable manifest becomes an empty map, so every later build returns null. The returned
 * LetterOutline holds the only reference to the new texture, because the repository keeps none.
 */
package com.lanbenix.lettertrace

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import kotlin.math.roundToInt

object PrecomputedOutlineRepository {
    // Public API: build(character) → LetterOutline? (null if missing)
    // Reads paths from a single manifest: generated/outlines/manifest.json
    // Steps per char: read manifest entry → load texture PNG as Texture → load heat PNG into Pixmap and decode to distances using max_distance → tolerance from height (~6%, min 6) unless the entry sets one.
    fun build(character: Char): LetterOutline? {
        // An unknown character returns null before any file is opened.
        val entry = entries[character] ?: return null
        // Declared outside the try so the catch block can free a texture that loaded before a
        // later step failed.
        var texture: Texture? = null
        return try {
            texture = loadTexture(entry.texture)
            // Without max_distance the distances fall in 0..1, which is the heat value inverted.
            val distances = loadDistances(entry.heat, entry.maxDistance ?: 1f)
            val tolerance = entry.tolerance ?: defaultTolerance(entry.height)
            Gdx.app.log("PrecomputedOutlines", "Loaded $character texture=${entry.texture} heat=${entry.heat} size=${entry.width}x${entry.height} tol=$tolerance")
            LetterOutline(
                character = character,
                texture = texture,
                maskWidth = entry.width,
                maskHeight = entry.height,
                tolerancePixels = tolerance,
                distanceField = distances,
                dotRadius = entry.radius
            )
        } catch (exception: Exception) {
            // Any load failure frees a loaded texture, is logged and turned into null, so callers
            // handle it as a missing entry.
            texture?.dispose()
            Gdx.app.error("PrecomputedOutlines", "Failed loading cached outline for $character", exception)
            null
        }
    }

    private fun loadTexture(path: String): Texture {
        val handle = resolve(path)
        // The Pixmap is only a CPU-side staging copy. It is freed as soon as the Texture has
        // uploaded it.
        val pixmap = Pixmap(handle)
        val texture = Texture(pixmap)
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        pixmap.dispose()
        return texture
    }

    private fun loadDistances(path: String, maxDistance: Float): FloatArray {
        val handle = resolve(path)
        val pixmap = Pixmap(handle)
        val width = pixmap.width
        val height = pixmap.height
        // Filled row by row, so the distance at (x, y) is at index y * width + x. The size comes
        // from the heat PNG, not from the manifest's width and height.
        val distances = FloatArray(width * height)

        val color = Color()

        // The red channel holds the heat value; brighter pixels are closer to the stroke
        var index = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                val rgba = pixmap.getPixel(x, y)
                Color.rgba8888ToColor(color, rgba)

                // The red channel is rounded to 8 bits. For example, with maxDistance 20, red 255
                // gives distance 0, red 0 gives 20, and red 128 gives heat ≈0.502 and distance
                // ≈9.96.
                val heatValue = (color.r * 255f).roundToInt().coerceIn(0, 255) / 255f
                val distance = (1f - heatValue) * maxDistance
                distances[index++] = distance
            }
        }

        // Min and max are used only in the log line. On a zero-size image they stay at infinity.
        var minValue = Float.POSITIVE_INFINITY
        var maxValue = Float.NEGATIVE_INFINITY
        for (value in distances) {
            if (value < minValue) minValue = value
            if (value > maxValue) maxValue = value
        }

        pixmap.dispose()
        Gdx.app.log("PrecomputedOutlines", "Loaded heat $path: min=${"%.2f".format(minValue)} max=${"%.2f".format(maxValue)} maxDistance=$maxDistance")
        return distances
    }

    private fun resolve(path: String): FileHandle {
        // Manifest paths may be relative to the project root; internal files are relative to assets
        val normalized = if (path.startsWith("assets/")) path.removePrefix("assets/") else path
        return Gdx.files.internal(normalized.removePrefix("./"))
    }

    /**
     * For example, height 200 gives 12 pixels, while height 80 gives 4.8, which rounds to 5 and is
     * then raised to the floor of 6.
     */
    private fun defaultTolerance(size: Int): Int = maxOf(6, (size * 0.06f).roundToInt())

    /**
     * The result, even an empty map after a failure, is computed on first access and then cached
     * for the life of the process.
     */
    private val entries: Map<Char, ManifestEntry> by lazy { loadManifest() }
    private const val MANIFEST_PATH = "generated/outlines/manifest.json"

    private fun loadManifest(): Map<Char, ManifestEntry> {
        // runCatching keeps a failure to create the handle, as when Gdx.files is not ready, on the
        // same empty-map path as a missing file.
        val handle = runCatching { Gdx.files.internal(MANIFEST_PATH) }.getOrNull()
        if (handle == null || !handle.exists()) {
            Gdx.app.log("PrecomputedOutlines", "Manifest $MANIFEST_PATH not found, falling back to runtime generation")
            return emptyMap()
        }
        return try {
            val type = object : TypeToken<List<ManifestEntry>>() {}.type
            val list: List<ManifestEntry> = handle.reader("UTF-8").use { gson.fromJson(it, type) }
            list.mapNotNull { entry ->
                val char = entry.charValue.firstOrNull() ?: return@mapNotNull null
                char to entry
            }.toMap()
        } catch (ex: Exception) {
            Gdx.app.error("PrecomputedOutlines", "Failed to load manifest", ex)
            emptyMap()
        }
    }

    /**
     * Although gson is declared after entries, the lazy delegate runs only after the object has
     * been initialized, so gson is set when the manifest is parsed.
     */
    private val gson = Gson()

    /**
     * Mirrors one JSON object in the manifest list. A null max_distance or tolerance selects the
     * default in build.
     */
    data class ManifestEntry(
        @SerializedName("char") val charValue: String,
        val texture: String,
        val heat: String,
        val radius: Int,
        val width: Int,
        val height: Int,
        @SerializedName("max_distance") val maxDistance: Float?,
        val tolerance: Int?
    )
}

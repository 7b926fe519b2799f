package com.lanbenix.lettertrace

/**
 * File-private, so only code in this file can build or read these points.
 */
private data class StrokePoint(val x: Float, val y: Float, val confidence: Float)

package com.lanbenix.lettertrace

/**
 * Private to this file; the counter below starts at zero.
 */
private val debugSampling: Boolean = true

private var debugSampleCounter = 0

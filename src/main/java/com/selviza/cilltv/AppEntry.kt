/*
 * Holds two readiness flags per attempt; begin starts a new generation, and reports carrying an
 * older generation number change nothing.
 */
package com.selviza.cilltv

class AppEntry {
    var generation: Int = 0
        private set
    var introReady = false
        private set
    var pageReady = false
        private set
    val ready: Boolean
        get() = introReady && pageReady

    fun begin(): Int {
        generation++
        introReady = false
        pageReady = false
        return generation
    }

    fun intro(generation: Int) {
        // For example, intro(1) after begin returned 2 is ignored.
        if (generation == this.generation) introReady = true
    }

    fun page(generation: Int) {
        if (generation == this.generation) pageReady = true
    }
}

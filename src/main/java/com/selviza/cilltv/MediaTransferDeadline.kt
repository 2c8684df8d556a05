/*
 * Reports expiry after 10 seconds without progress, or 60 seconds in total, whichever comes first.
 */
package com.selviza.cilltv

class MediaTransferDeadline(private val startedMs: Long) {
    @Volatile private var progressMs = startedMs

    fun received(nowMs: Long) {
        progressMs = nowMs
    }

    fun expired(nowMs: Long): Boolean =
        nowMs - progressMs >= 10_000 || nowMs - startedMs >= 60_000
}

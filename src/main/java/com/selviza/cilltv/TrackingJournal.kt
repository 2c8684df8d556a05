/*
 * Saves playback progress as one JSON record per session file, replacing the file's contents on
 * each save. Construction bumps a persisted generation counter and picks a random session file
 * name. Each record merges a copy of the identity with these values and a rising sequence number.
 */
package com.selviza.cilltv

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class TrackingJournal(context: Context, private val identity: JSONObject) {
    private val session = UUID.randomUUID().toString()
    private val generation: Long
    private var sequence = 0L
    private val directory = File(context.filesDir, "data/native-progress")
    private val file: AtomicFile

    init {
        val preferences = context.getSharedPreferences("native-tracking", Context.MODE_PRIVATE)
        val previous = preferences.getLong("generation", 0)
        // A stored value of 4 gives generation 5; the first instance on a fresh install gets 1.
        generation = previous + 1
        check(preferences.edit().putLong("generation", generation).commit()) { "Cannot persist playback generation" }
        directory.mkdirs()
        file = AtomicFile(File(directory, "$session.json"))
    }

    @Throws(IOException::class, JSONException::class)
    fun save(position: Double, duration: Double, event: String) {
        // Rejected input returns without writing and without advancing the sequence.
        if (duration <= 0 || !duration.isFinite() || position < 0 || !position.isFinite()) return
        // Parsing the string form builds a new object, so the put calls leave identity unchanged.
        val value = JSONObject(identity.toString())
            .put("session", session)
            .put("generation", generation)
            .put("sequence", ++sequence)
            .put("position", position)
            .put("duration", duration)
            .put("event", event)
        val output = file.startWrite()
        try {
            output.write(value.toString().toByteArray(Charsets.UTF_8))
            output.fd.sync()
            file.finishWrite(output)
        } catch (error: Exception) {
            // Discards the partial write so the previously committed record stays readable, then
            // rethrows.
            file.failWrite(output)
            throw error
        }
    }
}

/*
 * Builds a JSON string of boolean playback capabilities: which video and audio formats have a
 * decoder, and whether the default display offers a 4K mode. Each audio key is also true when the
 * audio output reports that it can take that encoding directly, even if no decoder exists.
 */
package com.selviza.cilltv

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.AudioFormat
import android.media.MediaCodecList
import android.view.Display
import androidx.media3.common.AudioAttributes
import androidx.media3.exoplayer.audio.AudioCapabilities
import org.json.JSONObject
import kotlin.math.max

object Caps {
    fun json(ctx: Context): String {
        // Only decoders are counted, and MIME types are lowercased so that the exact-match checks
        // below do not depend on the case a codec reports.
        val codecs = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filterNot { it.isEncoder }
            .flatMap { info -> info.supportedTypes.map { it.lowercase() } }
            .toSet()
        val audio = AudioCapabilities.getCapabilities(ctx, AudioAttributes.DEFAULT, null)
        val display = (ctx.getSystemService(Context.DISPLAY_SERVICE)
            as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
        // The longer side is taken so modes reported in either orientation count: 2160x3840 gives
        // 3840 and sets true, while 1920x1080 gives false.
        val uhdDisplay = display.supportedModes.any { max(it.physicalWidth, it.physicalHeight) >= 3840 }
        return JSONObject()
            .put("hevc", codecs.contains("video/hevc"))
            .put("av1", codecs.contains("video/av01"))
            .put("uhd", uhdDisplay)
            .put("eac3", codecs.contains("audio/eac3") || audio.supportsEncoding(AudioFormat.ENCODING_E_AC3))
            .put("dts", codecs.contains("audio/vnd.dts") || audio.supportsEncoding(AudioFormat.ENCODING_DTS))
            .put("truehd", codecs.contains("audio/true-hd") || audio.supportsEncoding(AudioFormat.ENCODING_DOLBY_TRUEHD))
            .toString()
    }
}

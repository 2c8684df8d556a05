/*
 * Draws a timed logo intro in which a linear ValueAnimator acts as a millisecond clock, and each
 * frame onDraw works out every element's state from fixed windows of that time through p and the
 * easing helpers. Apart from the clock values, no animation state is kept between frames. The
 * owner's onReady callback fires once, when the clock first reaches READY_AT. After exit is
 * called, the clock stops advancing t and counts exit time instead, so the frozen mark fades and
 * grows until EXIT_MS has passed and the exit callback runs. The sound starts when the view is
 * attached to a window and is released when it is detached.
 */
package com.selviza.cilltv

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.MediaPlayer
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/* Native intro animation: a pulsing glow fades in, the TV pill springs in and
 * widens, then slides aside as the "Cill" letters are revealed next to it, a
 * light sweep passes over the mark and a blue rule draws beneath it. */
class IntroView(context: Context, private val onReady: () -> Unit) : View(context) {

    /**
     * Intro time in ms, read by p; it stops advancing once exit starts, so the mark holds its last
     * pose while it fades.
     */
    private var t = 0f
    /**
     * Makes onReady fire only on the first frame at or past READY_AT.
     */
    private var readySent = false
    private var sound: MediaPlayer? = null
    private var onExited: (() -> Unit)? = null
    private var exitT = -1f   // <0 = main animation; >=0 = exit progress (ms)
    /**
     * Clock play time at the moment exit was called; exitT is measured from this point.
     */
    private var exitStart = 0f

    private val bg = Color.parseColor("#edf4fc")
    private val accent = Color.parseColor("#0a84ff")
    /**
     * Weight 350 of the sans-serif family; this Typeface.create overload needs API 28.
     */
    private val heavy = Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), 350, false)

    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = heavy; color = Color.parseColor("#08162b"); letterSpacing = -0.04f
    }
    private val tvText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = heavy; color = Color.WHITE; letterSpacing = -0.02f
    }
    private val pill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#08162b") }
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * SRC_ATOP paints only where the layer already has pixels; BlendMode on a Paint needs API 29.
     */
    private val sheen = Paint(Paint.ANTI_ALIAS_FLAG).apply { blendMode = BlendMode.SRC_ATOP }
    private val rect = RectF()

    /**
     * Only currentPlayTime is used as the time base and the animated 0..1 value is ignored, so the
     * duration only limits how long frames keep arriving.
     */
    private val clock = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 100_000L
        interpolator = LinearInterpolator()
        addUpdateListener {
            var ms = it.currentPlayTime.toFloat()
            // For example, exit called at 3000 ms and a frame at 3260 ms give exitT 260, which is
            // half of EXIT_MS.
            if (exitT >= 0f) exitT = ms - exitStart else t = ms
            // Also checked during exit; if exit starts before READY_AT, t is frozen below it and
            // onReady is never called.
            if (!readySent && t >= READY_AT) {
                readySent = true
                onReady()
            }
            // finishExit cancels the clock, so no further updates arrive and the exit callback
            // runs once.
            if (exitT >= EXIT_MS) finishExit()
            invalidate()
        }
    }

    init {
        setBackgroundColor(bg)
        isFocusable = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // MediaPlayer.create returns null when the resource cannot be prepared; the intro then
        // runs without sound.
        sound = MediaPlayer.create(context, R.raw.intro)?.also { player ->
            player.setOnCompletionListener {
                player.release()
                // Clears the field only if it still holds this player, so a player created on a
                // later attach is kept.
                if (sound === player) sound = null
            }
            player.start()
        }
        clock.start()
    }

    override fun onDetachedFromWindow() {
        // Stops frame updates and releases the sound even if it is still playing.
        clock.cancel()
        sound?.release()
        sound = null
        super.onDetachedFromWindow()
    }

    /** Fades and slightly scales up the intro, leaving its sound playing.
     *  Calls done when the exit has finished. */
    fun exit(done: () -> Unit) {
        onExited = done
        exitStart = clock.currentPlayTime.toFloat()
        // A non-negative exitT switches both the clock listener and onDraw into exit mode.
        exitT = 0f
    }

    private fun finishExit() {
        clock.cancel()
        onExited?.invoke()
        onExited = null
    }

    /**
     * Maps t linearly onto the window a..b and clamps the result to 0..1; for example, p(450, 850)
     * at t = 650 gives 0.5.
     */
    private fun p(a: Float, b: Float): Float = ((t - a) / (b - a)).coerceIn(0f, 1f)
    /**
     * Cubic ease-out that starts fast and finishes slowly; easeOut(0.5) = 0.875.
     */
    private fun easeOut(x: Float): Float = 1f - (1f - x).pow(3)
    /**
     * Cubic ease-in-out, symmetric about 0.5; easeInOut(0.25) = 0.0625.
     */
    private fun easeInOut(x: Float): Float = if (x < 0.5f) 4f * x * x * x else 1f - (-2f * x + 2f).pow(3) / 2f
    /**
     * Overshooting curve that runs from 0 at x = 0 to 1 at x = 1; for example, x = 0.8 gives about
     * 1.053, which produces the pill's spring.
     */
    private fun backOut(x: Float): Float {
        val c1 = 1.9f
        val c3 = c1 + 1f
        val u = x - 1f
        return 1f + c3 * u.pow(3) + c1 * u.pow(2)
    }

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        val cx = width / 2f
        val cy = height / 2f

        val exitProgress = if (exitT >= 0f) easeInOut((exitT / EXIT_MS).coerceIn(0f, 1f)) else 0f
        if (exitProgress > 0f) {
            canvas.drawColor(bg) // opaque backdrop so the scaling intro never bleeds over the page
            // Everything drawn after this point is composited at the fading alpha when the layer
            // is restored at the end; halfway through the exit, this gives alpha 127 and scale
            // 1.03.
            canvas.saveLayerAlpha(0f, 0f, width, height, ((1f - exitProgress) * 255).toInt())
            val scale = 1f + exitProgress * 0.060f
            canvas.scale(scale, scale, cx, cy)
        }

        // Pulsing background glow.
        val base = easeOut(p(0f, 1400f)) * (0.85f + 0.15f * sin(t / 700f))
        // Fades in over 1.4 s, then breathes between 0.7 and 1.0 of full strength with a period of
        // about 4.4 s (2π·700 ms); the shader is rebuilt every frame because its alpha changes.
        glow.shader = RadialGradient(cx, cy, height * 0.55f,
            intArrayOf(Color.argb((110 * base).toInt(), 10, 132, 255), Color.argb(0, 10, 132, 255)),
            null, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, width, height, glow)

        // Every lockup size is derived from the view height, so the mark keeps its proportions on
        // any screen.
        val textSize = height * 0.125f
        text.textSize = textSize
        tvText.textSize = textSize * 0.8f

        val cillWidth = text.measureText("Cill")
        val tvTextWidth = tvText.measureText("TV")
        val pillHeight = textSize * 0.95f
        val tvWidth = tvTextWidth + textSize * 0.46f
        val gap = textSize * 0.06f
        val lockupWidth = cillWidth + gap + tvWidth
        val lockupX = cx - lockupWidth / 2f
        val baseY = cy + textSize * 0.36f
        val pillY = baseY - textSize * 0.36f - pillHeight / 2f - textSize * 0.02f

        // The entrance phases overlap: the spring scale runs from 150 to 520 ms, the pill widens
        // from 450 to 850 ms, and the pill slides aside from 850 to 1450 ms.
        val springFactor = backOut(p(150f, 520f))
        val textEntrance = easeInOut(p(450f, 850f))
        val pillEntrance = easeInOut(p(850f, 1450f))
        // Starts as a rounded square pillHeight wide and widens to tvWidth as textEntrance reaches
        // 1.
        val fullPillWidth = pillHeight + (tvWidth - pillHeight) * textEntrance

        // The pill starts centred and slides to its place after the "Cill" letters.
        val originalPillLeft = cx - fullPillWidth / 2f
        val targetPillLeft = lockupX + cillWidth + gap
        // Linear interpolation from the centred position to the pill's place in the lockup.
        val pillLeft = (targetPillLeft - originalPillLeft) * pillEntrance + originalPillLeft
        val pillCenter = pillLeft + fullPillWidth / 2f

        // Before 520 ms the spring drives the scale, clamped at 0; after that the scale is fixed
        // at 1.
        val mainScale = if (t < 520f) max(0f, springFactor) else 1f
        // Collects the letters and the pill so that the sweep's SRC_ATOP is limited to them; it is
        // closed by restoreToCount below.
        val textLayer = canvas.saveLayer(0f, 0f, width, height, null)

        if (pillEntrance > 0f) {
            // The clip's right edge stays one gap left of the moving pill and its left edge widens
            // with pillEntrance, so the letters seem to emerge from behind the pill.
            val clipRight = pillLeft - gap
            canvas.save()
            canvas.clipRect(clipRight - cillWidth * pillEntrance - textSize * 0.20f, 0f, clipRight, height)
            // Reaches full opacity at pillEntrance 0.625 (1 / 1.6).
            text.alpha = (255 * min(1f, pillEntrance * 1.6f)).toInt()
            canvas.drawText("Cill", lockupX + textSize * 0.50f * (1f - pillEntrance), baseY, text)
            canvas.restore()
        }

        if (mainScale > 0f) {
            canvas.save()
            canvas.scale(mainScale, mainScale, pillCenter, pillY + pillHeight / 2f)

            // The halo fades as the pill slides and is gone when pillEntrance reaches 1.
            val haloAlpha = (1f - pillEntrance) * 0.9f
            if (haloAlpha > 0f) {
                glow.shader = RadialGradient(pillCenter, pillY + pillHeight / 2f,
                    pillHeight * 1.6f,
                    intArrayOf(Color.argb((haloAlpha * 150).toInt(), 10, 132, 255), Color.argb(0, 10, 132, 255)),
                    null, Shader.TileMode.CLAMP)
                canvas.drawCircle(pillCenter, pillY + pillHeight / 2f, pillHeight * 1.6f, glow)
            }

            rect.set(pillLeft, pillY, pillLeft + fullPillWidth, pillY + pillHeight)
            canvas.drawRoundRect(rect, pillHeight * 0.30f, pillHeight * 0.30f, pill)

            // The TV label fades in from 620 to 900 ms, while the pill is still widening.
            val tvAlpha = easeOut(p(620f, 900f))
            if (tvAlpha > 0f) {
                tvText.alpha = (255 * tvAlpha).toInt()
                canvas.drawText("TV", pillLeft + (fullPillWidth - tvTextWidth) / 2f,
                    baseY - textSize * 0.03f, tvText)
            }
            canvas.restore()
        }

        // Diagonal light sweep across the mark. SRC_ATOP keeps it on the text and
        // pill already drawn into the layer; the backdrop is untouched.
        val sweepProgress = p(1500f, 2150f)
        // Skipped outside the 1500 to 2150 ms window, so no sheen is left behind after the sweep.
        if (sweepProgress > 0f && sweepProgress < 1f) {
            val bandWidth = textSize * 1.4f
            val sweepLeft = lockupX - bandWidth
            // The band centre travels from one band width left of the lockup to one band width
            // past its right edge.
            val sweepCenter = sweepLeft + (lockupWidth + bandWidth * 2f) * easeInOut(sweepProgress)
            sheen.shader = LinearGradient(sweepCenter - bandWidth / 2f, pillY,
                sweepCenter + bandWidth / 2f, pillY + pillHeight * 0.6f,
                intArrayOf(Color.argb(0, 255, 255, 255), Color.argb(200, 180, 220, 255), Color.argb(0, 255, 255, 255)),
                null, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, width, height, sheen)
        }

        // Composites the layer before the rule is drawn, so the sheen never touches the rule.
        canvas.restoreToCount(textLayer)

        // Blue rule draws under the mark.
        val lineProgress = easeOut(p(1500f, 2100f))
        if (lineProgress > 0f) {
            // The rule grows outward from the centre to 70% of the lockup width, while the
            // gradient always spans that full length.
            val lineHalf = lockupWidth * 0.35f * lineProgress
            glow.shader = LinearGradient(cx - lockupWidth * 0.35f, 0f, cx + lockupWidth * 0.35f, 0f,
                intArrayOf(Color.argb(0, 10, 132, 255), accent, Color.argb(0, 10, 132, 255)),
                null, Shader.TileMode.CLAMP)
            // Paint alpha scales the shader's colours; it is reset to 255 afterwards because the
            // background glow reuses this Paint on the next frame.
            glow.alpha = (200 * lineProgress).toInt()
            canvas.drawRect(cx - lineHalf, pillY + pillHeight + textSize * 0.45f,
                cx + lineHalf, pillY + pillHeight + textSize * 0.45f + max(2f, height * 0.0025f), glow)
            glow.alpha = 255
        }

        // Pops the exit alpha layer and the scale saved at the top of onDraw.
        if (exitProgress > 0f) canvas.restore()
    }

    companion object {
        const val EXIT_MS = 520f
        // Time (ms) at which onReady is invoked.
        const val READY_AT = 2300f
    }
}

/*
 * Renders a spectrum as a strip of coloured vertical bars on an Android view, with right-aligned
 * text labels over it. setParameter and setSpectrumData supply the value bounds and the samples.
 * drawBackground paints the bars into an off-screen bitmap, which onSizeChanged, update and
 * translate rebuild, and onDraw copies that bitmap to the screen before adding the description
 * rows and the optional highlight labels. translate slides the wavelength window inside the full
 * bounds, while the y window stays fixed. setParameter, setSpectrumData and setVisibleArea only
 * store values, so update must follow them before the bars change.
 */
package com.landetor.nobiscolorimetry.ciediagrams

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.landetor.nobiscolorimetry.others.StrProcess

// number of vertical lines drawn across the width of the background
private const val zoomLimit = 600

class SpectrumBackground(context: Context, attrs: AttributeSet) : View(context, attrs) {

    // ----------------------------------------------------------------
    // Attributes
    // ----------------------------------------------------------------
    private val mDotPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Every branch in drawBackground replaces this colour for its bar, so no bar is drawn in
        // this grey.
        color = Color.GRAY
        // Bars are 4 px wide and spaced mWidth / 600 apart, so neighbouring bars overlap on
        // content narrower than 2400 px.
        strokeWidth = 4f
        strokeCap = Paint.Cap.ROUND
    }
    private val mTextPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 25f
    }
    /**
     * onDraw draws the two highlight labels only while this is true; highLightValueSelect sets it
     * and noHighLight clears it.
     */
    private var isHighlightValueUpdate: Boolean = false
    /**
     * Printed before the highlighted y value, as in "name: 0.1235".
     */
    var yValueString: String = ""
    private var highlightX = 0f
    private var highlightY = 0f
    /**
     * Digits after the decimal point for the highlighted y value; 4 turns 0.123456 into 0.1235.
     */
    var yDecimalPlace: Int = 4

    /**
     * Created only once the view has a positive content size; onDraw draws nothing until then.
     */
    private lateinit var bitmap: Bitmap
    private val lines =  mutableListOf<String>()
    private val rectForTextDraw = Rect()
    /**
     * Samples paired by index; drawBackground reads spectrum[j + 1] for each j below
     * waveLength.lastIndex, so spectrum needs at least as many entries.
     */
    private var waveLength: ShortArray = shortArrayOf()
    private var spectrum: FloatArray = floatArrayOf()
    /**
     * Holds the last drag distance converted by translate, in wavelength units; translate
     * subtracts it to get the step since its previous call.
     */
    var xOffset = 0f
    /**
     * Window currently shown: x in wavelengths, y in spectrum values, which drawBackground maps
     * onto the bitmap height.
     */
    private var maxX = 0f
    private var minX = 0f
    private var maxY = 0f
    private var minY = 0f
    /**
     * Content size without padding, which is also the bitmap size.
     */
    private var mWidth: Float = 0f
    private var mHeight: Float = 0f
    /**
     * Full bounds from setParameter; translate keeps the x window inside allMinX..allMaxX.
     */
    private var allMaxX = 0f
    private var allMaxY = 0f
    private var allMinX = 0f
    private var allMinY = 0f
    var textSize: Float = 25f
        set(value) {
            // The paint is resized so measurements in onDraw match, but the view is not
            // invalidated here.
            field = value
            mTextPaint.textSize = value
        }
    /**
     * Distance from the right edge where the text column starts, recomputed on every onDraw.
     */
    private var offsetRight = 0f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val xPadding = (paddingLeft + paddingRight).toFloat()
        val yPadding = (paddingTop + paddingBottom).toFloat()
        val newW = w - xPadding
        val newH = h - yPadding
        // Rebuilds only when the padded size changes; 1080 px wide with 16 px padding on each side
        // gives 1048.
        if(mWidth != newW || mHeight != newH) {
            mWidth = newW
            mHeight = newH
            drawBackground(minX, maxX, minY, maxY)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (::bitmap.isInitialized) {
            canvas.drawBitmap(bitmap, 0f, 0f, null)
            // measure the highlight labels to find the offset from the right border
            val xValueString = String.format("%.0f", highlightX)
            // Both widths are measured even when no highlight is shown, so the column always
            // leaves room for the highlight text; the wider one, plus one textSize, wins.
            val drawRightBorderOffsetOnX = mTextPaint.measureText("wavelength: $xValueString nm")
                .plus(textSize)
            val yValue = String.format("%.${yDecimalPlace}f", highlightY)
            val drawRightBorderOffsetOnY = mTextPaint.measureText("$yValueString: $yValue")
                .plus(textSize)
            offsetRight = if (drawRightBorderOffsetOnX > drawRightBorderOffsetOnY)
                drawRightBorderOffsetOnX else drawRightBorderOffsetOnY
            ("wavelength".let{
                // Only the bounds height of "wavelength" is used, as a fixed offset for the first
                // row.
                mTextPaint.getTextBounds("wavelength", 0, it.length, rectForTextDraw)
            })

            var drawHeight: Float
            var i = 0
            mTextPaint.let {
                // Wrap width is the column width without the added textSize margin.
                for(str in StrProcess.canvasTextAutoPositioning(lines, offsetRight - textSize, it)) {

                    // Rows start two textSize steps down, leaving the first two rows to the
                    // highlight labels; with mHeight 400, textSize 25 and bounds 18 px tall, row 0
                    // sits at 20 + 50 + 18 = 88.
                    drawHeight = mHeight * 0.05f + (i + 2) * textSize + rectForTextDraw.height()
                    canvas.drawText(str, mWidth - offsetRight, drawHeight, mTextPaint)
                    i++
                }
            }

            if (isHighlightValueUpdate) {
                val xValue = String.format("%.0f", highlightX)
                var yAxisValue = "wavelength: $xValue nm"
                canvas.drawText(yAxisValue, mWidth - offsetRight,
                    rectForTextDraw.height().toFloat() + mHeight * 0.05f, mTextPaint)
                yAxisValue = String.format("%." + yDecimalPlace + "f", highlightY)
                yAxisValue = "$yValueString: $yAxisValue"
                canvas.drawText(yAxisValue, mWidth - offsetRight,
                    mHeight * 0.05f + textSize + rectForTextDraw.height(), mTextPaint)
            }
        }
    }

    private fun drawBackground(minX: Float, maxX: Float, minY: Float, maxY: Float) {
        // With no laid-out size there is nothing to draw into, and any previous bitmap stays.
        if(mWidth <= 0  || mHeight <= 0) return

        // A fresh bitmap on each call, so bars from an earlier window never remain.
        bitmap = Bitmap.createBitmap(mWidth.toInt(), mHeight.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        var height: Float
        var startWaveLengthIndex = 0
        val xRange = maxX - minX

        // Each bar samples one wavelength; with minX 380 and maxX 680, bar 100 sits at 380 + 100 /
        // 600 * 300 = 430.
        for (i in 0 until zoomLimit) {
            val ratio = i.toFloat() / zoomLimit
            val x = minX + ratio * xRange
            height = mHeight
            var wRed: Float
            var wGreen: Float
            var wBlue: Float
            // Piecewise gradient over 380..740 where delta is the fraction through the band; any
            // other x is black.
            when {
                (x >= 380f && x < 488f) -> {
                    // from violet => blue
                    val delta = (x - 380f) / 108f
                    // At x 434, delta is 0.5, giving rgb(34, 63, 204).
                    wRed = 68 * ((488 - x) / 108f)
                    wGreen = 0x7F * delta
                    wBlue = (delta * 0xFF) + ((488 - x) / 108f * 0x99)
                    mDotPaint.color = Color.rgb(wRed.toInt(), wGreen.toInt(), wBlue.toInt())
                }
                (x >= 488f && x < 500f) -> {
                    // from blue => cyan
                    val delta = (x - 488f) / 12f
                    wRed = 0f
                    wBlue = 0xFF.toFloat()
                    // delta and (500 - x) / 12 sum to 1, so blue stays 255 while green climbs from
                    // 127 to 255.
                    val w1 = delta * wBlue + (500 - x) / 12f * wBlue
                    val w2 = delta * 0xFF + (500 - x) / 12f * 0x7F
                    mDotPaint.color = Color.rgb(wRed.toInt(), w2.toInt(), w1.toInt())
                }
                (x >= 500f && x < 549f) -> {
                    // from cyan => green
                    val delta = (x - 500f) / 49f
                    wBlue = 0xFF.toFloat()
                    wRed = 0f
                    // Green stays 255 across the band while w1 fades blue from 255 to 0.
                    wGreen = delta * 0xFF + (549 - x) / 49f * wBlue
                    val w1 = delta * wRed + (549 - x) / 49f * wBlue
                    mDotPaint.color = Color.rgb(wRed.toInt(), wGreen.toInt(), w1.toInt())
                }
                (x >= 549f && x < 570f) -> {
                    // from green => yellow
                    val delta = (x - 549f) / 21f
                    wGreen = 0xFF.toFloat()
                    // Red rises from 0 to 255 while w1 keeps green at 255.
                    wRed = delta * wGreen
                    val w1 = delta * wGreen + (570 - x) / 21f * wGreen
                    mDotPaint.color = Color.rgb(wRed.toInt(), w1.toInt(), 0)
                }
                (x >= 570f && x < 610f) -> {
                    // from yellow => orange
                    val delta = (x - 570f) / 40f
                    wRed = 0xFF.toFloat()
                    // Green falls from 255 to 128 at 610 while red stays 255.
                    wGreen = ((610 - x) / 40f) * wRed + 0x80 * delta
                    val w1 = delta * wRed + ((610 - x) / 40f) * wRed
                    mDotPaint.color = Color.rgb(w1.toInt(), wGreen.toInt(), 0)
                }
                (x >= 610f && x < 740f) -> {
                    // from orange => red
                    val delta = (x - 610f) / 130f
                    wRed = 0xFF.toFloat()
                    // Green falls from 128 to 0 at 740.
                    wGreen = ((740 - x) / 130f) * 0x80
                    val w1 = delta * wRed + ((740 - x) / 130f) * wRed
                    mDotPaint.color = Color.rgb(w1.toInt(), wGreen.toInt(), 0)
                }
                else -> {
                    // out of visible
                    // set to black
                    mDotPaint.color = Color.BLACK
                }
            }
            // set up height of visualization dot
            val waveLengthHalf = waveLength.lastIndex
            // Search resumes at the last matched segment because x grows with i when maxX > minX,
            // which needs ascending wavelengths; with fewer than two samples or no matching
            // segment, height stays mHeight and the bar has zero length.
            for (j in startWaveLengthIndex until waveLengthHalf) {
                if (x >= waveLength[j] && x < waveLength[j + 1]) {
                    // Linear interpolation: between (500, 0.2) and (510, 0.4), x 505 gives k 0.02
                    // and a value of 0.3.
                    val k = (spectrum[j + 1] - spectrum[j]) / (waveLength[j + 1] - waveLength[j])
                    val spectrumTemp = k * (x - waveLength[j]) + spectrum[j]
                    // maxY maps to the top; with minY 0, maxY 1 and mHeight 400, a value of 0.3
                    // lands at 0.7 * 400 + 4 = 284.
                    height = (maxY - spectrumTemp) / (maxY - minY) * mHeight + 4f
                    startWaveLengthIndex = j
                    break
                }
            }
            canvas.drawLine(i.toFloat() / zoomLimit * mWidth,
                mHeight,
                i.toFloat() / zoomLimit * mWidth,
                height,
                mDotPaint)
        }
    }

    /**
     * Translate the current visible bound of wavelength
     * @param dX a change of screen visible spectrum
     */
    fun translate(dX: Float) {
        // translate
        val rawXRange = maxX - minX
        // change between two screen
        val deltaX = dX / mWidth * rawXRange
        // translated x
        val translatedX = deltaX - xOffset
        // xOffset becomes deltaX, so dX is read as the total drag since xOffset was last 0: with
        // mWidth 600, a 300 nm window and dX 60, deltaX is 30, and if xOffset was 20 the window
        // moves 10; the stored step is the one before clamping.
        xOffset += translatedX

        // visible spectrum after translated
        var newMaxX = maxX + translatedX
        var newMinX = minX + translatedX

        // Clamping keeps the window width and pins whichever edge would leave allMinX..allMaxX.
        when {
            translatedX < 0 -> {
                if(newMinX < allMinX) {
                    newMinX = allMinX
                    newMaxX = newMinX + rawXRange
                }
            }
            translatedX >= 0 -> {
                if(newMaxX > allMaxX) {
                    newMaxX = allMaxX
                    newMinX = newMaxX - rawXRange
                }
            }
        }

        // The bitmap is built from the new bounds passed as arguments before they are stored in
        // maxX and minX.
        drawBackground(newMinX, newMaxX, minY, maxY)

        maxX = newMaxX
        minX = newMinX
        invalidate()
    }

    /**
     * Mandatory to call this function before showing the spectrum background
     */
    fun setSpectrumData(waveLength: ShortArray, spectrum: FloatArray) {
        // The arrays are kept by reference and nothing redraws; call update to see the bars.
        this.spectrum = spectrum
        this.waveLength = waveLength
    }

    /**
     * Show the description beside graphic. Support newline, use '\n' to add new line
     */
    fun drawDescription(description: String) {
        // An empty description still yields one empty row.
        val splitList = description.split('\n')
        lines.clear()
        for(str in splitList) {
            lines.add(str)
        }
        invalidate()
    }

    /**
     * Redraw background
     */
    fun update() {
        drawBackground(minX, maxX, minY, maxY)
        invalidate()
    }

    /**
     * Set up visible range of background
     */
    fun setParameter(minX: Float, maxX: Float, minY: Float, maxY: Float) {
        // Sets the limits for translate and the visible window to the same bounds, without
        // redrawing.
        this.allMaxX = maxX
        this.allMaxY = maxY
        this.allMinX = minX
        this.allMinY = minY
        this.maxX = maxX
        this.maxY = maxY
        this.minX = minX
        this.minY = minY
    }

    /**
     * Set the x offset of view point.
     */
    @Deprecated("This function is deprecated and will be remove in next version")
    fun xOffset(ox: Float) {
        xOffset = ox
    }

    /**
     * Get a current visible area [minX, maxX, minY, maxY]
     */
    fun getVisibleArea(): FloatArray {
        // A new array each call, in the order minX, maxX, minY, maxY.
        return floatArrayOf(minX, maxX, minY, maxY)
    }

    /**
     * Set a visible area
     */
    fun setVisibleArea(minX: Float, maxX: Float) {
        // Only the x window changes, with no clamping to the limits and no redraw.
        this.maxX = maxX
        this.minX = minX
    }

    /**
     * Clear the background bitmap
     */
    fun clear() {
        // As in drawBackground, nothing is made before layout, when the sizes are still zero.
        if(mWidth <= 0  || mHeight <= 0) return
        // A new bitmap starts transparent, so the bars vanish while onDraw still draws the text.
        bitmap = Bitmap.createBitmap(mWidth.toInt(), mHeight.toInt(), Bitmap.Config.ARGB_8888)
        invalidate()
    }

    /**
     * Set x and y value of highlight
     */
    fun highLightValueSelect(x: Float, y: Float) {
        highlightX = x
        highlightY = y
        // Values are formatted only in onDraw.
        isHighlightValueUpdate = true
        invalidate()
    }

    /**
     * Replace y value of highlight to source wave
     */
    fun highLightValueUpdate() {
        for(i in waveLength.indices) {
            // Exact float comparison, so only an x equal to a stored short wavelength such as 550f
            // matches; with no match, highlightY is kept and nothing redraws.
            if(waveLength[i].toFloat() == highlightX) {
                if (highlightY != spectrum[i]) {
                    highlightY = spectrum[i]
                }
                invalidate()
            }
        }
    }

    /**
     * Remove high light value view from graphic
     */
    fun noHighLight() {
        // The label values are kept, and onDraw still reserves their width in offsetRight.
        isHighlightValueUpdate = false
        invalidate()
    }

    /**
     * Redraw graphic
     */
    fun notifySettingChange() {
        // Needed after changing textSize, yValueString or yDecimalPlace, which do not invalidate
        // on their own.
        invalidate()
    }
}

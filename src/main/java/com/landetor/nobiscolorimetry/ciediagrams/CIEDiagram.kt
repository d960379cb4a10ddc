/*
 * Provides the base for custom Android views that plot one CIE data point: it reads showText and
 * showGrid from XML attributes, builds the shared paints, and holds the layer bitmaps, description
 * lines and last XYZ data that subclasses draw with. When the size inside the padding changes to a
 * new positive value, onSizeChanged records it, sets shouldDraw and calls drawData with the stored
 * data and then drawBackground, while redraw calls the same two in the opposite order. Property
 * setters change a paint or flag and then re-run drawGridLayer or drawDataLayer before invalidate,
 * so these layer calls can arrive before any size is known. The companion object holds stateless
 * XYZ and Lab conversions and an XYZ to 8-bit RGB transform with clipping.
 */
package com.landetor.nobiscolorimetry.ciediagrams

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View

import com.landetor.nobiscolorimetry.R

import kotlin.math.pow

/**
 * Abstract class of the Commission internationale de l'éclairage (CIE) upon which all CIEDiagrams
 * are based.
 */
abstract class CIEDiagram(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /*___________________________________________________________________________________
    * View Settings
    *___________________________________________________________________________________
    */
    // Views dimensions
    protected var mWidth: Float = 0f
    /**
     * Together with mWidth, holds the view size minus padding; both stay 0 until onSizeChanged
     * sees a positive content size.
     */
    protected var mHeight: Float = 0f

    // data points
    protected var shouldDraw: Boolean = false
    /**
     * Reference white for Lab conversion; these defaults equal getColorSpaceWhitePoint(SRGB), even
     * though _colorSpace defaults to CIERGB.
     */
    protected var xN: Float = 95.047f
    protected var yN: Float = 100f
    protected var zN: Float = 108.883f

    // viewport
    protected var initialFlag: Boolean = false
    protected var offsetRight: Float = 0.0F

    /*___________________________________________________________________________________
     * View Attributes
     *___________________________________________________________________________________
     */
    protected var mShowText: Boolean = false
    protected var mShowGrid: Boolean = false
    /**
     * Applied to mTextPaint only; mGridTextPaint keeps its own fixed 25f size even when textSize
     * changes.
     */
    protected var _textSize: Float = 25f
    protected var _decimalPlace: Int = 4
    private var _xPad = 40f
    private var _yPad = 38f
    /**
     * Setting xPad or yPad clears this flag, and only enableAutoPadding sets it back to true.
     */
    private var _autoPadding = true
    /**
     * Only stored; changing colorSpace triggers no layer rebuild or invalidate.
     */
    private var _colorSpace: CIEColorSpace = CIEColorSpace.CIERGB

    /*___________________________________________________________________________________
     * Graphics
     *___________________________________________________________________________________
     */
    protected val mPointPaint: Paint
    protected val mDotPaint: Paint
    protected val mGridPaint: Paint
    protected val mGridTextPaint: Paint
    protected val mTextPaint: Paint
    protected val mClearPaint: Paint
    protected var bitmapGridLayer: Bitmap? = null
    protected var bitmapDataLayer: Bitmap? = null
    protected var bitmap: Bitmap? = null

    /*___________________________________________________________________________________
     * Data/Description
     *___________________________________________________________________________________
     */
    // Necessary for re-displaying after shape changes
    protected var haveData: Boolean = false
    /**
     * Filled by drawDescription with one entry per newline-separated segment, so the description
     * can be drawn again after a size change.
     */
    protected val lines: MutableList<String> = ArrayList()

    /*___________________________________________________________________________________
     * Current Position of point
     *___________________________________________________________________________________
     */
    // XY coordinates at the graph. Used internally.
    protected var xPos: Float = 0f
    protected var yPos: Float = 0f

    /*___________________________________________________________________________________
     * Data variables
     *___________________________________________________________________________________
     */
    // XYZ coordinates
    protected var xData: Float = 0.31271f
    /**
     * Last data point, which onSizeChanged and redraw pass back into drawData; the three defaults
     * sum to 1.0.
     */
    protected var yData: Float = 0.32902f
    protected var zData: Float = 0.35827f


    init {
        // The TypedArray must be recycled even if a read throws, hence the finally; both flags
        // fall back to false when the attribute is absent.
        val array = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.CIEDiagram,
                0, 0)

        try {
            mShowText = array.getBoolean(R.styleable.CIEDiagram_showText, false)
            mShowGrid = array.getBoolean(R.styleable.CIEDiagram_showGrid, false)
        } finally {
            array.recycle()
        }

        mPointPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.BLACK
            strokeWidth = 4f
        }

        mDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.GRAY
            strokeWidth = 8f
            strokeCap = Paint.Cap.ROUND
        }

        mGridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.GRAY
            strokeWidth = 2f
            strokeCap = Paint.Cap.ROUND
        }

        mGridTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 25f
        }

        // Reads _textSize, which is already 25f here because the property initializers above run
        // before this init block.
        mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = _textSize
        }

        // With the CLEAR xfermode, anything drawn with this paint erases pixels to transparent
        // instead of painting, so its color has no visible effect.
        mClearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.TRANSPARENT
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            strokeWidth = 40f
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Padding is subtracted so mWidth and mHeight describe the drawable area; e.g. w=500 with
        // 20 left and 20 right padding gives 460.
        val xPadding = (paddingLeft + paddingRight).toFloat()
        val yPadding = (paddingTop + paddingBottom).toFloat()

        val newWidth = w - xPadding
        val newHeight = h - yPadding

        // Redraws only when the content size really changed and is positive; a same-size call, or
        // padding that consumes the whole view, keeps the old size and sets shouldDraw to false.
        if ((mWidth != newWidth || mHeight != newHeight) &&
                newWidth > 0 && newHeight > 0) {

            mWidth = newWidth
            mHeight = newHeight

            shouldDraw = true

            // The stored point is drawn first and the background second, so both are rebuilt for
            // the new size; redraw uses the reverse order.
            drawData(
                    xData,
                    yData,
                    zData
            )
            drawBackground()
        } else {
            shouldDraw = false
        }
    }

    /**
     * Draw the CIE diagram gridlines
     */
    protected abstract fun drawGridLayer()

    /**
     * Responsible for drawing the user inputted data point on the [bitmapDataLayer]
     *
     * @see [drawData] for parameters and usage
     */
    protected abstract fun drawDataLayer()

    /**
     * Draw background elements onto bitmap.
     */
    protected abstract fun drawBackground()

    /**
     * Sets the text paint colors based upon color parameter given.
     * @param color: color to set text to.
     */
    protected open fun setTextPaintColor(color: Int) {
        // Both text paints change, but only drawDataLayer is re-run here.
        mTextPaint.color = color
        mGridTextPaint.color = color

        drawDataLayer()
        invalidate()
    }

    /**
     * Enables auto-padding.
     */
    protected open fun enableAutoPadding() {
        // Only sets the flag; existing xPad and yPad values stay until autoPadding runs.
        _autoPadding = true
    }

    /**
     * Sets the grid paint color based upon color parameter given.
     * @param color: color to set the grid to.
     */
    protected open fun setGridPaintColor(color: Int) {
        mGridPaint.color = color

        // Rebuilds the grid layer with the new paint, then invalidate schedules a redraw of the
        // view.
        drawGridLayer()
        invalidate()
    }

    /**
     * Sets the default autoPadding value based upon the size of the view.
     */
    protected abstract fun autoPadding()

    /*___________________________________________________________________________________
     * CIE Conversion functions
     *___________________________________________________________________________________
     */

    /**
     * Contains all of the CIE color conversion functions.
     */
    companion object {

        // Each tristimulus is divided by its reference white and passed through valueTransform;
        // XYZ equal to the white point gives ratios of 1, so L=116-16=100, a=0 and b=0.
        fun xyzToLab(xL: Float, yL: Float, zL: Float, xN: Float, yN: Float, zN: Float): FloatArray {
            return floatArrayOf(
                    116 * valueTransform(yL / yN) - 16, // L
                    500 * (valueTransform(xL / xN) - valueTransform(yL / yN)), // a
                    200 * (valueTransform(yL / yN) - valueTransform(zL / zN)) // b
            )
        }

        // Inverts xyzToLab: fy=(L+16)/116, fx=fy+a/500, fz=fy-b/200, each mapped back by
        // inverseValueTransform and scaled by the white point, so L=100, a=b=0 returns xN, yN, zN.
        fun labToXyz(l: Float, a: Float, b: Float, xN: Float, yN: Float, zN: Float): FloatArray {
            return floatArrayOf(
                    inverseValueTransform((l + 16f) / 116f + a / 500f) * xN, // X
                    inverseValueTransform((l + 16f) / 116f) * yN, // Y
                    inverseValueTransform((l + 16f) / 116f - b / 200f) * zN // Z
            )
        }

        // Cube root above the threshold (6/29)^3, linear segment below it so the slope stays
        // finite near 0; e.g. t=0.001 gives 7.787*0.001+0.1379 ≈ 0.1457.
        private fun valueTransform(t: Float): Float {
            return if (t > 0.00885645) {
                t.toDouble().pow((1f / 3f).toDouble()).toFloat() // cube root
            } else {
                (1f / 3f) * (29f / 6f).pow(2f) * t + (4f / 29f)
            }
        }

        // Threshold 6/29 is where the cube of valueTransform meets its linear part; below it the
        // line is inverted, e.g. t=0.1457 gives 0.1284*(0.1457-0.1379) ≈ 0.001.
        private fun inverseValueTransform(t: Float): Float {
            return if (t > 0.2068966) {
                t.toDouble().pow(3).toFloat()
            } else {
                (3f * (6f / 29f).pow(2f)) * (t - 4f / 29f)
            }
        }

        /**
         * Transforms XYZ vector to RGB color space. The numbers involved here are literal
         * constants for different colour space.
         */
        fun xyzTransform(
                xL: Float,
                yL: Float,
                zL: Float,
                normalizeTo: CIENormalizeRegion = CIENormalizeRegion.NORMALIZE_TO_100,
                colorSpace: CIEColorSpace = CIEColorSpace.CIERGB
        ): IntArray {
            //prenormalized x,y,z values
            val xNorm: Float
            val yNorm: Float
            val zNorm: Float

            // NORMALIZE_TO_100 expects XYZ on a 0 to 100 scale, e.g. Y=100 becomes 1.0, while
            // NORMALIZE_TO_1 passes values through; both branches feed 0 to 1 scale values into
            // the matrices.
            when (normalizeTo) {
                CIENormalizeRegion.NORMALIZE_TO_100 -> {
                    xNorm = xL / 100
                    yNorm = yL / 100
                    zNorm = zL / 100
                }
                CIENormalizeRegion.NORMALIZE_TO_1 -> {
                    xNorm = xL
                    yNorm = yL
                    zNorm = zL
                }
            }

            when (colorSpace) {
                CIEColorSpace.SRGB -> {
                    // Linear-light RGB; components can fall below 0 or above 1 for colors outside
                    // the gamut.
                    var rLin = 3.2410f * xNorm + -1.5374f * yNorm + -0.4986f * zNorm
                    var gLin = -0.9692f * xNorm + 1.8760f * yNorm + 0.0416f * zNorm
                    var bLin = 0.0556f * xNorm + -0.2040f * yNorm + 1.0570f * zNorm

                    // Piecewise gamma encoding; negative inputs take the linear branch, so pow
                    // never sees a negative base, and e.g. rLin=0.5 gives 1.055*0.5^(1/2.4)-0.055
                    // ≈ 0.735.
                    var rs = if (rLin <= 0.00304) 12.92f * rLin else 1.055f * rLin.toDouble().pow((1f / 2.4f).toDouble()).toFloat() - 0.055f
                    var gs = if (gLin <= 0.00304) 12.92f * gLin else 1.055f * gLin.toDouble().pow((1f / 2.4f).toDouble()).toFloat() - 0.055f
                    var bs = if (bLin <= 0.00304) 12.92f * bLin else 1.055f * bLin.toDouble().pow((1f / 2.4f).toDouble()).toFloat() - 0.055f

                    // Clamping after encoding keeps the scaled results within 0 to 255.
                    rs = when {
                        rs > 1 -> 1f
                        rs < 0 -> 0f
                        else -> rs
                    }

                    gs = when {
                        gs > 1 -> 1f
                        gs < 0 -> 0f
                        else -> gs
                    }

                    bs = when {
                        bs > 1 -> 1f
                        bs < 0 -> 0f
                        else -> bs
                    }

                    // toInt truncates, so 0.999 gives 254 and only exactly 1.0 reaches 255.
                    return intArrayOf((255 * rs).toInt(), (255 * gs).toInt(), (255 * bs).toInt())
                }

                CIEColorSpace.CIERGB -> {
                    // No gamma step here: the linear matrix output is clipped and scaled directly.
                    var rs = 2.3706744f * xNorm + -0.9000405f * yNorm + -0.4706338f * zNorm
                    var gs = -0.5138850f * xNorm + 1.4253036f * yNorm + 0.0885814f * zNorm
                    var bs = 0.0052982f * xNorm + -0.0146949f * yNorm + 1.0093968f * zNorm

                    // clip if out of range
                    rs = when {
                        rs < 0 -> 0f
                        rs > 1 -> 1f
                        else -> rs
                    }

                    gs = when {
                        gs < 0 -> 0f
                        gs > 1 -> 1f
                        else -> gs
                    }

                    bs = when {
                        bs < 0 -> 0f
                        bs > 1 -> 1f
                        else -> bs
                    }

                    return intArrayOf((255 * rs).toInt(), (255 * gs).toInt(), (255 * bs).toInt())
                }
            }
        }

        // Returned values are on the 0 to 100 scale that xyzToLab expects; for CIERGB all three
        // components are equal.
        fun getColorSpaceWhitePoint(colorSpace: CIEColorSpace): FloatArray {
            when (colorSpace) {
                CIEColorSpace.SRGB -> {
                    return floatArrayOf(95.047f, 100f, 108.883f)
                }
                CIEColorSpace.CIERGB -> {
                    return floatArrayOf(100f, 100f, 100f)
                }
            }
        }
    }

    /*___________________________________________________________________________________
     * Optional Drawing tools if need for text
     *___________________________________________________________________________________
     */

    /**
     * Draws a description onto the graph, replacing any previous one.
     * Separate lines with '\n'.
     *
     * @param description: Descriptions separated by newlines.
     * @param updateImmediately: Optional update immediately; reduces performance slightly.
     */
    open fun drawDescription(description: String, updateImmediately: Boolean = false) {
        // Split lines by the newline and add to lines array
        lines.clear()
        // split keeps empty segments, so "a\n\nb" yields three lines and an empty description
        // yields one empty line.
        description.split('\n').forEach {
            lines.add(it)
        }
        // Display immediately for the convenience of API user
        if (updateImmediately) {
            drawDataLayer()
        }
        invalidate()
    }

    /**
     * Redraws the bitmap and data points.
     */
    open fun redraw() {
        // Uses the stored size and data without checking shouldDraw, so calling it before the
        // first layout draws with mWidth and mHeight still 0.
        drawBackground()
        drawData(
                xData,
                yData,
                zData
        )
    }

    var showGrid: Boolean
        set(value) {
            mShowGrid = value
            // The grid layer is rebuilt whether the grid is being turned on or off.
            drawGridLayer()
            invalidate()
        }
        get() {
            return mShowGrid
        }

    var showText: Boolean
        set(value) {
            mShowText = value

            drawDataLayer()

            invalidate()
        }
        get() {
            return mShowText
        }

    var textColor: Int
        get() {
            return mTextPaint.color
        }
        set(value) {
            setTextPaintColor(value)
        }

    var textSize: Float
        get() {
            return _textSize
        }
        set(value) {
            _textSize = value
            mTextPaint.textSize = value

            drawDataLayer()

            invalidate()
        }


    var gridColor: Int
        get() {
            return mGridPaint.color
        }
        set(value) {
            setGridPaintColor(value)
        }

    var decimalPlace: Int
        get() {
            return _decimalPlace
        }
        set(value) {
            _decimalPlace = value

            // The data layer is rebuilt at once so any text it draws reflects the new value.
            drawDataLayer()

            invalidate()
        }

    var xPad: Float
        get() {
            return _xPad
        }
        set(value) {
            // Switches auto-padding off and triggers no redraw; the value takes effect on the next
            // draw call.
            _autoPadding = false
            _xPad = value
        }

    var yPad: Float
        get() {
            return _yPad
        }
        set(value) {
            _autoPadding = false
            _yPad = value
        }

    val autoPadding: Boolean
        get() {
            return _autoPadding
        }

    var colorSpace: CIEColorSpace
        get() {
            return _colorSpace
        }
        set(value) {
            _colorSpace = value
        }


    /*___________________________________________________________________________________
    * Primary Draw Method, to be defined in sub-classes
    *___________________________________________________________________________________
    */

    /**
     * Draws the data on the bitmap. Arguments can have different meanings for different CIE
     * schemes therefore is not implemented here.
     *
     * @see [xyzTransform] for color conversions.
     *
     * @param xL: CIE Data point.
     * @param yL: CIE Data point.
     * @param zL: CIE Data point.
     */
    abstract fun drawData(xL: Float, yL: Float, zL: Float)
}

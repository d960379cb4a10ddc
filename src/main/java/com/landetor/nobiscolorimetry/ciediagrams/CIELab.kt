/*
 * Shows a colour sample as a point on a CIE L*a*b* diagram inside a custom Android view, in one of
 * three layouts: an a*b* disc, an a*b* square with a labelled grid, or a disc with an L* bar.
 * drawData turns a measured XYZ triple into L*, a*, b* against a reference white, maps them to
 * pixel positions for the current mode and rebuilds the data bitmap. drawBackground computes the
 * gamut picture on a Default-dispatcher coroutine and then draws it on the main thread. onDraw
 * shows nothing until that job sets initialFlag, and then stacks three bitmaps: background, grid
 * (square only) and data. The mode and light-bar setters only store values, which the next
 * background or data redraw uses.
 */
package com.landetor.nobiscolorimetry.ciediagrams

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet

import com.landetor.nobiscolorimetry.others.StrProcess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import kotlin.math.cos
import kotlin.math.sin

/**
 * The CIE L*a*b* chromaticity space widget.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused", "ReplaceJavaStaticMethodWithKotlinAnalog")
class CIELab : CIEDiagram {
    /**
     * Set by both reference setters and cleared by resetReferenceXYZ. While false, drawData
     * rescales the reference white to each sample; while true, drawData also rebuilds the
     * background in the two modes whose background depends on the measured L*.
     */
    private var _haveReference = false // reference state
    private var aStar = 0f // CIElab a*
    private var bStar = 0f // CIElab b*
    private var lStar = 0f // CIElab L*
    /**
     * Pixel x of the L* marker; drawData sets it only in CIRCLE_WITH_LIGHTBAR mode, and only
     * drawDataLayer reads it, in that mode.
     */
    private var lPos = 0f // L* position of L* bar in 2D plane
    /**
     * Fixed L* used to slice the gamut disc in light-bar mode, so that background does not follow
     * the measured L*.
     */
    private var _lValueForCircleLightBar = 100f // L* value of 2D ab plane in CIRCLE_WITH_LIGHTBAR mode
    private var _mode = CIELabMode.CIRCLE_WITH_LIGHTBAR // display mode of CIElab
    /**
     * Paint for the L* marker; drawDataLayer resets its stroke width before every use, so the
     * width set here is only a starting value.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = mWidth - xPad
        color = Color.rgb(204, 0, 0)
    }

    /**
     * The CIELab display mode.
     */
    enum class CIELabMode {
        /**
         * CIRCLE slices the gamut at the measured L*, SQUARE shows the full a*b* grid at the
         * measured L* plus a grid layer, and CIRCLE_WITH_LIGHTBAR slices at
         * _lValueForCircleLightBar and adds an L* bar.
         */
        CIRCLE, SQUARE, CIRCLE_WITH_LIGHTBAR
    }

    /**
     * Starts with the sRGB white as reference and _haveReference false, so until a reference is
     * set, drawData rescales that white to each sample.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        resetReferenceXYZ()
    }

    /**
     * Draws nothing while initialFlag is false; drawBackground clears it, and only the finished
     * background job sets it again. The layers go down in a fixed order so the data point always
     * sits on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!initialFlag) return

        //Draw background
        if (bitmap != null) canvas.drawBitmap(bitmap!!, 0F, 0F, null)

        //Draw gridLayer
        if (bitmapGridLayer != null && _mode == CIELabMode.SQUARE)
            canvas.drawBitmap(bitmapGridLayer!!, 0F, 0F, null)

        //Draw dataLayer
        if (bitmapDataLayer != null)
            canvas.drawBitmap(bitmapDataLayer!!, 0F, 0F, null)
    }

    /**
     * Recomputes the pads for the current mode. If the new pads match the old ones by the test
     * below, it only invalidates; otherwise it stores them and calls enableAutoPadding and redraw.
     */
    override fun autoPadding() {
        when (_mode) {
            CIELabMode.CIRCLE, CIELabMode.CIRCLE_WITH_LIGHTBAR -> {
                val x: Float
                val y: Float
                // Pads make the plot area a square 80% of the shorter side; e.g. 1000×500 gives
                // xPad 600 and yPad 100, leaving 400×400.
                if (mWidth > mHeight) {
                    x = mWidth - mHeight * 0.8F
                    y = mHeight * 0.2F
                } else {
                    x = mWidth * 0.2F
                    y = mHeight - mWidth * 0.8F
                }
                // Compares the integer part plus its remainder mod 5 for new and old pads; e.g. x
                // = 103.7 and xPad = 103.2 both give 103 + 3 = 106, so no redraw happens.
                if ((x.toInt() % 5 + x.toInt()) == (xPad.toInt() % 5 + xPad.toInt()) &&
                    (y.toInt() % 5 + y.toInt()) == (yPad.toInt() % 5 + yPad.toInt())
                ) {
                    invalidate()
                } else {
                    xPad = x
                    yPad = y
                    enableAutoPadding()
                    redraw()
                }
            }

            CIELabMode.SQUARE -> {
                // Pad is the width of the widest label "-128 " plus a fifth of a space, so b*
                // labels drawn at xPad minus their width stay inside the view; yPad copies it.
                val x = mGridTextPaint.measureText("-128 ") + mGridTextPaint.measureText(" ") * 0.2F
                if ((x.toInt() % 5 + x.toInt()) == (xPad.toInt() % 5 + xPad.toInt())) invalidate()
                else {
                    xPad = x
                    yPad = xPad
                    enableAutoPadding()
                    redraw()
                }
            }
        }
    }

    /**
     * Updates the stored reference white if needed, then stores the XYZ sample and L*a*b*. It then
     * maps the sample to xPos/yPos (and lPos) for the current mode, redraws the data layer and
     * either rebuilds the background or invalidates.
     */
    override fun drawData(xL: Float, yL: Float, zL: Float) {
        // Calculate reference XYZ#xN, yN, zN
        // Without a set reference, scale the reference XYZ to the measured Y
        if (!_haveReference && yL > 0F) {
            // With no reference set, the reference white is rescaled so its Y equals the measured
            // Y, keeping its chromaticity; L* then comes out as 100 for every sample. A sample with
            // Y = 0 leaves it as it is, so the white never becomes zero.
            val s = yL / yN
            yN = yL
            xN *= s
            zN *= s
        }

        xData = xL
        yData = yL
        zData = zL

        // Calculate L*a*b* relative to the reference white
        val lab = xyzToLab(xL, yL, zL, xN, yN, zN)
        lStar = lab[0]
        aStar = lab[1]
        bStar = lab[2]

        //Calculate position of L*a*b* in 2D/3D plane
        when (_mode) {
            CIELabMode.CIRCLE -> {
                // Same pad rule as autoPadding, applied here so the point uses pads for the
                // current size before it is placed.
                if (autoPadding) {
                    if (mWidth > mHeight) {
                        xPad = mWidth - mHeight * 0.8F
                        yPad = mHeight * 0.2F
                    } else {
                        xPad = mWidth * 0.2F
                        yPad = mHeight - mWidth * 0.8F
                    }
                    enableAutoPadding()
                }
                // a* from -128 to 128 spans xPad/2 to mWidth - xPad/2; a* = 0 gives (mWidth -
                // xPad)/2 + xPad/2 = mWidth/2, the disc centre drawCircle uses. b* is flipped so
                // +128 is at the top.
                xPos = (aStar + 128F) / 256F * (mWidth - xPad) + xPad / 2F
                yPos =
                    (1 - (bStar + 128F) / 256F) * (mHeight - yPad) + yPad / 2F
            }

            CIELabMode.SQUARE -> {
                if (autoPadding) {
                    xPad =
                        mGridTextPaint.measureText("-128 ") + mGridTextPaint.measureText(" ") * 0.2F
                    yPad = xPad
                    enableAutoPadding()
                }
                val w = mWidth - xPad
                val h = mHeight - yPad
                // a* = -128 lands at xPad + 0.1w and +128 at xPad + 0.9w, the same 0.8/0.1 mapping
                // drawSquare and drawGridLayer use, so point, dots and tick labels line up.
                xPos = (aStar + 128F) / 256F * w * 0.8F + w * 0.1F + xPad
                yPos = (1 - (bStar + 128F) / 256F) * h * 0.8F + h * 0.1F
            }

            CIELabMode.CIRCLE_WITH_LIGHTBAR -> {
                if (autoPadding) {
                    if (mWidth > mHeight) {
                        xPad = mWidth - mHeight * 0.8F
                        yPad = mHeight * 0.2F
                    } else {
                        xPad = mWidth * 0.2F
                        yPad = mHeight - mWidth * 0.8F
                    }
                    enableAutoPadding()
                }
                // Disc spans 80% of the padded area; a* = 0 gives 0.4(mWidth - xPad) + xPad/2 +
                // 0.1(mWidth - xPad) = mWidth/2, matching drawCircleWithLightBar's centre.
                val labWidth = (mWidth - xPad) * 0.8F // width of CIELab diagram
                val labHeight = (mHeight - yPad) * 0.8F // height of CIELab diagram
                xPos =
                    labWidth * (aStar + 128F) / 256F + xPad / 2F + (mWidth - xPad) * 0.1F
                yPos = labHeight * (1F - (bStar + 128F) / 256F) + yPad / 2F
                // L* 0 maps to xPad/2 + 0.1(mWidth - xPad), the left end of the gradient bar, and
                // L* 100 to that plus labWidth, its right end.
                lPos = xPad / 2F + labWidth * lStar / 100F + (mWidth - xPad) * 0.1F
            }
        }

        haveData = true
        // The background is rebuilt only when a reference is set and the mode slices the gamut at
        // the measured L*. Light-bar mode uses a fixed L*, so there an invalidate is enough.
        drawDataLayer()

        //Draw background again if L*a*b* include L* to update
        if (_haveReference && _mode != CIELabMode.CIRCLE_WITH_LIGHTBAR) drawBackground()
        else invalidate()
    }

    /**
     * Replaces the background bitmap and starts the mode's drawing job, which fills it
     * asynchronously.
     */
    override fun drawBackground() {
        // Bitmap.createBitmap throws for a zero width or height, so nothing is built before the
        // view has a size.
        if (mWidth <= 0f || mHeight <= 0f) return
        // Hides the view in onDraw until the new job finishes with this same bitmap.
        initialFlag = false
        bitmap = Bitmap.createBitmap(mWidth.toInt(), mHeight.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap!!)
        when (_mode) {
            CIELabMode.CIRCLE -> drawCircle(canvas)
            CIELabMode.SQUARE -> drawSquare(canvas)
            CIELabMode.CIRCLE_WITH_LIGHTBAR -> drawCircleWithLightBar(canvas)
        }
    }

    /**
     * Builds the SQUARE-mode grid bitmap: a* labels below the plot, b* labels left of it, both
     * axes, and optional grid lines.
     */
    override fun drawGridLayer() {
        if (mWidth <= 0f || mHeight <= 0f) return
        bitmapGridLayer = Bitmap.createBitmap(mWidth.toInt(), mHeight.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmapGridLayer!!)
        val w = mWidth - xPad
        val h = mHeight - yPad
        var offsetGridTextX: Float // for measuring grid text width
        var offsetGridTextY: Float // for measuring grid text height
        var strLabel: String // grid text
        val count = 5 // how many labels grids in length
        for (i in 0 until count) {
            val step = i.toFloat()
            // Steps 0 to 4 give labels -128, -64, 0, 64, 128. Their positions use the same 0.8
            // span and 0.1 margin as drawData's SQUARE branch, and each label is centred by half
            // its measured width.
            strLabel = String.format("%.0f", (step - 2F) * 64F)
            offsetGridTextX = mGridTextPaint.measureText("$strLabel ")
            val rect = Rect()
            mGridTextPaint.getTextBounds(strLabel, 0, strLabel.length, rect)
            offsetGridTextY = rect.height().toFloat()
            // Draw grid and labels for a*
            canvas.drawText(
                strLabel,
                xPad + step / (count - 1) * w * 0.8F - offsetGridTextX / 2 + w * 0.1F,
                h + offsetGridTextY * 1.2F,
                mGridTextPaint
            )
            // Draw grid and labels for b*
            canvas.drawText(
                strLabel,
                xPad - offsetGridTextX,
                h * 0.8F * (1 - step / (count - 1)) + h * 0.1F + offsetGridTextY / 2F,
                mGridTextPaint
            )
        }
        // Draw x-axis, y-axis
        canvas.drawLine(xPad, 0F, xPad, h, mGridPaint)
        canvas.drawLine(xPad, h, xPad + w, h, mGridPaint)
        // Draw grid
        if (mShowGrid) {
            // Grid lines fall every tenth of the whole area from xPad to xPad + w and from 0 to h,
            // not on the 0.8-scaled label positions.
            for (i in 1..10) {
                canvas.drawLine(xPad + w * i / 10F, 0F, xPad + w * i / 10F, h, mGridPaint)
                canvas.drawLine(xPad, h * (1 - i / 10F), xPad + w, h * (1 - i / 10F), mGridPaint)
            }
        }
    }

    /**
     * Rebuilds the data bitmap: a 10 px point at xPos/yPos, the L* marker in light-bar mode, and
     * the optional text column.
     */
    override fun drawDataLayer() {
        if (mWidth <= 0f || mHeight <= 0f) return
        bitmapDataLayer = Bitmap.createBitmap(mWidth.toInt(), mHeight.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmapDataLayer!!)

        //Draw point
        canvas.drawCircle(xPos, yPos, 10F, mPointPaint)

        //Draw L* bar
        if (_mode == CIELabMode.CIRCLE_WITH_LIGHTBAR) {
            // Marker thickness is 5% of the available width; its drawn length is only 20% of that,
            // a short thick tick across the bar at the bar's y.
            paint.strokeWidth = (mWidth - xPad) * 0.05F
            canvas.drawLine(
                lPos - paint.strokeWidth * 0.1F,
                mHeight - yPad / 2F - (mHeight - yPad) * 0.8F * 0.1F,
                lPos + paint.strokeWidth * 0.1F,
                mHeight - yPad / 2F - (mHeight - yPad) * 0.8F * 0.1F,
                paint
            )
        }

        //Draw text
        if (mShowText) {
            // The text column starts offsetRight from the right edge, wide enough for "White
            // Point:D65" plus one text size.
            offsetRight = mTextPaint.measureText("White Point:D65") + _textSize
            val rect = Rect()
            mTextPaint.getTextBounds("CIEL*a*b*", 0, 9, rect)
            canvas.drawText("CIEL*a*b*", mWidth - offsetRight, mHeight * 0.1F + rect.height(), mTextPaint)
            var strLabel = String.format("L*: %." + _decimalPlace + "f", lStar)
            canvas.drawText(
                strLabel,
                mWidth - offsetRight,
                mHeight * 0.1F + _textSize + rect.height(),
                mTextPaint
            )
            strLabel = String.format("a*: %." + _decimalPlace + "f", aStar)
            canvas.drawText(
                strLabel,
                mWidth - offsetRight,
                mHeight * 0.1F + 2 * _textSize + rect.height(),
                mTextPaint
            )
            strLabel = String.format("b*: %." + _decimalPlace + "f", bStar)
            canvas.drawText(
                strLabel,
                mWidth - offsetRight,
                mHeight * 0.1F + 3 * _textSize + rect.height(),
                mTextPaint
            )
            var i = 0
            // Extra rows from lines go through StrProcess.canvasTextAutoPositioning with a width
            // of offsetRight - _textSize, and each returned string is drawn on the next row after
            // b*.
            for (line in StrProcess.canvasTextAutoPositioning(lines, offsetRight - _textSize, mTextPaint)) {
                canvas.drawText(
                    line,
                    mWidth - offsetRight,
                    mHeight * 0.1F + (i + 4) * _textSize + rect.height(),
                    mTextPaint
                )
                i++
            }
        }
    }

    private fun drawCircleWithLightBar(canvas: Canvas) {
        // Keeps the bitmap this job draws into. If drawBackground replaces bitmap before the job
        // ends, the stale job still draws but does not set initialFlag.
        val drawn = bitmap
        val x = (mWidth - xPad) * 0.1F
        val w = (mWidth - xPad) * 0.8F
        val h = (mHeight - yPad) * 0.8F
        // 129 radii (128 down to 0) times 360 degrees is 46440 entries, exactly what the loops
        // fill.
        val colorMemory = IntArray(129 * 360)
        val xPosMemory = FloatArray(129 * 360)
        val yPosMemory = FloatArray(129 * 360)
        var counter = 0
        // The gamut is computed off the main thread into the arrays and drawn afterwards on the
        // main thread. Outer rings come first, so inner rings overlap them.
        GlobalScope.launch(Dispatchers.Default) {
            //Calculate position of graph
            //Calculate whether each point is in sRGB gamut or not
            //Generate circle sRGB graph
            for (r in 128 downTo 0) {
                for (degree in 0 until 360) {
                    // Polar sample: radius r is the chroma in a*b* units and degree the hue angle,
                    // giving a* = px and b* = py.
                    val px = (r * cos(-degree * Math.PI / 180F)).toFloat()
                    val py = (r * sin(-degree * Math.PI / 180F)).toFloat()
                    // With ignore true, a colour is returned for every point, so out-of-gamut
                    // points are still painted and the transparent fallback is not used here.
                    val color = isInsideSRGB(
                        _lValueForCircleLightBar, px, py, true
                    )
                    // px = 0 gives mWidth/2 and py = 0 gives h/2 + yPad/2, the same centre
                    // drawData uses for a* = b* = 0.
                    val drawPositionX = mWidth / 2F + w * px / 256F
                    val drawPositionY = h * (1F - (128F + py) / 256F) + yPad / 2F
                    colorMemory[counter] = color ?: Color.argb(0, 0, 0, 0)
                    xPosMemory[counter] = drawPositionX
                    yPosMemory[counter] = drawPositionY
                    counter++
                }
            }
            GlobalScope.launch(Dispatchers.Main) {
                //Graph need to use GUI thread
                for (i in colorMemory.indices) {
                    mDotPaint.color = colorMemory[i]
                    var factor = w / 256F
                    // Index (128 - r)·360 + degree is above 36000 only for r ≤ 28 (except r = 28
                    // at degree 0), so the innermost rings get 10% larger dots to close gaps.
                    if (i > 36000) factor *= 1.1F
                    // Radius is (w/256)² times the boost; e.g. w = 512 gives 4 px, or 4.4 px on
                    // the inner rings.
                    canvas.drawCircle(
                        xPosMemory[i], yPosMemory[i],
                        w / 256F * factor, mDotPaint
                    )
                }

                // Draw L* bar
                val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    strokeWidth = x * 0.5F
                    strokeCap = Paint.Cap.ROUND
                }
                var k = 0
                while (k < 100) {
                    // 100 segments graded from black to white; k = 0 gives 0 and k = 99 gives 255,
                    // left to right matching lPos.
                    val c = 255 * k / 99
                    gradientPaint.color = Color.rgb(c, c, c)
                    canvas.drawLine(
                        xPad / 2F + w * k / 100F + x,
                        mHeight - yPad / 2F - h * 0.1F,
                        xPad / 2F + w * (k + 1) / 100F + x,
                        mHeight - yPad / 2F - h * 0.1F,
                        gradientPaint
                    )
                    k++
                }

                // Draw x
                val rect = Rect()
                mGridTextPaint.getTextBounds("-a", 0, 2, rect)
                canvas.drawLine(
                    x + xPad / 2F, h / 2F + yPad / 2F,
                    xPad / 2F + x + w, yPad / 2F + h / 2F, mGridPaint
                )
                canvas.drawLine(
                    mWidth / 2F, yPad / 2F,
                    mWidth / 2F, yPad / 2F + h, mGridPaint
                )
                canvas.drawText(
                    "a", x + w + xPad / 2F + rect.width() * 0.5F, h / 2F + yPad / 2F + rect.height() / 2F,
                    mGridTextPaint
                )
                canvas.drawText(
                    "-a", xPad / 2F + x - rect.width() * 1.5F, h / 2F + yPad / 2F + rect.height() / 2F,
                    mGridTextPaint
                )
                canvas.drawText(
                    "b", mWidth / 2F - rect.width() / 2F, yPad / 2F - rect.width() * 0.5F,
                    mGridTextPaint
                )
                canvas.drawText(
                    "-b",
                    mWidth / 2F - rect.width() / 2F, h + yPad / 2F + rect.height() + rect.width() * 0.5F,
                    mGridTextPaint
                )

                // Draw L* labels for L* bar
                canvas.drawText(
                    "0", xPad / 2F + x - rect.width() * 1.5F,
                    mHeight - yPad / 2F - h * 0.1F + x * 0.5F, mGridTextPaint
                )
                canvas.drawText(
                    "100", xPad / 2F + w + x, mHeight - yPad / 2F - h * 0.1F + x * 0.5F,
                    mGridTextPaint
                )
                // initialFlag is set only if no newer background replaced this bitmap meanwhile.
                if (bitmap === drawn) initialFlag = true
                invalidate()
            }
        }
    }

    /**
     * Like drawCircleWithLightBar, but slices at the measured lStar and fills the full padded area
     * without the 0.8 scale.
     */
    private fun drawCircle(canvas: Canvas) {
        val drawn = bitmap
        val w = mWidth - xPad
        val h = mHeight - yPad
        val colorMemory = IntArray(129 * 360)
        val xPosMemory = FloatArray(129 * 360)
        val yPosMemory = FloatArray(129 * 360)
        var counter = 0
        GlobalScope.launch(Dispatchers.Default) {
            // Radii go 0 to 127 outward, so outer rings are drawn last and overlap inner ones.
            for (r in 0..127) {
                for (degree in 0..359) {
                    val px = (r * cos(-degree * Math.PI / 180F)).toFloat()
                    val py = (r * sin(-degree * Math.PI / 180F)).toFloat()
                    val color = isInsideSRGB(lStar, px, py, true)
                    // px = 0 gives xPad/2 + w/2 = mWidth/2, the centre drawData's CIRCLE branch
                    // uses for a* = 0.
                    val drawPositionX = xPad / 2F + w * (128F + px) / 256F
                    val drawPositionY = h * (1F - (128F + py) / 256F) + yPad / 2F
                    colorMemory[counter] = color ?: Color.argb(0, 0, 0, 0)
                    xPosMemory[counter] = drawPositionX
                    yPosMemory[counter] = drawPositionY
                    counter++
                }
            }

            // GUI needs to use GUI thread
            GlobalScope.launch(Dispatchers.Main) {
                for (i in colorMemory.indices) {
                    mDotPaint.color = colorMemory[i]
                    var factor = w / 256F
                    // Here the index is r·360 + degree, so the enlarged dots are the outer rings
                    // with r ≥ 100 (except r = 100 at degree 0).
                    if (i > 36000) factor *= 1.1F
                    canvas.drawCircle(
                        xPosMemory[i], yPosMemory[i],
                        w / 256F * factor, mDotPaint
                    )
                }

                val rect = Rect()
                mGridTextPaint.getTextBounds("-a", 0, 2, rect)

                // Draw x
                canvas.drawLine(xPad / 2F, mHeight / 2F, mWidth - xPad / 2F, mHeight / 2F, mGridPaint)
                // Draw y
                canvas.drawLine(mWidth / 2F, yPad / 2F, mWidth / 2F, mHeight - yPad / 2F, mGridPaint)
                // Draw text
                canvas.drawText(
                    "a",
                    mWidth - xPad / 2F + rect.width() * 0.5F, mHeight / 2F + rect.height() / 2F, mGridTextPaint
                )
                canvas.drawText(
                    "-a",
                    xPad / 2F - rect.width() * 1.5F, mHeight / 2F + rect.height() / 2F, mGridTextPaint
                )
                canvas.drawText(
                    "b",
                    mWidth / 2F - rect.width() / 2F, yPad / 2F - rect.width() * 0.5F, mGridTextPaint
                )
                canvas.drawText(
                    "-b",
                    mWidth / 2F - rect.width() / 2F,
                    mHeight - yPad / 2F + rect.height() + rect.width() * 0.5F,
                    mGridTextPaint
                )
                if (bitmap === drawn) initialFlag = true
                invalidate()
            }
        }
    }

    /**
     * Draws a 257×257 lattice of a*, b* from -128 to 128 at the measured lStar, then builds the
     * grid layer.
     */
    private fun drawSquare(canvas: Canvas) {
        val drawn = bitmap
        val w = mWidth - xPad
        val h = mHeight - yPad
        // One radius for every dot, the larger side over 257; e.g. w = 514 gives 2 px.
        val radius = if (w > h) w / 257 else h / 257
        val colorMemory = IntArray(257 * 257)
        val xPosMemory = FloatArray(257 * 257)
        val yPosMemory = FloatArray(257 * 257)
        var counter = 0
        GlobalScope.launch(Dispatchers.Default) {
            for (i in 0 until 257) {
                for (j in 0 until 257) {
                    // ignore defaults to false, so out-of-gamut points get null and become
                    // transparent dots; only the in-gamut region shows.
                    val color = isInsideSRGB(
                        lStar, (i - 128).toFloat(), (j - 128).toFloat()
                    )
                    // Index i = 0 maps to 0 and i = 256 to w; j is flipped so b* = +128 is at the
                    // top. The 0.8 scale and offsets are applied when drawing, matching drawData.
                    val drawPositionX = i * w / 256F
                    val drawPositionY = h * (1F - j / 256F)
                    colorMemory[counter] = color ?: Color.argb(0, 0, 0, 0)
                    xPosMemory[counter] = drawPositionX
                    yPosMemory[counter] = drawPositionY
                    counter++
                }
            }

            // GUI needs to use GUI thread
            GlobalScope.launch(Dispatchers.Main) {
                for (i in colorMemory.indices) {
                    mDotPaint.color = colorMemory[i]
                    canvas.drawCircle(
                        xPosMemory[i] * 0.8F + w * 0.1F + xPad,
                        yPosMemory[i] * 0.8F + h * 0.1F,
                        radius.toFloat(), mDotPaint
                    )
                }
                if (bitmap === drawn) initialFlag = true
                // The grid is rebuilt only after the dots are drawn, so grid and background always
                // come from the same pads.
                drawGridLayer()
                invalidate()
            }
        }
    }

    /**
     * Check CIELab in/out of sRGB
     * @param ignore If ignore out gamut colors
     * @return Null value means not in sRGB colorSpace (color displayed in screen)
     */
    internal fun isInsideSRGB(lValue: Float, aValue: Float, bValue: Float, ignore: Boolean = false): Int? {
        // Convert L*a*b* to XYZ under the white point of the color space
        val wp = getColorSpaceWhitePoint(colorSpace)
        // Converts L*a*b* to XYZ under the white point of colorSpace, then tests its chromaticity
        // against a piecewise-linear boundary. It returns the converted colour when the point is
        // inside or ignore is set, and null otherwise.
        val lab = labToXyz(
            lValue, aValue, bValue,
            wp[0], wp[1], wp[2]
        )
        // Chromaticity x and y are X and Y over X+Y+Z. If the sum is zero both are NaN, every
        // comparison below is false, and the point counts as outside.
        val xyz = lab[0] + lab[1] + lab[2]
        val x = lab[0] / xyz
        val y = lab[1] / xyz

        // Calculate which range of colors is in sRGB colorSpace
        val inSRGB: Boolean = if (y > 0.33F) {
            // Example: x = 0.4, y = 0.4 takes the y > 0.33 branch with x ≥ 0.3; -0.79412·0.4 +
            // 0.83824 = 0.52059 ≥ 0.4, so it is inside.
            if (x < 0.3F) 3.6F * x - 0.48F >= y else -0.79412F * x + 0.83824F >= y
        } else if (x < 0.225F) {
            3.6F * x - 0.48F >= y && 0.55102F * x - 0.02265F <= y
        } else {
            0.55102F * x - 0.02265F <= y
        }
        var color: Int? = null
        // With ignore set, the gamut test is bypassed and every point gets a colour.
        if (inSRGB || ignore) {
            val rgb = xyzTransform(lab[0], lab[1], lab[2], CIENormalizeRegion.NORMALIZE_TO_100, colorSpace)
            color = Color.rgb(rgb[0], rgb[1], rgb[2])
        }
        return color
    }

    /**
     * Set normalized XYZ values for Lab(/uv) calculation
     */
    @Deprecated("This function will be remove ate next release version, use setReferenceXYZ(xN: Float, yN: Float, zN: Float) instead.")
    fun setNormalizedXYZ(xN: Float, yN: Float, zN: Float) {
        // Same effect as setReferenceXYZ.
        this.xN = xN
        this.yN = yN
        this.zN = zN
        this._haveReference = true
    }

    /**
     * Set normalized XYZ values for Lab(/uv) calculation
     */
    fun setReferenceXYZ(xN: Float, yN: Float, zN: Float) {
        // Stops drawData from rescaling the white to each sample; nothing is redrawn until the
        // next drawData.
        this.xN = xN
        this.yN = yN
        this.zN = zN
        this._haveReference = true
    }

    /**
     * Reset normalized XYZ values to default values
     *
     * @see .setNormalizedXYZ
     */
    fun resetReferenceXYZ() {
        // The reference goes back to the sRGB white, whatever colorSpace isInsideSRGB uses, and
        // drawData resumes rescaling it to each sample.
        val wp = getColorSpaceWhitePoint(CIEColorSpace.SRGB)
        xN = wp[0]
        yN = wp[1]
        zN = wp[2]
        _haveReference = false
    }

    /**
     * Get L*a*b* value
     */
    val lab: FloatArray
        get() = floatArrayOf(lStar, aStar, bStar)

    /**
     * Set display mode of CIEab
     *
     * @param mode CIE Lab display mode
     */
    fun setMode(mode: CIELabMode) {
        // Only stores the mode; the positions and background change on the next drawData or
        // background redraw, but onDraw's grid-layer check uses it at once.
        _mode = mode
    }

    /**
     * Get display mode of CIEab
     *
     * @return CIE Lab display mode
     */
    fun getMode(): CIELabMode {
        return _mode
    }

    /**
     * Set L* on of 2D CIEab plane
     *
     * @param lValue set refer L* value of 2D plane
     */
    fun setLValueForCircleLightBarBackground(lValue: Float) {
        // Read only by drawCircleWithLightBar, so it takes effect at the next background build in
        // that mode.
        _lValueForCircleLightBar = lValue
    }
}

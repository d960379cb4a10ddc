/*
 * Draws a CIE 1931 xy chromaticity chart as a view built from three stacked bitmaps: a coloured
 * background inside the outline, a grid-and-label layer, and a data layer with one marked point.
 * drawBackground samples a 100 by 100 chromaticity grid on a background coroutine, drops samples
 * outside the curves and bounds it tests, and turns the rest into colours through xyzTransform.
 * Then, on the main thread, it paints dots, erases stray ones with offset copies of the outline,
 * strokes the outline and rebuilds the grid layer. drawData turns XYZ values into x and y, keeps
 * them for getxy and the text readout, and redraws the data layer. All layers share one mapping: x
 * runs from 0 to 0.8 across the width past xPad, and y runs from 0 to 1 up the height above yPad.
 */
package com.landetor.nobiscolorimetry.ciediagrams

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet

import com.landetor.nobiscolorimetry.others.StrProcess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The paints, padding, sizes, layer bitmaps and flags used below belong to the base class, and
 * onDraw shows nothing until a finished background run sets initialFlag.
 */
class CIE1931(context: Context, attributeSet: AttributeSet) : CIEDiagram(context, attributeSet) {
    /**
     * Outline points traced in order by drawBackground: 471 x values, each paired by index with
     * yNew. Index 0 and the repeated final value are the ends that the purple-line test and the
     * first erasing line also use. The drawing loops read indices 0 to 470, so both arrays must
     * keep this length.
     */
    private val xNew = arrayOf(
        0.17556, 0.175483, 0.1754, 0.175317, 0.175237, 0.175161, 0.175088, 0.175015, 0.174945,
        0.17488, 0.174821, 0.17477, 0.174722, 0.174665, 0.174595, 0.17451, 0.174409, 0.174308,
        0.174222, 0.174156, 0.174112, 0.174088, 0.174073, 0.174057, 0.174036, 0.174008, 0.173972,
        0.173932, 0.173889, 0.173845, 0.173801, 0.173754, 0.173705, 0.173655, 0.173606, 0.17356,
        0.173514, 0.173468, 0.173424, 0.17338, 0.173337, 0.173291, 0.173238, 0.173174, 0.173101,
        0.173021, 0.172934, 0.172843, 0.172751, 0.172662, 0.172577, 0.172489, 0.172396, 0.172296,
        0.172192, 0.172087, 0.171982, 0.171871, 0.171741, 0.171587, 0.171407, 0.171206, 0.170993,
        0.170771, 0.170541, 0.170301, 0.170050, 0.169786, 0.169505, 0.169203, 0.168878, 0.168525,
        0.168146, 0.167746, 0.167328, 0.166895, 0.166446, 0.165977, 0.165483, 0.164963, 0.164412,
        0.163828, 0.163210, 0.162552, 0.161851, 0.161105, 0.160310, 0.159466, 0.158573, 0.157631,
        0.156641, 0.155605, 0.154525, 0.153397, 0.152219, 0.150985, 0.149691, 0.148337, 0.146928,
        0.145468, 0.143960, 0.142405, 0.140796, 0.139121, 0.137364, 0.135503, 0.133509, 0.131371,
        0.129086, 0.126662, 0.124118, 0.121469, 0.118701, 0.115807, 0.112776, 0.109594, 0.106261,
        0.102776, 0.099128, 0.095304, 0.091294, 0.087082, 0.082680, 0.078116, 0.073437, 0.068706,
        0.063993, 0.059316, 0.054667, 0.050031, 0.045391, 0.040757, 0.036195, 0.031756, 0.027494,
        0.023460, 0.019705, 0.016268, 0.013183, 0.010476, 0.008168, 0.006285, 0.004875, 0.003982,
        0.003636, 0.003859, 0.004646, 0.006011, 0.007988, 0.010603, 0.013870, 0.017766, 0.022244,
        0.027273, 0.032820, 0.038852, 0.045328, 0.052177, 0.059326, 0.066716, 0.074302, 0.082053,
        0.089942, 0.097940, 0.106021, 0.114161, 0.122347, 0.130546, 0.138702, 0.146773, 0.154722,
        0.162535, 0.170237, 0.177850, 0.185391, 0.192876, 0.200309, 0.207690, 0.215030, 0.222337,
        0.229620, 0.236885, 0.244133, 0.251363, 0.258578, 0.265775, 0.272958, 0.280129, 0.287292,
        0.294450, 0.301604, 0.308760, 0.315914, 0.323066, 0.330216, 0.337363, 0.344513, 0.351664,
        0.358814, 0.365959, 0.373102, 0.380244, 0.387379, 0.394507, 0.401626, 0.408736, 0.415836,
        0.422921, 0.429989, 0.437036, 0.444062, 0.451065, 0.458041, 0.464986, 0.471899, 0.478775,
        0.485612, 0.492405, 0.499151, 0.505845, 0.512486, 0.519073, 0.525600, 0.532066, 0.538463,
        0.544787, 0.551031, 0.557193, 0.563269, 0.569257, 0.575151, 0.580953, 0.586650, 0.592225,
        0.597658, 0.602933, 0.608035, 0.612977, 0.617779, 0.622459, 0.627037, 0.631521, 0.635900,
        0.640156, 0.644273, 0.648233, 0.652028, 0.655669, 0.659166, 0.662528, 0.665764, 0.668874,
        0.671859, 0.674720, 0.677459, 0.680079, 0.682582, 0.684971, 0.687250, 0.689426, 0.691504,
        0.693490, 0.695389, 0.697206, 0.698944, 0.700606, 0.702193, 0.703709, 0.705163, 0.706563,
        0.707918, 0.709231, 0.710500, 0.711724, 0.712901, 0.714032, 0.715117, 0.716159, 0.717159,
        0.718116, 0.719033, 0.719912, 0.720753, 0.721555, 0.722315, 0.723032, 0.723702, 0.724328,
        0.724914, 0.725467, 0.725992, 0.726495, 0.726975, 0.727432, 0.727864, 0.728272, 0.728656,
        0.729020, 0.729361, 0.729678, 0.729969, 0.730234, 0.730474, 0.730693, 0.730896, 0.731089,
        0.731280, 0.731467, 0.731650, 0.731826, 0.731993, 0.732150, 0.732300, 0.732443, 0.732581,
        0.732719, 0.732859, 0.733000, 0.733142, 0.733281, 0.733417, 0.733551, 0.733683, 0.733813,
        0.733936, 0.734047, 0.734143, 0.734221, 0.734286, 0.734341, 0.734390, 0.734438, 0.734482,
        0.734523, 0.734560, 0.734592, 0.734621, 0.734649, 0.734673, 0.734690, 0.734690, 0.734690,
        0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690,
        0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690,
        0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690,
        0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690,
        0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690,
        0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690,
        0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690,
        0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690,
        0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690,
        0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690,
        0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690,
        0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690,
        0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690,
        0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690, 0.734690,
        0.734690, 0.734690, 0.734690
    )
    /**
     * Y partner of each xNew entry; it must match xNew in length, since every loop reads both
     * arrays at the same index.
     */
    private val yNew = arrayOf(
        0.005294, 0.005286, 0.005279, 0.005271, 0.005263, 0.005256, 0.005247, 0.005236, 0.005226,
        0.005221, 0.005221, 0.005229, 0.005238, 0.005236, 0.005218, 0.005182, 0.005127, 0.005068,
        0.005017, 0.004981, 0.004964, 0.004964, 0.004973, 0.004982, 0.004986, 0.004981, 0.004964,
        0.004943, 0.004926, 0.004916, 0.004915, 0.004925, 0.004937, 0.004944, 0.004940, 0.004923,
        0.004895, 0.004865, 0.004836, 0.004813, 0.004797, 0.004786, 0.004779, 0.004775, 0.004774,
        0.004775, 0.004781, 0.004791, 0.004799, 0.004802, 0.004799, 0.004795, 0.004796, 0.004803,
        0.004815, 0.004833, 0.004855, 0.004889, 0.004939, 0.005010, 0.005102, 0.005211, 0.005334,
        0.005470, 0.005621, 0.005789, 0.005974, 0.006177, 0.006398, 0.006639, 0.006900, 0.007184,
        0.007491, 0.007821, 0.008175, 0.008556, 0.008964, 0.009402, 0.009865, 0.010351, 0.010858,
        0.011385, 0.011937, 0.012520, 0.013137, 0.013793, 0.014491, 0.015232, 0.016015, 0.016840,
        0.017705, 0.018609, 0.019556, 0.020554, 0.021612, 0.022740, 0.023950, 0.025247, 0.026635,
        0.028118, 0.029703, 0.031394, 0.033213, 0.035201, 0.037403, 0.039879, 0.042692, 0.045876,
        0.049450, 0.053426, 0.057803, 0.062588, 0.067830, 0.073581, 0.079896, 0.086843, 0.094486,
        0.102864, 0.112007, 0.121945, 0.132702, 0.144317, 0.156866, 0.170420, 0.185032, 0.200723,
        0.217468, 0.235254, 0.254096, 0.274002, 0.294976, 0.316981, 0.339900, 0.363598, 0.387921,
        0.412703, 0.437756, 0.462955, 0.488207, 0.513404, 0.538423, 0.563068, 0.587116, 0.610447,
        0.633011, 0.654823, 0.675898, 0.696120, 0.715342, 0.733413, 0.750186, 0.765612, 0.779630,
        0.792104, 0.802926, 0.812016, 0.819391, 0.825164, 0.829426, 0.832274, 0.833803, 0.834090,
        0.833289, 0.831593, 0.829178, 0.826207, 0.822770, 0.818928, 0.814774, 0.810395, 0.805864,
        0.801238, 0.796519, 0.791687, 0.786728, 0.781629, 0.776399, 0.771055, 0.765595, 0.760020,
        0.754329, 0.748524, 0.742614, 0.736606, 0.730507, 0.724324, 0.718062, 0.711725, 0.705316,
        0.698842, 0.692308, 0.685712, 0.679063, 0.672367, 0.665628, 0.658848, 0.652028, 0.645172,
        0.638287, 0.631379, 0.624451, 0.617502, 0.610542, 0.603571, 0.596592, 0.589607, 0.582618,
        0.575631, 0.568649, 0.561676, 0.554714, 0.547766, 0.540837, 0.533930, 0.527051, 0.520202,
        0.513389, 0.506615, 0.499887, 0.493211, 0.486591, 0.480029, 0.473527, 0.467091, 0.460725,
        0.454434, 0.448225, 0.442099, 0.436058, 0.430102, 0.424232, 0.418447, 0.412758, 0.407190,
        0.401762, 0.396497, 0.391409, 0.386486, 0.381706, 0.377047, 0.372491, 0.368026, 0.363665,
        0.359428, 0.355331, 0.351395, 0.347628, 0.344018, 0.340553, 0.337221, 0.334011, 0.330919,
        0.327947, 0.325095, 0.322362, 0.319747, 0.317249, 0.314863, 0.312586, 0.310414, 0.308342,
        0.306366, 0.304479, 0.302675, 0.300950, 0.299301, 0.297725, 0.296217, 0.294770, 0.293376,
        0.292027, 0.290719, 0.289453, 0.288232, 0.287057, 0.285929, 0.284845, 0.283804, 0.282806,
        0.281850, 0.280935, 0.280058, 0.279219, 0.278420, 0.277662, 0.276948, 0.276282, 0.275660,
        0.275078, 0.274530, 0.274008, 0.273505, 0.273025, 0.272568, 0.272136, 0.271728, 0.271344,
        0.270980, 0.270639, 0.270322, 0.270031, 0.269766, 0.269526, 0.269307, 0.269104, 0.268911,
        0.268720, 0.268533, 0.268350, 0.268174, 0.268007, 0.267850, 0.267700, 0.267557, 0.267419,
        0.267281, 0.267141, 0.267000, 0.266858, 0.266719, 0.266583, 0.266449, 0.266317, 0.266187,
        0.266064, 0.265953, 0.265857, 0.265779, 0.265714, 0.265659, 0.265610, 0.265562, 0.265518,
        0.265477, 0.265440, 0.265408, 0.265379, 0.265351, 0.265327, 0.265310, 0.265310, 0.265310,
        0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310,
        0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310,
        0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310,
        0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310,
        0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310,
        0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310,
        0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310,
        0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310,
        0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310,
        0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310,
        0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310,
        0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310,
        0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310,
        0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310,
        0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310, 0.265310,
        0.265310, 0.265310, 0.265310
    )

    /**
     * Stacks the layers back to front: background, then grid, then data point, each at the origin.
     * While a background run has initialFlag cleared, none of them is drawn, so a half-painted
     * bitmap never shows.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!this.initialFlag) return
        bitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        bitmapGridLayer?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        bitmapDataLayer?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }

    /**
     * Left padding is the width of "-1.0" plus a space, plus a fifth of a space; the bottom
     * padding copies it.
     */
    override fun autoPadding() {
        val xNum = "-1.0"
        val newXPad =
            mGridTextPaint.measureText(xNum + " ") + mGridTextPaint.measureText(" ") * 0.2f
        // For non-negative n, n + n % 5 differs for every pair of different integers, so this test
        // fires only when the whole-pixel part changes. For example, 37.6 (37 + 2 = 39) against
        // 38.2 (38 + 3 = 41) redraws, while 37.2 against 37.9 only invalidates. redraw is called
        // because every layer's pixel mapping depends on the padding.
        if (newXPad.toInt() % 5 + newXPad.toInt() != xPad.toInt() % 5 + xPad.toInt()) {
            xPad = newXPad
            yPad = xPad
            enableAutoPadding()
            redraw()
        } else {
            invalidate()
        }
    }

    /**
     * Converts X, Y, Z to chromaticity x = X/(X+Y+Z) and y = Y/(X+Y+Z); X=20, Y=30, Z=50 gives a
     * sum of 100, x = 0.2 and y = 0.3. A zero sum gives NaN, which the clamps below leave
     * unchanged because every comparison with NaN is false.
     */
    override fun drawData(xL: Float, yL: Float, zL: Float) {
        val xyz = xL + yL + zL
        var xNew = (xL / xyz).toFloat()
        var yNew = (yL / xyz).toFloat()
        val xNum = "-1.0"
        // With auto padding on, the padding is recomputed the same way as in autoPadding, but
        // without the change test or a redraw, before the position below uses it.
        if (autoPadding) {
            xPad =
                mGridTextPaint.measureText(xNum + " ") + mGridTextPaint.measureText(
                    " "
                ) * 0.2f
            yPad = xPad
            enableAutoPadding()
        }
        // The stored values stay unclamped, so getxy and the readout show the computed
        // chromaticity even when the marker is pinned; zData is 1 - x - y.
        xData = xNew
        yData = yNew
        zData = 1f - xNew - yNew
        xNew = if (xNew > 1) 1f else if (xNew < 0) 0f else xNew
        yNew = if (yNew > 1) 1f else if (yNew < 0) 0f else yNew

        // x spans 0 to 0.8 over w = mWidth - xPad, and y spans 0 to 1 over h = mHeight - yPad,
        // measured down from the top. With mWidth 1000, mHeight 800 and both pads 40, x = 0.2 and
        // y = 0.3 give xPos = 0.2*960/0.8 + 40 = 280 and yPos = 0.7*760 = 532.
        xPos = xNew * (mWidth - xPad) / 0.8f + xPad
        yPos = (1f - yNew) * (mHeight - yPad)
        haveData = true
        // drawDataLayer reads xPos, yPos, xData and yData, so they must all be set before this
        // call.
        drawDataLayer()
        invalidate()
    }

    /**
     * Does nothing until the view has a size, since Bitmap.createBitmap rejects a zero width or
     * height.
     */
    override fun drawBackground() {
        if (mWidth <= 0f || mHeight <= 0f) {
            return
        }
        // Clearing the flag hides all layers in onDraw until the main-thread block below finishes
        // with this same bitmap.
        initialFlag = false
        bitmap = Bitmap.createBitmap(mWidth.toInt(), mHeight.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap!!)
        // Keeps this run's bitmap so that the finishing block can tell whether a later call has
        // already replaced bitmap.
        val drawn = bitmap
        val w = mWidth - xPad
        val h = mHeight - yPad
        // A dot's diameter, at least 2% of each side, exceeds the sample spacing of 1.25% of w
        // horizontally and 1% of h vertically, so neighbouring dots overlap into a filled area.
        val dotRadius = if (w > h) w / 100 else h / 100
        // Scales each sample's x, y and z before xyzTransform; the factor depends only on the
        // chosen colour space.
        val multiplier = when (colorSpace) {
            CIEColorSpace.SRGB -> 3.0395f
            CIEColorSpace.CIERGB -> 3.0f
        }
        // Bounds of the sampled region; each equals the extreme value of the matching outline
        // array.
        val xMax = 0.73469f
        val yMax = 0.83409f
        val yMin = 0.004774f
        val xMin = 0.003636f

        // Sampling and colour conversion run off the main thread and only fill plain arrays; the
        // bitmap itself is drawn on in the Main launch below.
        GlobalScope.launch(Dispatchers.Default) {
            // Room for all 10,000 samples; iterator counts the kept ones, and slots past it keep
            // colour 0 and position 0, 0.
            val colorMemory = IntArray(100 * 100)
            val xMemory = FloatArray(100 * 100)
            val yMemory = FloatArray(100 * 100)
            var iterator = 0
            // Samples x and y from 0.01 to 1.00 in steps of 0.01; i picks y and j picks x, so kept
            // samples are stored row by row from the bottom of the chart.
            for (i in 1..100) {
                for (j in 1..100) {
                    val iterateX = j / 100.0f
                    val iterateY = i / 100.0f
                    val iterateZ: Float = 1.0f - iterateX - iterateY
                    // Drops samples where x + y exceeds 1, which would make z negative, and those
                    // above the highest outline y.
                    if (iterateZ < 0 || iterateY > yMax) {
                        continue
                    }
                    if (xMin < xMin || iterateY < yMin) {
                        continue
                    }
                    if (iterateX > xMax) {
                        continue
                    }
                    // cut away the points outside the spectral locus
                    if (iterateX < 0.17266f && iterateY < 0.633011) {
                        // Lower left side: a sample is dropped when it lies under the parabola
                        // 20.891x² − 6.9509x + 0.5891. At x = 0.1 that is 0.2089 − 0.6951 + 0.5891
                        // ≈ 0.1029, so (0.1, 0.10) is dropped and (0.1, 0.11) passes this test.
                        if (iterateY < 20.891 * iterateX * iterateX + -6.9509 * iterateX + 0.5891) {
                            continue
                        }
                    } else {
                        // Samples above y = 0.633011 face an upper curve; the rest face the purple
                        // line in the else-if below. That test drops a sample with 0.17556 < x <
                        // 0.73469 and 0.005294 < y < 0.26531 when it lies under the line from the
                        // first outline point (0.17556, 0.005294) with slope 0.4650367535. That
                        // line reaches 0.26531 at x = 0.73469, the outline's repeated last point.
                        if (iterateY > 0.633011 && iterateX < 1.54722) {
                            // Coefficients of y = 229.02x³ − 70.966x² + 6.5716x + 0.6523, and
                            // every branch below tests this same cubic as an upper limit. At x =
                            // 0.05 the limit is 0.0286 − 0.1774 + 0.3286 + 0.6523 ≈ 0.832, so
                            // (0.05, 0.84) is dropped.
                            val slopMidFirst = 229.02
                            val slopMidAdd = -70.966
                            val rate = 6.5716
                            val interceptMidFirst = 0.6523
                            if (iterateX < 0.082053 && iterateX > 0.045328) {
                                if (iterateY > slopMidFirst * iterateX * iterateX * iterateX + slopMidAdd * iterateX * iterateX + rate * iterateX + interceptMidFirst) {
                                    continue
                                }
                            } else if (iterateX < 0.045328 && iterateX > 0.02224) {
                                if (iterateY > slopMidFirst * iterateX * iterateX * iterateX + slopMidAdd * iterateX * iterateX + rate * iterateX + interceptMidFirst) {
                                    continue
                                }
                            } else if (iterateX < 0.02 && iterateX > 0.003636 && iterateY < 0.65) {
                                if (iterateY > slopMidFirst * iterateX * iterateX * iterateX + slopMidAdd * iterateX * iterateX + rate * iterateX + interceptMidFirst) {
                                    continue
                                }
                            } else if (iterateX < 0.1 && iterateX > 0.082053) {
                                if (iterateY > slopMidFirst * iterateX * iterateX * iterateX + slopMidAdd * iterateX * iterateX + rate * iterateX + interceptMidFirst) {
                                    continue
                                }
                            } else {
                                if (iterateY > slopMidFirst * iterateX * iterateX * iterateX + slopMidAdd * iterateX * iterateX + rate * iterateX + interceptMidFirst) {
                                    continue
                                }
                            }
                        } else if (iterateX > 0.17556 && iterateX < 0.73469 && iterateY > 0.005294 && iterateY < 0.26531
                            && iterateY < (iterateX - 0.17556) * 0.4650367535 + 0.005294
                        ) {
                            // below the line of purples
                            continue
                        }
                    }
                    // Upper right side: right of x = 0.08205 and above y = 0.26531, a sample is
                    // dropped above 0.8468x³ − 1.3867x² − 0.2691x + 0.876. At x = 0.3 that is
                    // 0.0229 − 0.1248 − 0.0807 + 0.876 ≈ 0.693, so (0.3, 0.70) is dropped and
                    // (0.3, 0.69) stays.
                    if (iterateX > 0.08205) {
                        if (iterateY > 0.26531
                            && iterateY > 0.8468 * iterateX * iterateX * iterateX + -1.3867 * iterateX * iterateX + -0.2691 * iterateX + 0.876
                        ) continue
                    }
                    // The pixel position still lacks the x stretch and the xPad offset; the
                    // drawing loop adds both, which gives the same mapping as xPos and yPos in
                    // drawData.
                    val x = w * iterateX
                    val y = (1f - iterateY) * h

                    // The first three results of xyzTransform become red, green and blue for
                    // Color.rgb, which sets alpha to 255.
                    val colorList = xyzTransform(
                        iterateX * multiplier,
                        iterateY * multiplier,
                        iterateZ * multiplier,
                        CIENormalizeRegion.NORMALIZE_TO_1,
                        this@CIE1931.colorSpace
                    )

                    colorMemory[iterator] = Color.rgb(colorList[0], colorList[1], colorList[2])
                    xMemory[iterator] = x
                    yMemory[iterator] = y
                    iterator += 1
                }
            }

            // Drawing moves to the main thread and paints into the canvas captured above, which
            // stays bound to this run's bitmap even if a later call has replaced the bitmap field.
            GlobalScope.launch(Dispatchers.Main) {
                for (i in colorMemory.indices) {
                    mDotPaint.color = colorMemory[i]
                    // Dividing by 0.8 stretches x from 0..0.8 to the full plot width, and xPad
                    // shifts it past the labels.
                    canvas.drawCircle(xMemory[i] / 0.8f + xPad, yMemory[i], dotRadius, mDotPaint)

                }
                // clear stray dots around the color distribution border.
                canvas.drawLine(
                    w / 0.8f * 0.17556f + xPad,
                    h * 0.994706f + 20f,
                    w / 0.8f * 0.73469f + xPad,
                    h * 0.73469f + 20f,
                    mClearPaint
                )
                var i = 160
                while (i < 470) {
                    canvas.drawLine(
                        (xNew[i] * w).toFloat() / 0.8f + xPad + 15f,
                        ((1.0 - yNew[i]) * h).toFloat() - 18f,
                        (xNew[++i] * w).toFloat() / 0.8f + xPad + 15f,
                        ((1.0 - yNew[i]) * h).toFloat() - 18f,
                        mClearPaint
                    )
                }
                // Indices 144 to 161 shifted 16 px left and 18 px up; the segment from 160 to 161
                // overlaps the previous pass.
                i = 144
                while (i < 161) {
                    canvas.drawLine(
                        (xNew[i] * w).toFloat() / 0.8f + xPad - 16f,
                        ((1.0 - yNew[i]) * h).toFloat() - 18f,
                        (xNew[++i] * w).toFloat() / 0.8f + xPad - 16f,
                        ((1.0 - yNew[i]) * h).toFloat() - 18f,
                        mClearPaint
                    )
                }
                // Indices 0 to 145 shifted 16 px left and 18 px down.
                i = 0
                while (i < 145) {
                    canvas.drawLine(
                        (xNew[i] * w).toFloat() / 0.8f + xPad - 16f,
                        ((1.0 - yNew[i]) * h).toFloat() + 18f,
                        (xNew[++i] * w).toFloat() / 0.8f + xPad - 16f,
                        ((1.0 - yNew[i]) * h).toFloat() + 18f,
                        mClearPaint
                    )
                }
                // close the joints between the cleared segments.
                canvas.drawLine(
                    (xNew[160] * w).toFloat() / 0.8f + xPad - 16f,
                    ((1.0 - yNew[160]) * h).toFloat() - 18f,
                    (xNew[160] * w).toFloat() / 0.8f + xPad + 16f,
                    ((1.0 - yNew[160]) * h).toFloat() - 18f,
                    mClearPaint
                )
                // The horizontal joint at index 160 links the right- and left-shifted copies, and
                // this vertical one at index 144 links the up- and down-shifted copies.
                canvas.drawLine(
                    (xNew[144] * w).toFloat() / 0.8f + xPad - 16f,
                    ((1.0 - yNew[144]) * h).toFloat() - 18f,
                    (xNew[144] * w).toFloat() / 0.8f + xPad - 16f,
                    ((1.0 - yNew[144]) * h).toFloat() + 18f,
                    mClearPaint
                )
                // Extends the down-shifted copy at index 0 rightwards to the unshifted x of that
                // point.
                canvas.drawLine(
                    (xNew[0] * w).toFloat() / 0.8f + xPad - 16f,
                    ((1.0 - yNew[0]) * h).toFloat() + 18f,
                    (xNew[0] * w).toFloat() / 0.8f + xPad,
                    ((1.0 - yNew[0]) * h).toFloat() + 18f,
                    mClearPaint
                )
                // outline of the spectral locus
                mDotPaint.color = Color.BLACK
                // Strokes all 471 points as 470 segments, with the same mapping and no offset,
                // over the dots and erased margins; mDotPaint stays black until the next run sets
                // dot colours.
                i = 0
                while (i < xNew.size - 1) {
                    canvas.drawLine(
                        (xNew[i] * w).toFloat() / 0.8f + xPad,
                        ((1.0 - yNew[i]) * h).toFloat(),
                        (xNew[++i] * w).toFloat() / 0.8f + xPad,
                        ((1.0 - yNew[i]) * h).toFloat(),
                        mDotPaint
                    )
                }

                // Rebuilds the grid layer on the main thread once the background is painted.
                drawGridLayer()
                // A run that a newer one has replaced leaves the flag to that one.
                if (bitmap === drawn) initialFlag = true
                // Requests onDraw so that the finished layers appear.
                invalidate()
            }

        }
    }

    /**
     * Draws axes, labels and the optional grid into a new bitmap on each call, replacing the
     * previous grid layer.
     */
    override fun drawGridLayer() {
        if (mWidth <= 0f || mHeight <= 0f) {
            return
        }

        bitmapGridLayer = Bitmap.createBitmap(mWidth.toInt(), mHeight.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmapGridLayer!!)
        val w = mWidth - xPad
        val h = mHeight - yPad

        // Labels 0.0, 0.2, 0.4, 0.6 and 0.8 come from Float.toString. On the x axis, label i sits
        // at i/4 of the width, which matches the 0..0.8 scale (0.2 at w/4). On the y axis it sits
        // at (1 − i/5) of the height, so 0.8 is at 0.2h and the top has no label.
        for (i in 0 until 5) {
            val axisNum = i.toFloat() / 5.0f
            val xNum = axisNum.toString()
            // X labels are centred on their tick by half their width with a trailing space, and y
            // labels end at xPad, which is why the padding is sized from label width.
            val numWidth: Float = mGridTextPaint.measureText(xNum + " ")
            val bounds = Rect()
            mGridTextPaint.getTextBounds(xNum, 0, xNum.length, bounds)
            // The x label for 0.0 is skipped, leaving the origin corner to the y axis label.
            if (i > 0) {
                canvas.drawText(
                    xNum, i.toFloat() / 4.0f * w + xPad - numWidth / 2.toFloat(),
                    h + bounds.height() * 1.2f, mGridTextPaint
                )
            }
            canvas.drawText(
                xNum, xPad - numWidth,
                (1 - axisNum) * h + bounds.height() / 2, mGridTextPaint
            )
        }

        canvas.drawLine(xPad, 0f, xPad, h, mGridPaint)
        canvas.drawLine(xPad, h, w + xPad, h, mGridPaint)

        // Grid lines every 0.1 in both coordinates; vertical ones use the same 0.8 stretch, so x =
        // 0.8 lands at the right edge of the plot area.
        if (mShowGrid) {
            for (i in 1..10) {
                val test = i.toFloat() / 10f
                canvas.drawLine(xPad + test * w / 0.8f, 0f, xPad + test * w / 0.8f, h, mGridPaint)
                canvas.drawLine(xPad, (1 - test) * h, w + xPad, (1 - test) * h, mGridPaint)
            }
        }
    }

    /**
     * Rebuilds the point layer with a 10 px circle at the xPos and yPos from drawData, then, with
     * mShowText, a text column anchored offsetRight from the right edge.
     */
    override fun drawDataLayer() {
        if (mWidth <= 0f || mHeight <= 0f) {
            return
        }
        bitmapDataLayer = Bitmap.createBitmap(mWidth.toInt(), mHeight.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmapDataLayer!!)
        canvas.drawCircle(xPos, yPos, 10f, mPointPaint)

        if (mShowText) {
            val title = "CIE1931"
            // The column width is a measured sample string plus one text size, stored in the
            // shared offsetRight field.
            offsetRight = mTextPaint.measureText("White Point:D65") + _textSize
            val bounds = Rect()
            mTextPaint.getTextBounds(title, 0, title.length, bounds)
            canvas.drawText(title, mWidth - offsetRight, mHeight * 0.1f + bounds.height(), mTextPaint)
            // The pattern is built from _decimalPlace, so 3 gives "x: %.3f" and 0.31272 prints as
            // 0.313; String.format uses the default locale, so the decimal mark follows it.
            val xStr = "x: %.${_decimalPlace}f"
            canvas.drawText(
                java.lang.String.format(xStr, this.xData), mWidth - offsetRight,
                mHeight * 0.1f + 1 * _textSize + bounds.height(), mTextPaint
            )
            val yStr = "y: %.${_decimalPlace}f"
            canvas.drawText(
                java.lang.String.format(yStr, this.yData), mWidth - offsetRight,
                mHeight * 0.1f + 2 * _textSize + bounds.height(), mTextPaint
            )
            var i = 0
            // StrProcess wraps lines to the column width less one text size, and each returned
            // line is drawn one text size lower, starting at row 3 below the title and the x and y
            // rows.
            val strList = StrProcess.canvasTextAutoPositioning(
                lines,
                offsetRight - _textSize,
                mTextPaint
            )
            for( info in strList){
                canvas.drawText(
                    info, mWidth-offsetRight,
                mHeight * 0.1F+(3+i)*_textSize+bounds.height(),mTextPaint)
                i++
            }
        }
    }

    /**
     * Returns the last unclamped x and y stored by drawData, or the base class's values before any
     * data arrives.
     */
    fun getxy(): FloatArray {
        val xyData = this.xData
        val yyData = this.yData
        return floatArrayOf(xyData, yyData)
    }
}

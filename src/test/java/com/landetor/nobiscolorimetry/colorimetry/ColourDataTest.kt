package com.landetor.nobiscolorimetry.colorimetry

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The CIE 1931 colour matching functions through their callers: D65, its CCT and CRI.
 */
class ColourDataTest {
    private val white = FloatArray(77) { 1F }

    @Test
    fun d65TimesWhiteHasD65Chromaticity() {
        val xyz = IlluminantData.getXYZFromD65timesReflection(white)
        val sum = xyz[0] + xyz[1] + xyz[2]
        assertEquals(0.3127, xyz[0] / sum, 0.0005)
        assertEquals(0.3290, xyz[1] / sum, 0.0005)
        assertEquals(6500.0, TCSData.calculateCCT(xyz[0].toFloat(), xyz[1].toFloat(), xyz[2].toFloat()), 50.0)
    }

    @Test
    fun criOfD65IsNearHundred() {
        val d65 = IlluminantData.multiplyD65(white)
        assertEquals(100.0, TCSData.calculateCRI(d65), 1.0)
    }

    @Test
    fun criCountsEachSampleLightnessUnderTheReference() {
        // A 2700 K light without 480-520 nm: W* of each sample under the reference comes from the
        // sample's own Y there, not from its Y under the light.
        val gapped = FloatArray(77) { i ->
            val m = (400 + 5 * i) * 1e-9
            if (400 + 5 * i in 480..520) 0F else (1e-25 / (Math.pow(m, 5.0) * (Math.exp(1.438777e-2 / (m * 2700)) - 1))).toFloat()
        }
        assertEquals(70.19, TCSData.calculateCRI(gapped, checkIsIlluminant = false), 0.1)
    }

    @Test
    fun criRefusesWhatIsNoIlluminant() {
        // A narrow green band lies far from the Planckian locus: no CRI, unless the check is off.
        val green = FloatArray(77) { i -> if (i in 28..32) 1F else 0F }
        assertEquals(-1.0, TCSData.calculateCRI(green), 0.0)
        assertTrue(TCSData.calculateCRI(green, checkIsIlluminant = false) != -1.0)
        assertEquals(-1.0, TCSData.calculateCRI(white, 405), 0.0)
    }

    @Test
    fun reflectionAgainstTheCorrections() {
        val reflection = SpectrumReflection()
        assertEquals(null, reflection.getReflection(floatArrayOf(1F, 2F)))
        reflection.whiteCorrection(floatArrayOf(100F, 0F, 100F, 100F))
        // Without black, the ratio to white, clamped to 0..1; a dark white channel with light in it is 1.
        assertArrayEquals(floatArrayOf(0.5F, 1F, 1F, 0F), reflection.getReflection(floatArrayOf(50F, 3F, 150F, -5F)), 0F)
        reflection.blackCorrection(floatArrayOf(10F, 0F, 100F, 10F))
        assertArrayEquals(floatArrayOf(0.5F, 0F, 0F, 0F), reflection.getReflection(floatArrayOf(55F, 0F, 120F, 10F)), 0F)
        assertEquals(null, reflection.getReflection(FloatArray(5)))
    }
}

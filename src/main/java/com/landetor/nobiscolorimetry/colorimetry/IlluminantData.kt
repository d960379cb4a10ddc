/*
 * Supplies illuminant spectra as arrays on fixed 5 nm grids: a stored D65 table, a stored FL4
 * table, and spectra computed on demand from a colour temperature, either by Planck's law or by
 * mixing the S0, S1 and S2 tables. normalizeSPD rescales a spectrum so that its sum against row 1
 * of CMF.degree2CMF equals a target value. multiplyD65 uses it to scale D65 to 100 before
 * weighting a reflectance array. getXYZFromD65timesReflection then sums that product against CMF
 * rows 0 to 2 into X, Y and Z. The index offsets treat D65 as starting at 300 nm, the reflection
 * at startFrom, and the CMF rows at 360 nm.
 */
package com.landetor.nobiscolorimetry.colorimetry

import kotlin.math.expm1

/**
 * Standard illuminant spectral data and generators for Planckian and CIE daylight (D) illuminants.
 */
class IlluminantData {

    companion object {

        /**
         * Only dIlluminant reads this table. It indexes S0, S1 and S2 together at 0 to 80, so the
         * three tables must keep equal lengths of at least 81 values.
         */
        private val S0: DoubleArray = doubleArrayOf(
            63.4, 64.6, 65.8, 80.3, 94.8, 99.8, 104.8, 105.35, 105.9, 101.35, 96.8, 105.35, 113.9,
            119.75, 125.6, 125.55, 125.5, 123.4, 121.3, 121.3, 121.3, 117.4, 113.5, 113.3, 113.1,
            111.95, 110.8, 108.65, 106.5, 107.65, 108.8, 107.05, 105.3, 104.85, 104.4, 102.2, 100.0,
            98.0, 96.0, 95.55, 95.1, 92.1, 89.1, 89.8, 90.5, 90.4, 90.3, 89.35, 88.4, 86.2, 84.0,
            84.55, 85.1, 83.5, 81.9, 82.25, 82.6, 83.75, 84.9, 83.1, 81.3, 76.6, 71.9, 73.1, 74.3,
            75.35, 76.4, 69.85, 63.3, 67.5, 71.7, 74.35, 77.0, 71.1, 65.2, 56.45, 47.7, 58.15, 68.6,
            66.8, 65.0
        )
        private val S1: DoubleArray = doubleArrayOf(
            38.5, 36.75, 35.0, 39.2, 43.4, 44.85, 46.3, 45.1, 43.9, 40.5, 37.1, 36.9, 36.7, 36.3,
            35.9, 34.25, 32.6, 30.25, 27.9, 26.1, 24.3, 22.2, 20.1, 18.15, 16.2, 14.7, 13.2, 10.9,
            8.6, 7.35, 6.1, 5.15, 4.2, 3.05, 1.9, .95, .0, -.8, -1.6, -2.55, -3.5, -3.5, -3.5,
            -4.65, -5.8, -6.5, -7.2, -7.90, -8.6, -9.05, -9.5, -10.2, -10.9, -10.8, -10.7,
            -11.35, -12.0, -13.0, -14.0, -13.8, -13.6, -12.8, -12.0, -12.65, -13.3, -13.1,
            -12.9, -11.75, -10.6, -11.1, -11.6, -11.9, -12.2, -11.2, -10.2, -9.0, -7.8, -9.5, -11.2,
            -10.8, -10.4
        )
        private val S2: DoubleArray = doubleArrayOf(
            3.0, 2.10, 1.2, .05, -1.1, -.8, -.5, -.6, -.7, -.95, -1.2, -1.9, -2.6, -2.75, -2.90,
            -2.85, -2.8, -2.7, -2.6, -2.6, -2.6, -2.2, -1.8, -1.65, -1.5, -1.4, -1.3, -1.25, -1.2,
            -1.1, -1.0, -.75, -.5, -.4, -.3, -.15, .0, .10, .2, .35, .5, 1.3, 2.10, 2.65, 3.2,
            3.65, 4.1, 4.4, 4.7, 4.90, 5.1, 5.9, 6.7, 7.0, 7.3, 7.95, 8.6, 9.2, 9.8, 10.0, 10.2,
            9.25, 8.3, 8.95, 9.6, 9.05, 8.5, 7.75, 7.0, 7.3, 7.6, 7.8, 8.0, 7.35, 6.7, 5.95, 5.2,
            6.3, 7.4, 7.1, 6.8
        )

        /**
         * These are SI values, so planckianRadiator converts its nanometre wavelengths to metres
         * before using them.
         */
        private const val SPEED_OF_LIGHT = 2.99792458E8
        private const val BOLTZMANN_CONSTANT = 1.38064852E-23
        private const val PLANCK_CONSTANT = 6.62607015E-34


        /**
         * Start offsets are in nanometres and divided by 5, which aligns the spectrum with row 1
         * of CMF.degree2CMF on a 5 nm grid whose CMF side starts at 360. With startFrom 300,
         * sWavelength is 12 and xWavelength is 0, so spectrum[12] pairs with CMF index 0. With
         * startFrom 400, xWavelength is 8 and sWavelength is 0. Integer division truncates offsets
         * that are not multiples of 5.
         */
        fun normalizeSPD(spectrum: FloatArray, y: Double, startFrom: Int): FloatArray {
            val xWavelength = if (startFrom < 360) 0 else (startFrom - 360) / 5
            val sWavelength = if (startFrom < 360) (360 - startFrom) / 5 else 0
            val standard = 2

            var xY = 0.0
            for (index in spectrum.indices) {
                // The weighted sum stops at whichever array runs out first. The CMF bound takes
                // the length of DEGREE2_STANDARD_OBSERVER_X as the row length.
                if(index + sWavelength + 1 > spectrum.size) break
                if(index + xWavelength + 1 > CMF.DEGREE2_STANDARD_OBSERVER_X.size) break
                xY += (spectrum[index + sWavelength] *
                        CMF.degree2CMF[standard - 1][index + xWavelength])
            }

            // This factor makes the weighted sum equal y. Every element is multiplied, including
            // elements outside the summed overlap.
            val k = if (xY != y) y / xY else 1.0

            val normalizedSPD = FloatArray(spectrum.size)

            for (i in spectrum.indices) {
                normalizedSPD[i] = (spectrum[i] * k).toFloat()
            }

            return normalizedSPD
        }

        /**
         * This does the same computation as the FloatArray overload but keeps double precision
         * throughout.
         */
        fun normalizeSPD(spectrum: DoubleArray, y: Double, startFrom: Int): DoubleArray {
            val xWavelength = if (startFrom < 360) 0 else (startFrom - 360) / 5
            val sWavelength = if (startFrom < 360) (360 - startFrom) / 5 else 0
            val standard = 2

            var xY = 0.0
            for (index in spectrum.indices) {
                if(index + sWavelength + 1 > spectrum.size) break
                if(index + xWavelength + 1 > CMF.DEGREE2_STANDARD_OBSERVER_X.size) break
                xY += (spectrum[index + sWavelength] *
                        CMF.degree2CMF[standard - 1][index + xWavelength])
            }

            val k = if (xY != y) y / xY else 1.0

            val normalizedSPD = DoubleArray(spectrum.size)

            for (i in spectrum.indices) {
                normalizedSPD[i] = spectrum[i] * k
            }

            return normalizedSPD
        }

        fun multiplyD65(reflection: FloatArray, startFrom: Short = 400): FloatArray {

            val multiplied = FloatArray(reflection.size)
            // With target 100 and startFrom 300, the Y-weighted sum of D65 becomes 100, and index
            // 20 of the result corresponds to 400 nm.
            val d65 = normalizeSPD(D65, 100.0, 300)

            for (i in reflection.indices) {
                // With offset = (startFrom - 400) / 5, reflection[i] maps to D65 index i + 20 +
                // offset. This test keeps that index below 107, the length of D65, and zeroes the
                // remaining entries. For startFrom 400, only reflection[0..86] are weighted.
                multiplied[i] = if (i < 87 - (startFrom - 400) / 5) {
                    (d65[i + 20 + (startFrom - 400) / 5] *
                            reflection[i]).toFloat()
                } else {
                    0F
                }
            }

            return multiplied
        }

        fun getXYZFromD65timesReflection(reflection: FloatArray, startFrom: Short = 400): DoubleArray {

            val d65 = multiplyD65(reflection, startFrom)

            var x = 0.0
            var y = 0.0
            var z = 0.0
            // The limit caps the CMF index i + 8 + offset at 84 for any startFrom, and drops lower
            // when the reflection array is shorter. For startFrom 400, reflection indices 0 to 76
            // pair with CMF indices 8 to 84.
            var limit = 77 - (startFrom - 400) / 5


            if (reflection.size < limit) {
                limit = reflection.size
            }

            for (i in 0 until limit) {
                // CMF index 8 plus the offset is the same wavelength as reflection index 0,
                // because the CMF grid starts 8 steps (40 nm) before 400.
                x += d65[i] * CMF.degree2CMF[0][i + 8 + (startFrom - 400) / 5]
                y += d65[i] * CMF.degree2CMF[1][i + 8 + (startFrom - 400) / 5]
                z += d65[i] * CMF.degree2CMF[2][i + 8 + (startFrom - 400) / 5]
            }

            return doubleArrayOf(x, y, z)
        }

        val D65 = doubleArrayOf(
            .0341, 1.6643, 3.2945, 11.7652, 20.236, 28.6447,
            37.0535, 38.5011, 39.9488, 42.4302, 44.9117, 45.775, 46.6383, 49.3637,
            52.0891, 51.0323, 49.9755, 52.3118, 54.6482, 68.7015, 82.7549, 87.1204,
            91.486, 92.4589, 93.4318, 90.057, 86.6823, 95.7736, 104.865, 110.936,
            117.008, 117.41, 117.812, 116.336, 114.861, 115.392, 115.923, 112.367,
            108.811, 109.082, 109.354, 108.578, 107.802, 106.296, 104.79, 106.239,
            107.689, 106.047, 104.405, 104.225, 104.046, 102.023, 100.0, 98.1671,
            96.3342, 96.0611, 95.788, 92.2368, 88.6856, 89.3459, 90.0062, 89.8026,
            89.5991, 88.6489, 87.6987, 85.4936, 83.2886, 83.4939, 83.6992, 81.863,
            80.0268, 80.1207, 80.2146, 81.2462, 82.2778, 80.281, 78.2842, 74.0027,
            69.7213, 70.6652, 71.6091, 72.979, 74.349, 67.9765, 61.604, 65.7448,
            69.8856, 72.4863, 75.087, 69.3398, 63.5927, 55.0054, 46.4182, 56.6118,
            66.8054, 65.0941, 63.3828, 63.8434, 64.304, 61.8779, 59.4519, 55.7054,
            51.959, 54.6998, 57.4406, 58.8765, 60.3125
        )

        val FL4: DoubleArray = doubleArrayOf(
            .57, .7, .87, .98, 2.01, 13.75, 1.95,
            1.59, 1.76, 1.93, 2.1, 30.28, 8.03, 2.55, 2.7, 2.82, 2.91, 2.99, 3.04,
            3.08, 3.09, 3.09, 3.14, 3.06, 3.0, 2.98, 3.01, 3.14, 3.41, 3.9, 4.69,
            5.81, 7.32, 22.59, 15.11, 13.88, 16.33, 18.68, 20.64, 24.28, 26.26,
            23.28, 22.94, 22.14, 20.91, 19.43, 17.74, 16.0, 14.42, 12.56, 10.93,
            9.52, 8.18, 7.01, 6.0, 5.11, 4.36, 3.69, 3.13, 2.64, 2.24, 1.91, 1.7,
            1.39, 1.18, 1.03, .88, .74, .64, .54, .49, .46, .42, .37, .37, .33, .35,
            .36, .31, .26, .19
        )

        /**
         * Returns Planck's spectral exitance at t kelvin, scaled so that the 560 nm entry is 100.
         * c1 and c2 are the first and second radiation constants, built from the SI values above.
         */
        fun planckianRadiator(t: Double): DoubleArray {

            // 380-780 nm in 5 nm steps
            val planckian = DoubleArray(81)

            // Normalisation wavelength, 560 nm is index 36 of the 5 nm grid starting at 380 nm
            val spectral = 560 * 1e-9

            val c1 = 2 * Math.PI * PLANCK_CONSTANT * SPEED_OF_LIGHT * SPEED_OF_LIGHT
            val c2 = (PLANCK_CONSTANT * SPEED_OF_LIGHT) / BOLTZMANN_CONSTANT

            // This value exists only to derive k. The loop below overwrites index 36 with the
            // scaled value, which then comes to 100 up to rounding.
            planckian[36] = c1 /
                    (spectral*spectral*spectral*spectral*spectral) *
                            (1 / expm1(c2/(spectral * t)))

            var k = 1.0

            // If expm1 overflows for a very low t, the 560 nm value is 0 and k stays 1. The result
            // is then the unscaled spectrum rather than a division by zero.
            if (planckian[36] != 100.0 && planckian[36] != 0.0
            ) {
                k = 100 / planckian[36]
            }

            for (i in planckian.indices) {
                val wavelength = (380 + 5 * i)*1e-9

                planckian[i] = c1 /
                        (wavelength*wavelength*wavelength*wavelength*wavelength) *
                                (1 / expm1(c2/(wavelength * t))) * k
            }

            return planckian
        }

        /**
         * @param t correlated colour temperature in kelvin
         */
        fun dIlluminant(t: Double): DoubleArray {

            var xd: Double
            var yd: Double

            when {
                t < 7000 -> {
                    // The chromaticity polynomial switches at 7000 K, and t equal to 7000 takes
                    // the second branch. For t = 6500, this gives xd ≈ 0.3128 and yd ≈ 0.3292.
                    xd = 0.244063 + 0.09911 * 1000 / t + 2.9678 * 1000000 / (t * t) - 4.607 * 1000000000 / (t * t * t)
                    yd = -3 * xd * xd + 2.87 * xd - 0.275
                }
                else -> {
                    xd = 0.23704 + 0.24748 * 1000 / t + 1.9018 * 1000000 / (t * t) - 2.0064 * 1000000000 / (t * t * t)
                    yd = -3 * xd * xd + 2.87 * xd - 0.275
                }
            }

            // m1 and m2 weight S1 and S2 against S0. For t = 6500, they come to about -0.296 and
            // -0.688.
            val m = 0.0241 + 0.2562 * xd + -0.7341 * yd
            val m1 = (-1.3515 + -1.7703 * xd + 5.9114 * yd) / m
            val m2 = (0.03 + -31.4424 * xd + 30.0717 * yd) / m

            val dIlluminantSpectra =
                DoubleArray(81)

            val k: Double

            // Normalised to 100 at 560 nm (index 36)
            dIlluminantSpectra[36] =
                S0[36] + S1[36] * m1 + S2[36] * m2

            // This is the same guard as in planckianRadiator: a 560 nm value of 0 leaves k at 1,
            // and a value already at 100 is left unscaled.
            k = if (dIlluminantSpectra[36] != 100.0
                && dIlluminantSpectra[36] != 0.0
            ) {
                100 / dIlluminantSpectra[36]
            } else {
                1.0
            }

            // The loop recomputes every index with k, so index 36 ends at 100 up to rounding.
            for (index in dIlluminantSpectra.indices) {
                dIlluminantSpectra[index] = k * (S0[index] + S1[index] * m1 + S2[index] * m2)
            }

            return dIlluminantSpectra
        }
    }
}

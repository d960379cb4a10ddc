package com.landetor.nobiscolorimetry.colorimetry

import kotlin.math.sqrt

/**
 * Holds the 14 CIE test colour sample reflectances, 81 values each, in 5 nm steps from 380 to 780
 * nm. Index 0 is 380 nm, which lines them up with the reference SPD that calculateCRI always
 * builds from 380 nm.
 */
class TCSData
{
    companion object
    {
        //Reflection Spectral Data for all TCS
        val TCS01 = doubleArrayOf(
            0.219,0.239,0.252,0.256,0.256,0.254,0.252,0.248,0.244,0.240,0.237,
            0.232,0.230,0.226,0.225,0.222,0.220,0.218,0.216,0.214,0.214,0.214,
            0.216,0.218,0.223,0.225,0.226,0.226,0.225,0.225,0.227,0.230,0.236,
            0.245,0.256,0.262,0.272,0.283,0.298,0.318,0.341,0.367,0.390,0.409,
            0.424,0.435,0.442,0.448,0.450,0.451,0.451,0.451,0.451,0.451,0.450,0.450,
            0.451,0.451,0.453,0.454,0.455,0.457,0.458,0.460,0.462,0.463,0.464,
            0.465,0.466,0.466,0.466,0.466,0.467,0.467,0.467,0.467,0.467,0.467,
            0.467,0.467,0.467
        )
        val TCS02 = doubleArrayOf(
            0.070,0.079,0.089,0.101,0.111,0.116,0.118,0.120,0.121,0.122,0.122,
            0.122,0.123,0.124,0.127,0.128,0.131,0.134,0.138,0.143,0.150,0.159,
            0.174,0.190,0.207,0.225,0.242,0.253,0.260,0.264,0.267,0.269,0.272,
            0.276,0.282,0.289,0.299,0.309,0.322,0.329,0.335,0.339,0.341,0.341,
            0.342,0.342,0.342,0.341,0.341,0.339,0.339,0.338,0.338,0.337,0.336,
            0.335,0.334,0.332,0.332,0.331,0.331,0.330,0.329,0.328,0.328,0.327,
            0.326,0.325,0.324,0.324,0.324,0.323,0.322,0.321,0.320,0.318,0.316,
            0.315,0.315,0.314,0.314
        )
        val TCS03 = doubleArrayOf(
            0.065,0.068,0.070,0.072,0.073,0.073,0.074,0.074,0.074,0.073,0.073,
            0.073,0.073,0.073,0.074,0.075,0.077,0.080,0.085,0.094,0.109,0.126,
            0.148,0.172,0.198,0.221,0.241,0.260,0.278,0.302,0.339,0.370,0.392,
            0.399,0.400,0.393,0.380,0.365,0.349,0.332,0.315,0.299,0.285,0.272,
            0.264,0.257,0.252,0.247,0.241,0.235,0.229,0.224,0.220,0.217,0.216,
            0.216,0.219,0.224,0.230,0.238,0.251,0.269,0.288,0.312,0.340,0.366,
            0.390,0.412,0.431,0.447,0.460,0.472,0.481,0.488,0.493,0.497,0.500,
            0.502,0.505,0.510,0.516
        )
        val TCS04 = doubleArrayOf(
            0.074,0.083,0.093,0.105,0.116,0.121,0.124,0.126,0.128,0.131,0.135,
            0.139,0.144,0.151,0.161,0.172,0.186,0.205,0.229,0.254,0.281,0.308,
            0.332,0.352,0.370,0.383,0.390,0.394,0.395,0.392,0.385,0.377,0.367,
            0.354,0.341,0.327,0.312,0.296,0.280,0.263,0.247,0.229,0.214,0.198,
            0.185,0.175,0.169,0.164,0.160,0.156,0.154,0.152,0.151,0.149,0.148,
            0.148,0.148,0.149,0.151,0.154,0.158,0.162,0.165,0.168,0.170,0.171,
            0.170,0.168,0.166,0.164,0.164,0.165,0.168,0.172,0.177,0.181,0.185,
            0.189,0.192,0.194,0.197
        )
        val TCS05 = doubleArrayOf(
            0.295,0.306,0.310,0.312,0.313,0.315,0.319,0.322,0.326,0.330,0.334,
            0.339,0.346,0.352,0.360,0.369,0.381,0.394,0.403,0.410,0.415,0.418,
            0.419,0.417,0.413,0.409,0.403,0.396,0.389,0.381,0.372,0.363,0.353,
            0.342,0.331,0.320,0.308,0.296,0.284,0.271,0.260,0.247,0.232,0.220,
            0.210,0.200,0.194,0.189,0.185,0.183,0.180,0.177,0.176,0.175,0.175,
            0.175,0.175,0.177,0.180,0.183,0.186,0.189,0.192,0.195,0.199,0.200,
            0.199,0.198,0.196,0.195,0.195,0.196,0.197,0.200,0.203,0.205,0.208,
            0.212,0.215,0.217,0.219
        )
        val TCS06 = doubleArrayOf(
            0.150,0.203,0.265,0.339,0.410,0.464,0.492,0.508,0.517,0.524,0.531,
            0.538,0.544,0.551,0.556,0.556,0.554,0.549,0.541,0.531,0.519,0.504,
            0.488,0.469,0.450,0.431,0.414,0.395,0.377,0.358,0.341,0.325,0.309,
            0.293,0.279,0.265,0.253,0.241,0.234,0.227,0.225,0.222,0.221,0.220,
            0.220,0.220,0.220,0.220,0.223,0.227,0.233,0.239,0.244,0.251,0.258,
            0.263,0.268,0.273,0.278,0.281,0.283,0.286,0.291,0.296,0.302,0.313,
            0.325,0.338,0.351,0.364,0.376,0.389,0.401,0.413,0.425,0.436,0.447,
            0.458,0.469,0.477,0.485
        )
        val TCS07 = doubleArrayOf(
            0.378,0.459,0.524,0.546,0.551,0.555,0.559,0.560,0.561,0.558,0.556,
            0.551,0.544,0.535,0.522,0.506,0.488,0.469,0.448,0.429,0.408,0.385,
            0.363,0.341,0.324,0.311,0.301,0.291,0.283,0.273,0.265,0.260,0.257,
            0.257,0.259,0.260,0.260,0.258,0.256,0.254,0.254,0.259,0.270,0.284,
            0.302,0.324,0.344,0.362,0.377,0.389,0.400,0.410,0.420,0.429,0.438,
            0.445,0.452,0.457,0.462,0.466,0.468,0.470,0.473,0.477,0.483,0.489,
            0.496,0.503,0.511,0.518,0.525,0.532,0.539,0.546,0.553,0.559,0.565,
            0.570,0.575,0.578,0.581,
        )
        val TCS08 = doubleArrayOf(
            0.104,0.129,0.170,0.240,0.319,0.416,0.462,0.482,0.490,0.488,0.482,
            0.473,0.462,0.450,0.439,0.426,0.413,0.397,0.382,0.366,0.352,0.337,
            0.325,0.310,0.299,0.289,0.283,0.276,0.270,0.262,0.256,0.251,0.250,
            0.251,0.254,0.258,0.264,0.269,0.272,0.274,0.278,0.284,0.295,0.316,
            0.348,0.384,0.434,0.482,0.528,0.568,0.604,0.629,0.648,0.663,0.676,
            0.685,0.693,0.700,0.705,0.709,0.712,0.715,0.717,0.719,0.721,0.720,
            0.719,0.722,0.725,0.727,0.729,0.730,0.730,0.730,0.730,0.730,0.730,
            0.730,0.730,0.730,0.730
        )
        val TCS09 = doubleArrayOf(
            0.066,0.062,0.058,0.055,0.052,0.052,0.051,0.050,0.050,0.049,0.048,
            0.047,0.046,0.044,0.042,0.041,0.038,0.035,0.033,0.031,0.030,0.029,
            0.028,0.028,0.028,0.029,0.030,0.030,0.031,0.031,0.032,0.032,0.033,
            0.034,0.035,0.037,0.041,0.044,0.048,0.052,0.060,0.076,0.102,0.136,
            0.190,0.256,0.336,0.418,0.505,0.581,0.641,0.682,0.717,0.740,0.758,
            0.770,0.781,0.790,0.797,0.803,0.809,0.814,0.819,0.824,0.828,0.830,
            0.831,0.833,0.835,0.836,0.836,0.837,0.838,0.839,0.839,0.839,0.839,
            0.839,0.839,0.839,0.839
        )
        val TCS10 = doubleArrayOf(
            0.050,0.054,0.059,0.063,0.066,0.067,0.068,0.069,0.069,0.070,0.072,
            0.073,0.076,0.078,0.083,0.088,0.095,0.130,0.113,0.125,0.142,0.162,
            0.189,0.219,0.262,0.305,0.365,0.416,0.465,0.509,0.546,0.581,0.610,
            0.634,0.653,0.666,0.678,0.687,0.693,0.698,0.701,0.704,0.705,0.705,
            0.706,0.707,0.707,0.707,0.708,0.708,0.710,0.711,0.712,0.714,0.716,
            0.718,0.720,0.722,0.725,0.729,0.731,0.735,0.739,0.742,0.746,0.748,
            0.749,0.751,0.753,0.754,0.755,0.755,0.755,0.755,0.756,0.757,0.758,
            0.759,0.759,0.759,0.759
        )
        val TCS11 = doubleArrayOf(
            0.111,0.121,0.127,0.129,0.127,0.121,0.116,0.112,0.108,0.105,0.104,
            0.104,0.105,0.106,0.110,0.115,0.123,0.134,0.148,0.167,0.192,0.219,
            0.252,0.291,0.325,0.347,0.356,0.353,0.346,0.333,0.314,0.294,0.271,
            0.248,0.227,0.206,0.188,0.170,0.153,0.138,0.125,0.114,0.106,0.100,
            0.096,0.092,0.090,0.087,0.085,0.082,0.080,0.079,0.078,0.078,0.078,
            0.078,0.081,0.083,0.088,0.093,0.102,0.112,0.125,0.141,0.161,0.182,
            0.203,0.223,0.242,0.257,0.270,0.282,0.292,0.302,0.310,0.314,0.317,
            0.323,0.330,0.334,0.338
        )
        val TCS12 = doubleArrayOf(
            0.120,0.103,0.090,0.082,0.076,0.068,0.064,0.065,0.075,0.093,0.123,
            0.160,0.207,0.256,0.300,0.331,0.346,0.347,0.341,0.328,0.307,0.282,
            0.257,0.230,0.204,0.178,0.154,0.129,0.109,0.090,0.075,0.062,0.051,
            0.041,0.035,0.029,0.025,0.022,0.019,0.017,0.017,0.017,0.016,0.016,
            0.016,0.016,0.016,0.016,0.016,0.016,0.018,0.018,0.018,0.018,0.019,
            0.020,0.023,0.024,0.026,0.030,0.035,0.043,0.056,0.074,0.097,0.128,
            0.166,0.210,0.257,0.305,0.354,0.401,0.446,0.485,0.520,0.551,0.577,
            0.599,0.618,0.633,0.645
        )
        val TCS13 = doubleArrayOf(
            0.104,0.127,0.161,0.211,0.264,0.313,0.341,0.352,0.359,0.361,0.364,
            0.365,0.367,0.369,0.372,0.374,0.376,0.379,0.384,0.389,0.397,0.405,
            0.416,0.429,0.443,0.454,0.461,0.466,0.469,0.471,0.474,0.476,0.483,
            0.490,0.506,0.526,0.553,0.582,0.618,0.651,0.680,0.701,0.717,0.729,
            0.736,0.742,0.745,0.747,0.748,0.748,0.748,0.748,0.748,0.748,0.748,
            0.748,0.747,0.747,0.747,0.747,0.747,0.747,0.747,0.746,0.746,0.746,
            0.745,0.744,0.743,0.744,0.745,0.748,0.750,0.750,0.749,0.748,0.748,
            0.747,0.747,0.747,0.747
        )
        val TCS14 = doubleArrayOf(
            0.036,0.036,0.037,0.038,0.039,0.039,0.040,0.041,0.042,0.042,0.043,
            0.044,0.044,0.045,0.045,0.046,0.047,0.048,0.050,0.052,0.055,0.057,
            0.062,0.067,0.075,0.083,0.092,0.100,0.108,0.121,0.133,0.142,0.150,
            0.154,0.155,0.152,0.147,0.140,0.133,0.125,0.118,0.112,0.106,0.101,
            0.098,0.095,0.093,0.090,0.089,0.087,0.086,0.085,0.084,0.084,0.084,
            0.084,0.085,0.087,0.092,0.096,0.102,0.110,0.123,0.137,0.152,0.169,
            0.188,0.207,0.226,0.243,0.260,0.277,0.294,0.310,0.325,0.339,0.353,
            0.366,0.379,0.390,0.399
        )

        /**
         * Calculates the general colour rendering index (Ra) of the input SPD from the first 8 test colour samples.
         * @param sPD The spectral power distribution of the light source, in 5 nm steps.
         * @param startFrom The wavelength in nm at which sPD starts; values above 400 return -1.0.
         * @param checkIsIlluminant Return -1.0 if the input SPD is too far from its reference source.
         * @return The general CRI, or -1.0.
         */
        fun calculateCRI(sPD: FloatArray, startFrom: Short = 400, checkIsIlluminant:Boolean = true): Double
        {
            /* Generate the R values for the test samples
            1. The spectral luminance of the k'th test sample illuminated by the test light source is obtained from c(λ), the spectral reflectance of the test colour sample, and P(λ), the spectral power distribution of the test source normalized to 100.
             */
            if(startFrom > 400) return -1.0
            // Number of 5 nm samples to drop so that croppedPD starts at 400 nm. For example,
            // startFrom=380 gives range=4, and an 81-value sPD becomes 77 values. Integer division
            // truncates, so a startFrom that is not a multiple of 5 misaligns every wavelength. If
            // sPD is shorter than range, the next line gets a negative size and throws.
            val range = (400 - startFrom) / 5
            val croppedPD = FloatArray(sPD.size - range)
            System.arraycopy(sPD, range, croppedPD, 0, croppedPD.size)

            val fixedInput = IlluminantData.normalizeSPD(croppedPD, 100.0, 400)

            //First calculate CCT of input SPD
            //1. Calculate the (x,y) chromaticity coordinates of the test source light, from the current (in a typical case CIE 1931) 2 x deg CMFs.
            val l = if(fixedInput.size < 77) fixedInput.size else 77 //Cap the length
            var x = 0.0
            var y = 0.0
            var z = 0.0

            // l is capped at 77, which is 400 to 780 nm. The CMF index i+8 pairs with the i+4 used
            // for the 380 nm reference, so CMF index 0 sits 20 nm below 380 nm. An all-zero input
            // makes sum0 zero, and every later ratio, including the result, becomes NaN.
            for(i in 0 until l)
            {
                with(CMF){
                    x += fixedInput[i] * degree2CMF[0][i+8]
                    y += fixedInput[i] * degree2CMF[1][i+8]
                    z += fixedInput[i] * degree2CMF[2][i+8]
                }
            }
            //2. Calculate the (u,v) coordinates (CIE 1960 UCS).
            val sum0 = x + y + z
            val CIE_x = x/sum0
            val CIE_y = y/sum0

            // CIE 1960 UCS from (x, y). For example, x=0.3127 and y=0.3290 give denominator
            // 6.3226, so u≈0.1978 and v≈0.3122.
            val u = (4*CIE_x) / (-2*CIE_x + 12*CIE_y + 3)
            val v = (6*CIE_y) / (-2*CIE_x + 12*CIE_y + 3)

            //3. Estimate the CCT from the (x, y) coordinates of the test source light.
            val CCT = calculateCCT(CIE_x, CIE_y)

            /*5. The test colour samples shall be illuminated by a reference source, depending on the CCT for which the general CRI is calculated. If the CCT is below 5000 K, the reference source shall be a Planckian radiator; if the CCT is 5000 K or above, the reference radiator shall be a D illuminant.
            */
            val reference = if(CCT < 5000) IlluminantData.planckianRadiator(CCT) else IlluminantData.dIlluminant(CCT)
            val normReference = IlluminantData.normalizeSPD(reference, 100.0, 380) //Always starts at 380nm

            //1. Calculate the (x,y) chromaticity coordinates of the reference source light, from the current (in a typical case CIE 1931) 2 x deg CMFs.
            var x2 = 0.0
            var y2 = 0.0
            var z2 = 0.0

            for(i in 0 until 81)
            {
                with(CMF){
                    x2 += normReference[i] * degree2CMF[0][i+4]
                    y2 += normReference[i] * degree2CMF[1][i+4]
                    z2 += normReference[i] * degree2CMF[2][i+4]
                }
            }

            //2. Calculate the (u,v) coordinates (CIE 1960 UCS).
            val sum1 = x2 + y2 + z2
            val CIE_x2 = x2/sum1
            val CIE_y2 = y2/sum1

            val u2 = (4*CIE_x2) / (-2*CIE_x2 + 12*CIE_y2 + 3)
            val v2 = (6*CIE_y2) / (-2*CIE_x2 + 12*CIE_y2 + 3)
            //Distance between test and reference source in the (u, v) diagram
            val duv = sqrt((u2-u)*(u2-u) + (v2-v)*(v2-v))

            // Chromaticity distance between the test source and its reference in the (u, v)
            // diagram. A source farther than 0.0054 from its reference is treated as not close
            // enough to white for a meaningful CRI. checkIsIlluminant=false skips this rejection
            // and still returns a value.
            if (duv>0.0054)
            {
                if(checkIsIlluminant) return -1.0
            }

            val tcsArray = arrayOf(TCS01, TCS02, TCS03, TCS04, TCS05, TCS06, TCS07, TCS08, TCS09, TCS10, TCS11, TCS12, TCS13, TCS14)

            //U*, V*, W* values of each TCS under the test and the reference source
            val RR = arrayOf(DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3))
            val RK = arrayOf(DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3), DoubleArray(3))

            //Average the result
            var Ri = 0.0

            for(sample in 0 until 8)
            {
                //Only the first 8 samples are used for the general CRI
                var test_x = 0.0
                var test_y = 0.0
                var test_z = 0.0

                var ref_x = 0.0
                var ref_y = 0.0
                var ref_z = 0.0

                for(λ in 0 until 81)
                {
                    // λ indexes the 380 nm based arrays, but fixedInput starts at 400 nm, so it is
                    // read at λ-4. The test sum therefore only covers indices 4 up to l+3, which
                    // keeps fixedInput in bounds when the input is shorter than 77 samples.
                    if (4 <= λ && l+4 > λ)
                    {
                        with(CMF){
                            test_x += fixedInput[λ-4] * tcsArray[sample][λ] * degree2CMF[0][λ+4]      //Cropped
                            test_y += fixedInput[λ-4] * tcsArray[sample][λ] * degree2CMF[1][λ+4]
                            test_z += fixedInput[λ-4] * tcsArray[sample][λ] * degree2CMF[2][λ+4]
                        }
                    }

                    // The reference sum always covers all 81 samples, from 380 to 780 nm.
                    with(CMF){
                        ref_x += normReference[λ] * tcsArray[sample][λ] * degree2CMF[0][λ+4]
                        ref_y += normReference[λ] * tcsArray[sample][λ] * degree2CMF[1][λ+4]
                        ref_z += normReference[λ] * tcsArray[sample][λ] * degree2CMF[2][λ+4]
                    }
                }

                //Normalize the values to get a relative chromaticity value.
                //Test colour sample under the test source
                val SumT = test_x+test_y+test_z
                val CIE_xT = test_x/SumT
                val CIE_yT = test_y/SumT

                val uTemp = 4*CIE_xT
                val vTemp = 6*CIE_yT
                val uvTemp = -2*CIE_xT + 12*CIE_yT + 3
                val uT = uTemp/uvTemp
                val vT = vTemp/uvTemp

                //Convert into CIE 1964 U*V*W*
                var WT = 25* Math.cbrt(test_y) - 17
                // U* and V* are offsets from the reference source's own (u2, v2), scaled by 13·W*.
                // W* = 25·Y^(1/3) − 17, so Y=100 gives W*≈99.04.
                var UT = 13*WT*(uT-u2)
                var VT = 13*WT*(vT-v2)

                //Test colour sample under the reference source
                val SumR = ref_x+ref_y+ref_z
                val CIE_xR = ref_x/SumR
                val CIE_yR = ref_y/SumR

                val uR2 = 4 * CIE_xR / (-2*CIE_xR + 12*CIE_yR + 3)
                val vR2 = 6 * CIE_yR / (-2*CIE_xR + 12*CIE_yR + 3)

                //CIE 1964 U*V*W*
                val WR = 25*Math.cbrt(ref_y) - 17
                val UR = 13*WR*(uR2-u2)
                val VR = 13*WR*(vR2-v2)

                RR[sample][0] = UT
                RR[sample][1] = VT
                RR[sample][2] = WT

                RK[sample][0] = UR
                RK[sample][1] = VR
                RK[sample][2] = WR

                // Euclidean colour difference ΔE in U*V*W* between the sample under the test
                // source and under the reference.
                val colourShiftMetric = sqrt((UT-UR) * (UT-UR) + (VT-VR) * (VT-VR) + (WT-WR) * (WT-WR))

                //Special Colour Difference Ri
                val resultRi = 100-(4.6*colourShiftMetric)

                //calculate the average value of all Ri from 1-8
                Ri += resultRi
            }

            // Ra is the plain mean of R1 to R8. Each Ri = 100 − 4.6·ΔE, so a ΔE of 1 on every
            // sample gives Ra = 95.4, and no shift gives exactly 100.
            val avgRa = Ri / 8.0
            return avgRa
        }

        /**
         * Calculates the Correlated Colour Temperature from CIE 1931 XYZ tristimulus values.
         * @param xL The X component of the CIE 1931 XYZ color space.
         * @param yL The Y component of the CIE 1931 XYZ color space.
         * @param zL The Z component of the CIE 1931 XYZ color space.
         * @return The CCT of test source.
         */
        fun calculateCCT(xL: Float, yL: Float, zL: Float): Double
        {
            // If X+Y+Z is zero, the result is NaN.
            val sum0 = xL+yL+zL
            val CIE_x = xL / sum0
            val CIE_y = yL / sum0

            // The cubic in n is a fit around the Planckian locus and is only meaningful for
            // near-white chromaticities. If y equals 0.1858, n is infinite.
            val n = (CIE_x - 0.3320) / (CIE_y - 0.1858)

            //Cubic approximation of the CCT
            val CCT = -449 * (n * n * n) + 3525 * (n * n) - 6823.3 * n + 5520.33
            return CCT
        }

        /**
         * Calculates the Correlated Colour Temperature from CIE 1931 (x, y) chromaticity coordinates.
         * @param x The x chromaticity coordinate.
         * @param y The y chromaticity coordinate.
         * @return The CCT of test source.
         */
        fun calculateCCT(x: Double, y: Double): Double
        {
            // Worked case: x=0.3127 and y=0.3290 give n≈-0.1348. The terms are 1.10 + 64.04 +
            // 919.65 + 5520.33, which is about 6505 K.
            val n = (x - 0.3320) / (y - 0.1858)

            //Cubic approximation of the CCT
            return -449 * (n * n * n) + 3525 * (n * n) - 6823.3 * n + 5520.33
        }

        // Float − Double promotes to Double, so n and the cubic are computed in Double and only
        // the result is narrowed to Float.
        fun calculateCCT(x: Float, y: Float): Float
        {
            val n = (x - 0.3320) / (y - 0.1858)

            //Cubic approximation of the CCT
            return (-449 * (n * n * n) + 3525 * (n * n) - 6823.3 * n + 5520.33).toFloat()
        }
    }
}

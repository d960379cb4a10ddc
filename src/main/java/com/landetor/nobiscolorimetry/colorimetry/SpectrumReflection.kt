package com.landetor.nobiscolorimetry.colorimetry

/**
 *
 * Relative Reflection value
 *
 */

class SpectrumReflection {
    /** Light Source Full spectrum */
    var illuminant:FloatArray? = null
    /** Black Reference Full spectrum */
    var blackReference:FloatArray? = null
    /** Reflection Spectrum */
    private var reflection: FloatArray = floatArrayOf()

    /** Spectrum Reflection value */
    fun getReflectionFactory(): FloatArray = reflection

    /** White Correction with Light Source spectrum */
    fun whiteCorrection(spectrum: FloatArray) {
        this.illuminant = spectrum
    }

    /** Black Correction with Black Reference spectrum, default is all zero array */
    fun blackCorrection(spectrum: FloatArray) {
        this.blackReference = spectrum
    }

    /**
     * Returns null when no illuminant is set or when the illuminant or black array is shorter than
     * the spectrum. In those cases the stored reflection is left unchanged.
     */
    fun getReflection(spectrum: FloatArray): FloatArray? {
        if(this.illuminant == null) {
            return null
        }

        var reflection: FloatArray? = null
        // Without a black reference, zeros are used, so the result is spectrum divided by
        // illuminant.
        var blackReflection: FloatArray = this.blackReference ?: FloatArray(spectrum.size)

        if(this.illuminant!!.size >= spectrum.size && blackReflection.size >= spectrum.size) {
            /** Reflection Array */
            reflection = FloatArray(spectrum.size)
            for (i in spectrum.indices) {
                // 나누는 수가 0일 때
                reflection[i] = if (this.illuminant!![i] == 0.0f && spectrum[i] != 0.0f)  {
                    1.0f
                } else {
                    // A non-positive illuminant-minus-black gap gives 0 instead of a negative or
                    // infinite ratio.
                    if( this.illuminant!![i] - blackReflection[i] <= 0 ) {
                        // 0으로 나눠지는 경우, 0으로 대체한다.
                        0.0f
                    } else {
                        (spectrum[i] - blackReflection[i]) / (this.illuminant!![i] - blackReflection[i])
                    }
                }

                // 비정상적인 경우 true reflection
                if (reflection[i] > 1) {
                    // Results are clamped to the range 0 to 1.
                    reflection[i] = 1.0f
                }
                else if (reflection[i] < 0) {
                    reflection[i] = 0.0f
                }
            }

            // Only a fully computed array replaces the stored reflection returned by
            // getReflectionFactory.
            this.reflection = reflection
        }

        return reflection
    }
}

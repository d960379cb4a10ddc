package com.landetor.nobiscolorimetry.photometry

class Photometry {
    companion object {
        /**
         * Calculate PPFD
         *
         * @param spectrum spectrum array; negative values are clamped to 0 in place.
         * @param wavelength wavelength array.
         */
        fun calculatePPFD(spectrum: FloatArray, wavelength: ShortArray): Double {
            val ePhotonU = FloatArray(spectrum.size)
            var dPPFD = 0.0
            for (i in ePhotonU.indices) {
                // Wavelength 0 marks an unused slot, which is skipped entirely.
                if (wavelength[i].toInt() != 0) {
                    if (spectrum[i] < 0)
                        spectrum[i] = 0.0f
                    // Only the 400-700 nm band adds to the total; other entries stay 0, although
                    // the clamp above still applies to them.
                    if (wavelength[i] in 400..700) {
                        // The factor 5 below is applied to each term, so each in-band sample adds
                        // spectrum × 0.0418 × wavelength.
                        ePhotonU[i] = (spectrum[i]) * 0.01f * 0.836f * wavelength[i]
                    }
                    dPPFD += (ePhotonU[i] * 5).toDouble()
                }
            }
            return dPPFD
        }
    }
}

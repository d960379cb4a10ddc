/*
 * Selects which RGB matrix and reference white the CIEDiagram conversions use.
 */
package com.landetor.nobiscolorimetry.ciediagrams

enum class CIEColorSpace {
    SRGB,
    CIERGB
}

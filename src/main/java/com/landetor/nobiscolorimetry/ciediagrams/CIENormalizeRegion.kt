/*
 * Chooses whether xyzTransform divides XYZ inputs by 100 or uses them unchanged.
 */
package com.landetor.nobiscolorimetry.ciediagrams

enum class CIENormalizeRegion {
    NORMALIZE_TO_100,
    NORMALIZE_TO_1
}

package com.landetor.nobiscolorimetry.others

import android.graphics.Paint

class StrProcess {
    companion object {
        /**
         * To judge whether the text is longer than the canvas basing on the cursor, if yes, change line.
         *
         * @param lines Canvas string.
         * @return List<String>
         */
        fun canvasTextAutoPositioning(lines: List<String>, offsetRight: Float, mTextPaint: Paint): List<String> {
            val splitLines = ArrayList<String>()

            for (lineElement: String in lines) {
                var strLine = ""
                var offsetLeft = 0.0f
                val wordsArray = lineElement.split(' ')
                for (wordElement: String in wordsArray) {
                    // Text length > the offset of the Canvas at the right side
                    if (mTextPaint.measureText(wordElement) + offsetLeft > offsetRight) {
                        // Text length > The total line length
                        if (mTextPaint.measureText(wordElement) > offsetRight) {
                            // Estimates how many characters fit in the space left on the current
                            // line, assuming equal character width; for a 20-char word measuring
                            // 200 px with 50 px free, subIndex is 5.
                            val subIndex: Int = ((wordElement.length * (offsetRight - offsetLeft))
                                    / mTextPaint.measureText(wordElement)).toInt()
                            // The current partial line is closed with the head of the long word
                            // appended.
                            splitLines.add(strLine + wordElement.subSequence(0, subIndex).toString())
                            val remainingWords = wordElement.subSequence(subIndex, wordElement.length)
                            // The number of lines needed to display the rest of the string.
                            val lineRatio = mTextPaint.measureText(remainingWords.toString()) / offsetRight
                            val numLine: Int = lineRatio.toInt()
                            // The maximum number of words a line can contain.
                            val lineSubIndex: Int = (remainingWords.length / lineRatio).toInt()
                            strLine = ""
                            offsetLeft = 0.0f
                            // Divide the remaining words into n parts based on the calculated value.
                            val numTimes = (numLine + 1)
                            for (i: Int in 0 until numTimes) {
                                val strSub = remainingWords.subSequence(
                                        i * lineSubIndex,
                                        if (((i + 1) * lineSubIndex) < remainingWords.length) ((i + 1) * lineSubIndex)
                                        else remainingWords.length
                                ).toString()
                                // Every chunk but the last becomes its own line; the last stays
                                // open so later words can follow it.
                                if (i != numLine)
                                    splitLines.add(strSub)
                                else {
                                    strLine = "$strSub "
                                    offsetLeft = mTextPaint.measureText(strLine)
                                }
                            }
                        } else {
                            // Finish the current line and start a new one with this word.
                            splitLines.add(strLine)
                            strLine = "$wordElement "
                            offsetLeft = mTextPaint.measureText(strLine)
                        }
                    } else {
                        // Append the word and a separator (space).
                        strLine = strLine + wordElement + " "
                        offsetLeft = mTextPaint.measureText(strLine)
                    }
                }

                // Each input line ends with its open line added, so the result always has at least
                // one entry per input line, possibly empty.
                splitLines.add(strLine)
            }

            return splitLines
        }

        /**
         * Search a list of strings that contain the searched character
         *
         * @param list Text list.
         * @param str String to be searched.
         * @return Text list containing searched string.
         */
        fun searchStrInList(list: List<String>, str: String): List<String> {
            val stringsFound = ArrayList<String>()
            for (srStr: String in list) {
                // The match is case-sensitive, and an empty str matches every entry.
                if (srStr.contains(str)) {
                    stringsFound.add(srStr)
                }
            }
            return stringsFound
        }
    }
}

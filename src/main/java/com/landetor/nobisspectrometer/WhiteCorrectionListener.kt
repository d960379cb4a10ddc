/*
 * Runs the activity's white correction when the dialog's white correction button is clicked.
 */
package com.landetor.nobisspectrometer

import android.content.DialogInterface

class WhiteCorrectionListener(val owner:CalcButtonClickListener):DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        owner.activity.whiteCorrection()
    }
}

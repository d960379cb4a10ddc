/*
 * Runs the activity's black correction when the dialog's black correction button is clicked.
 */
package com.landetor.nobisspectrometer

import android.content.DialogInterface

class BlackCorrectionListener(val owner:CalcButtonClickListener):DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        owner.activity.blackCorrection()
    }
}

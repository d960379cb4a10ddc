package com.landetor.nobisspectrometer

import android.content.DialogInterface

/**
 * Same action as BlackCorrectionListener, but bound to ReflectionActivityReceiver's activity.
 */
class BlackCorrectionOnReceiveListener(val owner:ReflectionActivityReceiver):DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        owner.activity.blackCorrection()
    }
}

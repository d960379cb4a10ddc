/*
 * Handles the calculate button by enforcing the order of steps: nothing happens until the service
 * is bound, then white correction is required, then black correction, and only after that does the
 * button toggle between starting and stopping a measurement. The button's contentDescription,
 * compared with the start string, records which of the two states it is in, and its text is
 * changed alongside it. Starting resets the UI through processUI and calls getSpectrum, while
 * stopping re-enables the UI and puts the service on standby.
 */
package com.landetor.nobisspectrometer

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button

class CalcButtonClickListener(val activity: ReflectionActivity) :View.OnClickListener {
    override fun onClick(v: View) {
        // This check comes first because every branch below reads or calls mService.
        if(!activity.mBound){
            return
        }
        if(!activity.mService.ifWhiteCorrection) {//先进行白色校正~before white correction
            val alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle("Correction")
            alertDialog.setMessage("You need to do the white correction first.")
            alertDialog.setPositiveButton(R.string.btn_white_correction, WhiteCorrectionListener(this))
            alertDialog.show()
        } else if(!activity.mService.ifBlackCorrection){//进行黑色校准~do the black correction next
            val alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle("Correction")
            alertDialog.setMessage("You need to do the black correction first.")
            alertDialog.setPositiveButton(R.string.btn_black_correction, BlackCorrectionListener(this))
            alertDialog.show()
        } else if (activity.findViewById<Button>(R.id.btn_calc).contentDescription == activity.getString(R.string.btn_start)) {//如果点击开始按钮
            activity.processUI(NobiProfile.APP_STATE_RESET)//运行用户界面，关闭不必要的按钮
            activity.findViewById<Button>(R.id.btn_calc).contentDescription = activity.getString(R.string.btn_stop)
            activity.findViewById<Button>(R.id.btn_calc).text = activity.getString(R.string.btn_stop)
            // Set after processUI, so the button stays pressable as a stop button whatever the
            // reset state does to it.
            activity.findViewById<Button>(R.id.btn_calc).isEnabled = true

            activity.getSpectrum()
        } else {//如果用户按下停止按钮……。~if user has pressed stop button
            activity.processUI(NobiProfile.APP_STATE_ENABLE)//运行用户界面，打开不必要的按钮
            activity.findViewById<Button>(R.id.btn_calc).contentDescription = activity.getString(R.string.btn_start)
            activity.findViewById<Button>(R.id.btn_calc).text = activity.getString(R.string.btn_start)
            activity.mService.stmStandBy()
        }
    }
}

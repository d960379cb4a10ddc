/*
 * Opens the save dialog built from the dialog_save layout. The title EditText is passed to
 * SaveDialogListener, so the title is read only when the positive button is clicked. The negative
 * button has no listener and only dismisses the dialog.
 */
package com.landetor.nobisspectrometer

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText

class SaveButtonClickListener(val activity: ReflectionActivity):View.OnClickListener {
    override fun onClick(v: View) {
        val dialogBuilder = AlertDialog.Builder(activity)
        val dialogView = View.inflate(activity, R.layout.dialog_save, null) //inflate,用于获取XML中定义的视图（或视图组）。可以指定布局ID，获取该ID指文件的视图。
        val editText_title = dialogView.findViewById<EditText>(R.id.edittext_title)
        dialogBuilder.setPositiveButton(R.string.btn_save, SaveDialogListener(this, editText_title))
        dialogBuilder.setNegativeButton(R.string.text_cancel, null)
        val dialog = dialogBuilder.create() //创建dialog
        dialog.setView(dialogView)
        dialog.show()
    }
}

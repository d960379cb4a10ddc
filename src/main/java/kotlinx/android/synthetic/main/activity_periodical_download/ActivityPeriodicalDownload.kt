// Written by hand for the Kotlin Android Extensions compiler plugin, which cannot load in this
// build: the views of res/layout/activity_periodical_download.xml that the code uses, each a findViewById.
package kotlinx.android.synthetic.main.activity_periodical_download

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import com.landetor.nobisspectrometer.R

val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val Activity.text_download: TextView get() = findViewById(R.id.text_download)
val Activity.text_progress_value: TextView get() = findViewById(R.id.text_progress_value)

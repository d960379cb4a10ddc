// Written by hand for the Kotlin Android Extensions compiler plugin, which cannot load in this
// build: the views of res/layout/activity_main.xml that the code uses, each a findViewById.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.landetor.nobisspectrometer.R

val Activity.btn_calc: Button get() = findViewById(R.id.btn_calc)
val Activity.btn_save: Button get() = findViewById(R.id.btn_save)
val Activity.btn_setting: Button get() = findViewById(R.id.btn_setting)
val Activity.btn_white_correction: Button get() = findViewById(R.id.btn_white_correction)
val Activity.container_parameter: LinearLayout get() = findViewById(R.id.container_parameter)
val Activity.drawer_layout: DrawerLayout get() = findViewById(R.id.drawer_layout)
val Activity.img_connect_state: ImageView get() = findViewById(R.id.img_connect_state)
val Activity.nav_view: NavigationView get() = findViewById(R.id.nav_view)
val Activity.spinner_emissive_reflective_case: Spinner get() = findViewById(R.id.spinner_emissive_reflective_case)
val Activity.spinner_frame_average: Spinner get() = findViewById(R.id.spinner_frame_average)
val Activity.spinner_frame_average_ae: Spinner get() = findViewById(R.id.spinner_frame_average_ae)
val Activity.spinner_integral_time: Spinner get() = findViewById(R.id.spinner_integral_time)
val Activity.switch_continuous_mode: Switch get() = findViewById(R.id.switch_continuous_mode)
val Activity.switch_spectrum_background_color: Switch get() = findViewById(R.id.switch_spectrum_background_color)
val Activity.text_battery_value: TextView get() = findViewById(R.id.text_battery_value)
val Activity.text_device: TextView get() = findViewById(R.id.text_device)
val Activity.text_sensor_id2: TextView get() = findViewById(R.id.text_sensor_id2)
val Activity.text_sensor_id_value: TextView get() = findViewById(R.id.text_sensor_id_value)
val Activity.text_spectrum_cct_value: TextView get() = findViewById(R.id.text_spectrum_cct_value)
val Activity.text_spectrum_cri_value: TextView get() = findViewById(R.id.text_spectrum_cri_value)
val Activity.text_spectrum_lux_value: TextView get() = findViewById(R.id.text_spectrum_lux_value)
val Activity.text_spectrum_ppfd_value: TextView get() = findViewById(R.id.text_spectrum_ppfd_value)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)

/*
 * Shows the settings layout under its own toolbar. The toolbar is used as the action bar, with a
 * custom up arrow and no title, and tapping the arrow finishes the activity. getIntent builds the
 * explicit intent used to open this screen.
 */
package com.seldetor.contactcleaner.screen.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.seldetor.contactcleaner.R
import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : AppCompatActivity() {

    companion object {
        fun getIntent(context: Context): Intent = Intent(context, SettingActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setSupportActionBar(toolbarSetting)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_path)
            it.setDisplayShowHomeEnabled(true)
            it.setDisplayShowTitleEnabled(false)
        }
        toolbarSetting.setNavigationOnClickListener { finish() }
    }
}

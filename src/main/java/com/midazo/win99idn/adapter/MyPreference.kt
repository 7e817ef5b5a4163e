package com.midazo.win99idn.adapter

import android.content.Context

class MyPreference(context: Context) {
    private val pref = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE)

    fun getLoginCount(): String? = pref.getString("LoginCount", "en")

    fun setLoginCount(lang: String) = pref.edit().putString("LoginCount", lang).apply()

    fun getLoginIndex(): Int = pref.getInt("LoginIndex", 0)

    fun setLoginIndex(index: Int) = pref.edit().putInt("LoginIndex", index).apply()
}

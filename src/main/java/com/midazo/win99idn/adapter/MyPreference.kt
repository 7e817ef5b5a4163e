/*
 * Keeps the chosen language code and its list index in the private "MyPreference" store under
 * LoginCount and LoginIndex. Unset values read as "en" and 0.
 */
package com.midazo.win99idn.adapter

import android.content.Context

class MyPreference(context: Context) {
    private val pref = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE)

    fun getLanguage(): String? = pref.getString("LoginCount", "en")

    fun setLanguage(lang: String) = pref.edit().putString("LoginCount", lang).apply()

    fun getLanguageIndex(): Int = pref.getInt("LoginIndex", 0)

    fun setLanguageIndex(index: Int) = pref.edit().putInt("LoginIndex", index).apply()
}

package com.midazo.win99idn.adapter

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

object WrapperLanguage {
    // "cn" is the app's short name for Chinese: its strings stand in values-zh
    fun wrap(context: Context, lang: String): ContextWrapper {
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale(if (lang == "cn") "zh" else lang))
        return ContextWrapper(context.createConfigurationContext(config))
    }
}

/*
 * Reports whether there is an active network and it is connected; no active network gives false.
 */
package com.midazo.win99idn

import android.content.Context
import android.net.ConnectivityManager

class ConnectionDetector {
    fun isConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }
}

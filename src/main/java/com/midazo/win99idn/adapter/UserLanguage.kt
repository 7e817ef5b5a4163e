/*
 * A language choice: its flag drawable, shown name and short code.
 */
package com.midazo.win99idn.adapter

class UserLanguage(val flag: Int, val name: String, private val shortname: String) {
    fun getShortname(): String = shortname
}

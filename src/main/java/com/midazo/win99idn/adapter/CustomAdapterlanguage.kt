/*
 * Feeds UserLanguage items, each a flag image and a name, into an AdapterView such as the language
 * spinner. getView reuses the recycled row when it is given one and otherwise inflates
 * item_language. It then sets that row's flag and name from the item at the same position. Item
 * ids are the positions themselves.
 */
package com.midazo.win99idn.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.midazo.win99idn.R

class CustomAdapterlanguage(val context: Context, val list: List<UserLanguage>) : BaseAdapter() {
    override fun getCount() = list.size

    override fun getItem(position: Int) = list[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_language, parent, false)
        view.findViewById<ImageView>(R.id.imgFlag).setImageResource(list[position].flag)
        view.findViewById<TextView>(R.id.tvLanguage).text = list[position].name
        return view
    }
}

/*
 * Shows a fixed list of timer choices using the item_chapter layout, and reports the chosen minute
 * count to listener when an item is tapped. The shown label and the reported minutes come from the
 * same timeSettings pair, so they cannot fall out of step.
 */
package com.cylelix.books.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.cylelix.books.R

class TimerAdapter(val listener: (Int) -> Unit) : androidx.recyclerview.widget.RecyclerView.Adapter<TimerAdapter.TimerHolder>() {
    /**
     * Each pair maps a label to minutes, and OFF maps to 0, so tapping the first item passes 0 to
     * listener.
     */
    val timeSettings = arrayListOf("OFF" to 0, "5 min" to 5, "15 min" to 15, "30 min" to 30, "60 min" to 60)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimerHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_chapter, parent, false)
        return TimerHolder(v)
    }

    override fun getItemCount(): Int {
        return timeSettings.size
    }

    override fun onBindViewHolder(holder: TimerHolder, position: Int) {
        val item = timeSettings[position]
        holder.bindItems(item)
    }

    inner class TimerHolder(v: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v
        init {
            v.setOnClickListener(this)
        }

        fun bindItems(name: Pair<String, Int>) {
            view.findViewById<TextView>(R.id.title).text = name.first
        }

        override fun onClick(v: View) {
            listener.invoke(timeSettings[adapterPosition].second)
        }
    }
}

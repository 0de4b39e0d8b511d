/*
 * Binds a fixed list of app-usage entries to rows that show the icon, the name, the time in hours
 * and minutes, and a bar for each app's share of the total time passed in.
 */
package com.galdafen.av

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit

class UsageAdapter(private val items: List<UsageItem>, private val totalTime: Long) :
    RecyclerView.Adapter<UsageAdapter.UsageViewHolder>() {

    class UsageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.ivAppIcon)
        val name: TextView = view.findViewById(R.id.tvAppName)
        val duration: TextView = view.findViewById(R.id.tvUsageDuration)
        val usageLine: ProgressBar = view.findViewById(R.id.pbUsageLine)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UsageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app_usage, parent, false)
        return UsageViewHolder(view)
    }

    override fun onBindViewHolder(holder: UsageViewHolder, position: Int) {
        val item = items[position]
        holder.icon.setImageDrawable(item.icon)
        holder.name.text = item.name
        val hours = TimeUnit.MILLISECONDS.toHours(item.time)
        // toMinutes counts all minutes, and % 60 keeps only those past the whole hours: 5,400,000
        // ms gives 1h 30m.
        val minutes = TimeUnit.MILLISECONDS.toMinutes(item.time) % 60
        holder.duration.text = "${hours}h ${minutes}m"
        // The bar shows a truncated percentage: 90 minutes out of 240 gives 37. A zero total shows
        // an empty bar instead of dividing by zero.
        holder.usageLine.progress = if (totalTime > 0) (item.time * 100 / totalTime).toInt() else 0
    }

    override fun getItemCount() = items.size
}

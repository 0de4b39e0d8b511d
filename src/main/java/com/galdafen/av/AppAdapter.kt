/*
 * Binds a fixed list of AppItem values to RecyclerView rows. onCreateViewHolder inflates one
 * item_app_icon row and caches its icon and label views in an AppViewHolder. onBindViewHolder
 * copies the item at each position into those cached views, and the item count is the list's size.
 */
package com.galdafen.av

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AppAdapter(private val apps: List<AppItem>) : RecyclerView.Adapter<AppAdapter.AppViewHolder>() {

    class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.ivAppIcon)
        val name: TextView = view.findViewById(R.id.tvAppName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        // Passing false lets the RecyclerView attach the row itself, while parent still supplies
        // the layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app_icon, parent, false)
        return AppViewHolder(view)
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val app = apps[position]
        holder.icon.setImageDrawable(app.icon)
        holder.name.text = app.name
    }

    override fun getItemCount() = apps.size
}

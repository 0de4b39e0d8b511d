/*
 * Holds one app's display name, its icon and its usage time in milliseconds for UsageAdapter.
 */
package com.galdafen.av

import android.graphics.drawable.Drawable

data class UsageItem(val name: String, val icon: Drawable, val time: Long)

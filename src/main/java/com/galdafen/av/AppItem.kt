/*
 * Holds one app's display label, package name and icon for a row.
 */
package com.galdafen.av

import android.graphics.drawable.Drawable

data class AppItem(val name: String, val packageName: String, val icon: Drawable)

package com.dalsanex.ev_charger.util

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity

/** The activity behind this context, unwrapping [ContextWrapper]s; null when there is none. */
tailrec fun Context.findComponentActivity(): ComponentActivity? = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext.findComponentActivity()
    else -> null
}

package com.dalsanex.ev_charger.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalsanex.ev_charger.R

/** Inter, the app's text face (one variable font file). */
val Inter = FontFamily(Font(R.font.inter_variable))

/** FiraGo, used for figures such as connector power, in its four weights. */
val FiraGo = FontFamily(
    Font(R.font.firago_regular, FontWeight.Normal),
    Font(R.font.firago_medium, FontWeight.Medium),
    Font(R.font.firago_semibold, FontWeight.SemiBold),
    Font(R.font.firago_bold, FontWeight.Bold),
)

/** Headings and primary labels; callers set the colour. */
val PrimaryText = TextStyle(
    fontFamily = Inter,
    fontWeight = FontWeight.SemiBold,
    fontSize = 18.sp,
    lineHeight = 24.sp,
)

/** Secondary text, hints and notes; callers set the colour. */
val MutedText = TextStyle(
    fontFamily = Inter,
    fontWeight = FontWeight.Normal,
    fontSize = 14.sp,
    lineHeight = 20.sp,
)

/*
 * Shared pieces of the account screens: a header row and two full-width pill buttons that both
 * hand their label to the private ButtonLabel. The two buttons differ only in colour.
 * LightTealButton uses a translucent teal fill, while OutlinedIconButton uses a white fill framed
 * by a border the caller chooses. Neither the icon nor the text in ButtonLabel sets a colour, so
 * both take the content colour of the button around them. The caller holds all state; these
 * functions only draw and forward clicks.
 */
package com.dalsanex.ev_charger.ui.account

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.PrimaryText
import com.dalsanex.ev_charger.ui.theme.TextPrimary

/**
 * Top bar of the account screens: a back arrow that calls [onBack], then [title].
 */
@Composable
fun AccountHeader(title: String, onBack: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The arrow comes from a content lambda held on the ComposableSingletonsAccountComponents
        // object rather than an inline block, so every recomposition passes the same instance.
        IconButton(onClick = onBack, content = ComposableSingletonsAccountComponents.backIcon)
        Spacer(Modifier.width(4.dp))
        Text(title, color = TextPrimary, style = PrimaryText)
    }
}

/**
 * Full-width pill button on a light teal fill, with teal [text] after an optional [leadingIcon].
 */
@Composable
fun LightTealButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    @DrawableRes leadingIcon: Int? = null,
) {
    // A 100dp corner radius on a 52dp-tall button is clamped to half the height, which gives fully
    // round ends. The fill is teal at 12% opacity, while the text and icon stay full teal.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(100.dp),
        colors = ButtonDefaults.buttonColors(containerColor = BrandTeal.copy(alpha = 0.12f), contentColor = BrandTeal),
    ) {
        // With leadingIcon null the button shows only the text.
        ButtonLabel(text, leadingIcon)
    }
}

/**
 * Full-width outlined pill button showing [icon] and [text] in [textColor], framed in [borderColor].
 */
@Composable
fun OutlinedIconButton(
    text: String,
    @DrawableRes icon: Int,
    onClick: () -> Unit,
    textColor: Color,
    borderColor: Color,
    modifier: Modifier = Modifier,
) {
    // Unlike LightTealButton, the icon is required here, and both the text colour and the 1dp
    // border colour come from the caller.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(100.dp),
        border = BorderStroke(1.dp, borderColor),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.White, contentColor = textColor),
    ) {
        ButtonLabel(text, icon)
    }
}

/** The icon (when given) and text of the account buttons, in the button's content colour. */
@Composable
private fun ButtonLabel(text: String, @DrawableRes icon: Int?) {
    // The icon and its 8dp gap appear only when an icon is given, so a text-only label has no
    // leading gap. The icon has no content description; the text next to it is what gets read out.
    if (icon != null) {
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
    }
    // No colour is set, so the text uses the content colour of the enclosing button.
    Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

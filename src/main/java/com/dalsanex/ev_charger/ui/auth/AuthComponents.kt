/*
 * Shared controls of the sign-in screens: pill-shaped primary and option buttons with built-in
 * spinners, a back arrow, the brand field colours, two text field overloads, a red error line, and
 * the mapping from an AuthState.Error code to display text. Everything here is stateless. Callers
 * pass values and the loading, enabled and error flags in, and get clicks and edits back through
 * callbacks. The two text fields forward every argument to OutlinedTextField and add only the 6dp
 * corner shape and brandFieldColors as defaults. authErrorText must run inside a composition
 * because it reads a string resource.
 */
package com.dalsanex.ev_charger.ui.auth

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.ui.theme.BorderGrey
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.ErrorRed
import com.dalsanex.ev_charger.ui.theme.OuterSpace
import com.dalsanex.ev_charger.ui.theme.TextMuted
import com.dalsanex.ev_charger.ui.theme.TextPrimary

/**
 * Full-width filled pill button. While [loading] a white spinner replaces the label; an optional
 * [leadingIcon] sits before the label.
 */
@Composable
fun BrandPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    containerColor: Color = BrandTeal,
    contentColor: Color = Color.White,
    @DrawableRes leadingIcon: Int? = null,
) {
    // Disabled colours are derived from whatever container and content colours are passed in, at
    // 40% and 80% opacity, so a custom colour keeps a matching disabled look. [loading] only swaps
    // the content; whether taps go through is decided by [enabled] alone.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(100.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
            disabledContainerColor = containerColor.copy(alpha = 0.4f),
            disabledContentColor = contentColor.copy(alpha = 0.8f),
        ),
    ) {
        if (loading) {
            // The 20dp spinner is drawn in the content colour and fits inside the fixed 52dp
            // height, so the button keeps its size when loading toggles.
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = contentColor, strokeWidth = 2.dp)
        } else {
            // The icon and its 8dp gap are drawn only when [leadingIcon] is set.
            if (leadingIcon != null) {
                Icon(painterResource(leadingIcon), contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
            }
            Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Outlined pill with an icon and [label]; the sign-in options of the landing screen. */
@Composable
fun AuthOptionButton(
    label: String,
    @DrawableRes iconRes: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconTint: Color? = OuterSpace,
    enabled: Boolean = true,
    isLoading: Boolean = false,
) {
    // Here loading also disables the button. For example, enabled = true with isLoading = true
    // gives a disabled button whose text turns TextMuted, so it takes no taps while the spinner
    // shows.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        enabled = enabled && !isLoading,
        shape = RoundedCornerShape(100.dp),
        border = BorderStroke(1.dp, BorderGrey),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = TextPrimary, disabledContentColor = TextMuted),
    ) {
        // The fixed 20dp box holds either the spinner or the icon, so the label stays in the same
        // place whichever one is shown.
        Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) {
            if (isLoading) {
                // The spinner is always teal, whatever [iconTint] is.
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = BrandTeal, strokeWidth = 2.dp)
            } else if (iconTint == null) {
                // Multi-coloured icons such as Google's keep their own colours.
                Icon(painterResource(iconRes), contentDescription = null, tint = Color.Unspecified)
            } else {
                // Single-colour icons are tinted with [iconTint], which is OuterSpace by default.
                Icon(painterResource(iconRes), contentDescription = null, tint = iconTint)
            }
        }
        // A 12dp gap, then the label in the button's content colour, which is TextPrimary or, when
        // disabled, TextMuted.
        Spacer(Modifier.width(12.dp))
        Text(label, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/** Back arrow at the top of the sign-in sub-screens. */
@Composable
fun AuthBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String = stringResource(R.string.auth_back),
) {
    // [contentDescription] defaults to the localised back text. stringResource can be called there
    // because the defaults of a composable function are evaluated during composition.
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(painterResource(R.drawable.ic_arrow_back), contentDescription = contentDescription, tint = OuterSpace)
    }
}

/** The outlined field colours of the sign-in forms: teal when focused, red on error. */
@Composable
fun brandFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = BrandTeal,
    unfocusedBorderColor = BorderGrey,
    focusedLabelColor = BrandTeal,
    unfocusedLabelColor = TextMuted,
    cursorColor = BrandTeal,
    focusedTextColor = OuterSpace,
    unfocusedTextColor = OuterSpace,
    errorBorderColor = ErrorRed,
    errorLabelColor = ErrorRed,
)

/** [OutlinedTextField] for plain text with the brand shape and [brandFieldColors]. */
@Composable
fun BrandOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = false,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    shape: Shape = RoundedCornerShape(6.dp),
    colors: TextFieldColors = brandFieldColors(),
) {
    // Every argument goes to OutlinedTextField unchanged. This overload takes a plain String, so
    // the field manages cursor and selection itself.
    OutlinedTextField(
        value = value, onValueChange = onValueChange, modifier = modifier, enabled = enabled,
        singleLine = singleLine, label = label, placeholder = placeholder, leadingIcon = leadingIcon,
        trailingIcon = trailingIcon, isError = isError, keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation, shape = shape, colors = colors,
    )
}

/** [OutlinedTextField] for a [TextFieldValue] (text with selection) with the brand look. */
@Composable
fun BrandOutlinedTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = false,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    shape: Shape = RoundedCornerShape(6.dp),
    colors: TextFieldColors = brandFieldColors(),
) {
    // The same forwarding for a TextFieldValue, for callers that must set or read the cursor and
    // selection along with the text.
    OutlinedTextField(
        value = value, onValueChange = onValueChange, modifier = modifier, enabled = enabled,
        singleLine = singleLine, label = label, placeholder = placeholder, leadingIcon = leadingIcon,
        trailingIcon = trailingIcon, isError = isError, keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation, shape = shape, colors = colors,
    )
}

/** Small red error line under a form. */
@Composable
fun FieldErrorText(text: String, modifier: Modifier = Modifier) {
    // A full-width row holding a 16dp red error icon, a 6dp gap, then 12sp red text. The icon has
    // no description because the text carries the message.
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(R.drawable.ic_error), contentDescription = null, modifier = Modifier.size(16.dp), tint = ErrorRed)
        Spacer(Modifier.width(6.dp))
        Text(text, color = ErrorRed, fontSize = 12.sp)
    }
}

/**
 * The text for an [com.dalsanex.ev_charger.data.model.AuthState.Error] code: the identity
 * service's codes, the `client.*` codes of AuthError and the login form's `client.empty_fields`.
 * Unknown codes fall back by suffix (`.rate_limited`, `.unavailable`), then to a generic text.
 */
@Composable
fun authErrorText(code: String): String = stringResource(
    when (code) {
        "client.empty_fields" -> R.string.err_empty_fields
        "client.network_unavailable" -> R.string.err_network
        "identity.invalid_credentials" -> R.string.err_invalid_credentials
        "identity.invalid_phone" -> R.string.auth_phone_invalid
        "identity.otp_invalid" -> R.string.auth_otp_invalid
        "identity.otp_unavailable" -> R.string.err_otp_unavailable
        "identity.unauthorized", "gateway.unauthenticated" -> R.string.err_auth_unauthorized
        else -> when {
            // Exact matches are tried before the suffix rules, so a listed code keeps its own text
            // even when its suffix also matches. For example, identity.otp_unavailable ends in
            // .unavailable but still gets err_otp_unavailable. An unlisted code such as
            // billing.rate_limited falls through to err_rate_limited.
            code.endsWith(".rate_limited") -> R.string.err_rate_limited
            // Any other code ending in .unavailable gets the generic service text. Anything else,
            // including an empty code, gets err_unknown.
            code.endsWith(".unavailable") -> R.string.err_service_unavailable
            else -> R.string.err_unknown
        }
    }
)

/*
 * Renders an email and password sign-in form over a back button, holding the typed text in local
 * state. It reports the entered values through onSignIn when the button is pressed. The caller
 * owns the loading and error state and passes them in. While isLoading is true, both fields and
 * the button are disabled and the button shows its loading state.
 */
package com.dalsanex.ev_charger.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.ui.theme.MutedText
import com.dalsanex.ev_charger.ui.theme.PrimaryText
import com.dalsanex.ev_charger.ui.theme.TextMuted
import com.dalsanex.ev_charger.ui.theme.TextPrimary

/**
 * The screen does no validation of its own, so empty or untrimmed strings reach onSignIn
 * unchanged. Any non-null errorText, including an empty one, switches both fields to the error
 * style and shows the message.
 */
@Composable
fun EmailAuthScreen(
    isLoading: Boolean,
    errorText: String?,
    onSignIn: (String, String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps both values across recompositions but drops them when this screen leaves
    // composition, so returning to the screen starts with empty fields.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // The Box lets the back button sit at the top-left corner on top of the Column, while the
    // Column is laid out on its own underneath.
    Box(
        modifier = modifier.fillMaxSize(),
    ) {
        AuthBackButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.TopStart),
        )

        // The Column fills the whole Box, so Center arrangement centres the form on the full
        // screen height. No space is kept free for the back button.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_chargehub_logo),
                contentDescription = stringResource(R.string.cd_chargehub_logo),
            )
            Spacer(Modifier.height(28.dp))
            Text(
                stringResource(R.string.auth_title),
                style = PrimaryText,
                color = TextPrimary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.auth_subtitle),
                style = MutedText,
                color = TextMuted,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(24.dp))

            // isError depends only on errorText, so both fields are marked as errors together,
            // whichever input caused the failure.
            BrandOutlinedTextField(
                value = email,
                onValueChange = { email = it },
                enabled = !isLoading,
                shape = RoundedCornerShape(6.dp),
                colors = brandFieldColors(),
                singleLine = true,
                isError = errorText != null,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                ),
                label = { Text(stringResource(R.string.auth_email_label)) },
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(12.dp))

            // PasswordVisualTransformation masks only what is displayed. The password state still
            // holds the plain text that is passed to onSignIn.
            BrandOutlinedTextField(
                value = password,
                onValueChange = { password = it },
                enabled = !isLoading,
                shape = RoundedCornerShape(6.dp),
                colors = brandFieldColors(),
                singleLine = true,
                isError = errorText != null,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                ),
                visualTransformation = PasswordVisualTransformation(),
                label = { Text(stringResource(R.string.auth_password_label)) },
                modifier = Modifier.fillMaxWidth(),
            )

            // The 8.dp spacer sits inside the condition, so the gap appears only with a message.
            // Without an error, the password field is followed directly by the 24.dp gap.
            if (errorText != null) {
                Spacer(Modifier.height(8.dp))
                FieldErrorText(errorText)
            }

            Spacer(Modifier.height(24.dp))

            // The lambda reads email and password when it is clicked, so it sends the latest typed
            // values. Disabling the button while loading blocks repeat submissions through it
            // until the caller clears isLoading.
            BrandPrimaryButton(
                text = stringResource(R.string.auth_email_signin),
                onClick = { onSignIn(email, password) },
                enabled = !isLoading,
                loading = isLoading,
            )
        }
    }
}

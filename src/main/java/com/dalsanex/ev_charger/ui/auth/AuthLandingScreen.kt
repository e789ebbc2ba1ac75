/*
 * Draws the sign-in entry screen as a stateless composable: the caller owns the loading flag, the
 * optional error message and one callback per sign-in route, and the screen only forwards clicks
 * to them. A Box layers a vertically centred Column of logo, title, subtitle and option buttons
 * under a legal footer pinned to the bottom edge. While isLoading is true, the phone, email and
 * continue-browsing actions are disabled, and the Google button receives the flag itself. The
 * error line and the continue-browsing link appear only when their parameters are non-null.
 */
package com.dalsanex.ev_charger.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.ui.theme.BorderGrey
import com.dalsanex.ev_charger.ui.theme.FooterGrey
import com.dalsanex.ev_charger.ui.theme.MutedText
import com.dalsanex.ev_charger.ui.theme.PrimaryText
import com.dalsanex.ev_charger.ui.theme.TextMuted
import com.dalsanex.ev_charger.ui.theme.TextPrimary

@Composable
fun AuthLandingScreen(
    isLoading: Boolean,
    errorText: String?,
    onGoogle: () -> Unit,
    onPhone: () -> Unit,
    onEmail: () -> Unit,
    modifier: Modifier = Modifier,
    onContinueBrowsing: (() -> Unit)? = null
) {
    // The Box lets the footer align to BottomCenter on its own, while the Column's Center
    // arrangement places the main content within the full height. The footer is drawn after the
    // Column, so it sits on top where the two meet.
    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = stringResource(R.string.cd_chargehub_logo)
            )

            Spacer(modifier = Modifier.height(40.dp))

            Text(
                text = stringResource(R.string.auth_landing_title),
                style = PrimaryText,
                color = TextPrimary,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = stringResource(R.string.auth_landing_subtitle),
                style = MutedText,
                color = TextMuted,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(32.dp))

            // The Google icon keeps its own colours, so no tint is applied
            AuthOptionButton(
                label = stringResource(R.string.auth_continue_google),
                iconRes = R.drawable.ic_google,
                onClick = onGoogle,
                iconTint = null,
                isLoading = isLoading
            )

            Spacer(modifier = Modifier.height(20.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Both dividers take weight 1f, so they split the width left after the padded
                // label equally and keep the label horizontally centred.
                HorizontalDivider(modifier = Modifier.weight(1f), color = BorderGrey)
                Text(
                    text = stringResource(R.string.auth_or),
                    style = MutedText,
                    color = TextMuted,
                    modifier = Modifier.padding(horizontal = 12.dp)
                )
                HorizontalDivider(modifier = Modifier.weight(1f), color = BorderGrey)
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Unlike the Google button, this one is disabled through enabled while loading, so no
            // second route can be started during a request.
            AuthOptionButton(
                label = stringResource(R.string.auth_continue_phone),
                iconRes = R.drawable.ic_smartphone,
                onClick = onPhone,
                enabled = !isLoading
            )

            Spacer(modifier = Modifier.height(12.dp))

            AuthOptionButton(
                label = stringResource(R.string.auth_continue_email),
                iconRes = R.drawable.ic_mail_outline,
                onClick = onEmail,
                enabled = !isLoading
            )

            // The spacer sits inside the check so no gap is left when there is no error.
            if (errorText != null) {
                Spacer(modifier = Modifier.height(16.dp))
                FieldErrorText(errorText)
            }

            // The 12 dp spacer is added only together with the link, which is disabled during
            // loading like the phone and email buttons.
            if (onContinueBrowsing != null) {
                Spacer(modifier = Modifier.height(12.dp))
                TextButton(onClick = onContinueBrowsing, enabled = !isLoading) {
                    Text(
                        text = stringResource(R.string.auth_continue_browsing),
                        style = MutedText,
                        color = TextMuted
                    )
                }
            }
        }

        // The bottom padding keeps the text 24 dp above the Box's lower edge, and fillMaxWidth
        // gives TextAlign.Center the full width for centring lines.
        Text(
            text = stringResource(R.string.auth_legal_footer),
            color = FooterGrey,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(bottom = 24.dp)
        )
    }
}

@Preview(showBackground = true)
@Composable
fun AuthLandingScreenPreview(){
    // The empty errorText is not null, so the preview takes the error branch and renders its
    // spacer with blank text.
    AuthLandingScreen(
        isLoading = false,
        errorText =  "",
        onGoogle = {},
        onPhone = {},
        onEmail = {}
    )
}

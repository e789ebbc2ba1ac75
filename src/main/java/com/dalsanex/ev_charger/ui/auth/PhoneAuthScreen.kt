/*
 * Builds the two-step phone sign-in screen in Compose: PhoneAuthScreen decides which step is shown
 * and swaps between PhoneNumberForm and OtpEntry. The caller owns the request state and passes in
 * codeSent, sentToPhone, isLoading and errorText, while user actions go back out through the
 * callbacks. The form keeps the typed number grouped through PhoneNumbers and sends the dial code
 * plus bare digits. The code step auto-submits a full code typed into OtpInputBoxes and runs a
 * resend countdown that ResendChip displays. Which step is shown, the target number and the typed
 * code are saveable, but the entry form's text and country are only remembered.
 */
package com.dalsanex.ev_charger.ui.auth

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.data.model.Countries
import com.dalsanex.ev_charger.ui.theme.BorderGrey
import com.dalsanex.ev_charger.ui.theme.BrandMint
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.ErrorRed
import com.dalsanex.ev_charger.ui.theme.Inter
import com.dalsanex.ev_charger.ui.theme.MutedText
import com.dalsanex.ev_charger.ui.theme.OuterSpace
import com.dalsanex.ev_charger.ui.theme.PrimaryText
import com.dalsanex.ev_charger.ui.theme.TextMuted
import com.dalsanex.ev_charger.ui.theme.TextPrimary
import com.dalsanex.ev_charger.util.PhoneNumbers
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Sets the number of boxes drawn, the cap on accepted input and the length that triggers
 * auto-submit.
 */
private const val OTP_LENGTH = 6
/**
 * Starting value of the resend countdown; formatMmSs turns it into "1:00".
 */
private const val RESEND_SECONDS = 60

/**
 * The two-step phone verification flow.
 *
 * - **Entry** — an outlined phone field with a leading country-code selector and a live-formatted
 *   number, then a primary mint CTA.
 * - **Code** — six digit boxes (the active box teal, an empty-but-active box shows a blinking
 *   caret) plus a "Resend in 0:NN" countdown chip.
 *
 * Auto-submits once six digits are entered.
 */
@Composable
fun PhoneAuthScreen(
    codeSent: Boolean,
    sentToPhone: String?,
    isLoading: Boolean,
    errorText: String?,
    onSendCode: (dialCode: String, localNumber: String) -> Unit,
    onResendCode: () -> Unit,
    onVerifyCode: (String) -> Unit,
    onChangeNumber: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A local, saveable copy of the step rather than a value read from codeSent, so the back
    // button can leave the code step at once without waiting for the caller to clear codeSent.
    var showOtp by rememberSaveable { mutableStateOf(false) }
    // Holds the number the code went to, so the code step keeps showing it after sentToPhone
    // changes.
    var otpPhone by rememberSaveable { mutableStateOf("") }

    // Switch to the code step once a code has been sent to a number.
    LaunchedEffect(codeSent, sentToPhone) {
        // Only ever moves forward to the code step. The effect reruns only when a key changes, so
        // going back with codeSent and sentToPhone unchanged does not reopen the code step; one of
        // them must change first.
        if (codeSent && sentToPhone != null) {
            showOtp = true
            otpPhone = sentToPhone
        }
    }

    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // On the code step, back returns to number entry; otherwise it leaves the flow.
        AuthBackButton(
            onClick = {
                if (showOtp) {
                    // Leave the code step locally first, then tell the caller, so the form shows
                    // even if the caller does not change codeSent.
                    showOtp = false
                    onChangeNumber()
                } else {
                    onBack()
                }
            },
            contentDescription = stringResource(R.string.auth_back),
        )
        Spacer(modifier = Modifier.height(8.dp))

        // The form and the code step are never composed together, so OtpEntry's state is created
        // fresh each time the code step is entered.
        if (showOtp) {
            OtpEntry(
                phoneNumber = otpPhone,
                isLoading = isLoading,
                errorText = errorText,
                onVerifyCode = onVerifyCode,
                onResendCode = onResendCode,
            )
        } else {
            PhoneNumberForm(
                isLoading = isLoading,
                errorText = errorText,
                onSendCode = onSendCode,
            )
        }
    }
}

/** Phone number entry with the country-code picker + live formatting + send CTA. */
@Composable
private fun PhoneNumberForm(
    isLoading: Boolean,
    errorText: String?,
    onSendCode: (String, String) -> Unit,
) {
    // A TextFieldValue keeps the cursor along with the text. It is held by remember, not
    // rememberSaveable, so the number and country reset if the activity is recreated.
    var number by remember { mutableStateOf(TextFieldValue("")) }
    var country by remember { mutableStateOf(Countries.DEFAULT) }
    var pickerVisible by remember { mutableStateOf(false) }
    // Strips grouping characters, so "555 123" gives "555123". This is what gets validated and
    // sent.
    val digits = number.text.filter { it.isDigit() }
    val canSend = PhoneNumbers.isValid(digits, country.iso)
    // An empty field never counts as too long.
    val tooLong = digits.isNotEmpty() && PhoneNumbers.isTooLong(digits, country.iso)
    // The local too-long message takes precedence over any error passed in by the caller.
    val displayError = if (tooLong) stringResource(R.string.auth_phone_too_long) else errorText

    // Formats the raw input for the current country with the cursor at the end.
    fun grouped(raw: String): TextFieldValue {
        // Places the cursor at the end of the reformatted text.
        val formatted = PhoneNumbers.formatAsYouType(raw, country.iso)
        return TextFieldValue(formatted, selection = TextRange(formatted.length))
    }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Text(
            text = stringResource(R.string.auth_phone_step_title),
            style = PrimaryText,
            color = TextPrimary,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.auth_phone_step_subtitle),
            style = MutedText,
            color = TextMuted,
        )

        Spacer(modifier = Modifier.height(24.dp))
        // Number field: leading country-code selector (flag + +dial + chevron) and a live
        // auto-grouped number display.
        BrandOutlinedTextField(
            value = number,
            onValueChange = { input ->
                // Ignore input that would grow the number past the country's max length.
                val typedDigits = input.text.filter { it.isDigit() }
                val allow =
                    typedDigits.length <= digits.length ||
                        !PhoneNumbers.isTooLong(typedDigits, country.iso)
                if (allow) {
                    // Deletions and same-length edits always pass the check above; only growth
                    // past the country's maximum is dropped. If reformatting gives back exactly
                    // the current text, for example when only a grouping space was deleted and
                    // formatting restores it, the input's own selection is kept. Otherwise the
                    // text is reformatted and the cursor jumps to the end.
                    val formatted = PhoneNumbers.formatAsYouType(input.text, country.iso)
                    number =
                        if (formatted == number.text) {
                            input.copy(text = formatted)
                        } else {
                            grouped(input.text)
                        }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
            singleLine = true,
            label = { Text(stringResource(R.string.auth_phone_label)) },
            placeholder = { Text(stringResource(R.string.auth_phone_placeholder)) },
            shape = RoundedCornerShape(6.dp),
            isError = displayError != null,
            leadingIcon = {
                Row(
                    modifier =
                        Modifier
                            .padding(start = 20.dp, end = 4.dp)
                            .clickable(enabled = !isLoading) { pickerVisible = true },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(text = country.flagEmoji, fontSize = 18.sp)
                    Spacer(modifier = Modifier.width(6.dp))
                    // The dial code is shown with a leading plus; the same dialCode value is what
                    // onSendCode receives.
                    Text(text = "+${country.dialCode}", fontSize = 16.sp, color = OuterSpace)
                    Icon(
                        painter = painterResource(R.drawable.ic_arrow_drop_down),
                        contentDescription = stringResource(R.string.cd_select_country),
                        modifier = Modifier.padding(start = 4.dp).size(18.dp),
                        tint = OuterSpace,
                    )
                }
            },
            trailingIcon = {
                if (number.text.isNotEmpty()) {
                    // The clear button exists only while there is text; clearing also empties
                    // digits on the next recomposition.
                    IconButton(onClick = { number = TextFieldValue("") }, enabled = !isLoading) {
                        Icon(
                            painter = painterResource(R.drawable.ic_clear),
                            contentDescription = stringResource(R.string.cd_clear),
                        )
                    }
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            colors = brandFieldColors(),
        )

        // Shows either the local too-long message or the caller's error.
        if (displayError != null) {
            Spacer(modifier = Modifier.height(8.dp))
            FieldErrorText(text = displayError)
        }

        Spacer(modifier = Modifier.height(24.dp))
        // Sends the bare digits, not the grouped display text. The button is enabled only for a
        // number valid for the selected country and while no request is running.
        BrandPrimaryButton(
            text = stringResource(R.string.auth_send_code),
            onClick = { onSendCode(country.dialCode, digits) },
            enabled = canSend && !isLoading,
            loading = isLoading,
            containerColor = BrandMint,
            contentColor = Color.White,
        )
    }

    // Choosing a country regroups the digits already typed for that country's format and puts the
    // cursor at the end.
    if (pickerVisible) {
        CountryCodePickerSheet(
            onDismiss = { pickerVisible = false },
            onSelected = { picked ->
                country = picked
                // Re-format the existing digits for the newly chosen country's grouping.
                val reformatted = PhoneNumbers.formatAsYouType(digits, picked.iso)
                number = TextFieldValue(reformatted, selection = TextRange(reformatted.length))
                pickerVisible = false
            },
        )
    }
}

/** Code entry — six digit boxes + a resend countdown. Auto-submits once six digits are entered. */
@Composable
private fun OtpEntry(
    phoneNumber: String,
    isLoading: Boolean,
    errorText: String?,
    onVerifyCode: (String) -> Unit,
    onResendCode: () -> Unit,
) {
    // The typed code and the last submitted code survive recreation. resendNonce and secondsLeft
    // do not, so the countdown starts again from RESEND_SECONDS.
    var otp by rememberSaveable { mutableStateOf("") }
    // Records the code last passed to onVerifyCode. It serves both as the duplicate guard and as
    // the link between errorText and the code it belongs to.
    var lastSubmitted by rememberSaveable { mutableStateOf("") }
    // Bumped on every resend so the countdown below restarts.
    var resendNonce by remember { mutableIntStateOf(0) }
    var secondsLeft by remember { mutableIntStateOf(RESEND_SECONDS) }

    // Auto-submit once six digits are in. Guard against re-submitting the same value.
    LaunchedEffect(otp) {
        // If 123456 is submitted, then the last digit is deleted and 6 typed again, otp equals
        // lastSubmitted and nothing is sent. Typing 123457 instead submits again. Because
        // lastSubmitted is saveable, recreation with a full code does not resubmit it.
        if (otp.length == OTP_LENGTH && otp != lastSubmitted) {
            lastSubmitted = otp
            onVerifyCode(otp)
        }
    }

    // Countdown — re-keyed so send/resend always start from RESEND_SECONDS.
    LaunchedEffect(resendNonce) {
        // Reset before looping: a key change cancels the previous countdown coroutine mid-count,
        // and this one starts again from 60. The loop stops at 0, so secondsLeft never goes
        // negative.
        secondsLeft = RESEND_SECONDS
        while (secondsLeft > 0) {
            delay(1_000)
            secondsLeft--
        }
    }

    // The error shows only while the field still holds the submitted code. If 123456 failed and
    // one digit is deleted, "12345" no longer matches and the error hides, even though errorText
    // is still set.
    val isError = errorText != null && otp == lastSubmitted && otp.isNotEmpty()

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Text(
            text = stringResource(R.string.auth_otp_title),
            style = PrimaryText,
            color = TextPrimary,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.auth_otp_sent_to, PhoneNumbers.formatInternational(phoneNumber)),
            style = MutedText,
            color = TextMuted,
        )

        Spacer(modifier = Modifier.height(24.dp))

        // Six digit boxes rendered over a single text field so the soft keyboard and paste
        // all point at one underlying field.
        OtpInputBoxes(
            value = otp,
            onValueChange = { otp = it },
            isError = isError,
            enabled = !isLoading,
        )

        if (isError) {
            Spacer(modifier = Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painter = painterResource(R.drawable.ic_error),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = ErrorRed,
                )
                Spacer(modifier = Modifier.width(6.dp))
                // isError already requires errorText to be non-null, so the assertion holds here.
                Text(text = errorText!!, fontSize = 12.sp, color = ErrorRed)
            }
        }

        Spacer(modifier = Modifier.height(24.dp))
        // Resend clears otp and lastSubmitted so the same code can be submitted again, then bumps
        // the nonce to restart the countdown before notifying the caller.
        ResendChip(
            secondsLeft = secondsLeft,
            enabled = !isLoading,
            onResend = {
                otp = ""
                lastSubmitted = ""
                resendNonce++
                onResendCode()
            },
        )
    }
}

/**
 * Six digit boxes over one [BasicTextField]. Digits-only, capped at [OTP_LENGTH].
 * Focused on entry so the soft numeric keyboard opens immediately. Each box: a digit when
 * [value] holds one, otherwise a blinking teal caret in the active box. `teal` when active,
 * `red`+thick when [isError], else a thin grey border.
 */
@Composable
private fun OtpInputBoxes(
    value: String,
    onValueChange: (String) -> Unit,
    isError: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Focus is requested once, on first composition, so the numeric keyboard opens as soon as the
    // code step appears.
    val focusRequester = remember { FocusRequester() }

    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    BasicTextField(
        value = value,
        onValueChange = { new -> onValueChange(new.filter { it.isDigit() }.take(OTP_LENGTH)) },
        modifier =
            modifier
                .fillMaxWidth()
                .focusRequester(focusRequester),
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        decorationBox = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The active box is the one at index value.length. With three digits typed, box 3
                // is active; with all six typed, no index matches, so no box is active. While
                // disabled, no box is active either.
                repeat(OTP_LENGTH) { index ->
                    val char = value.getOrNull(index)
                    val isActive = enabled && index == value.length
                    OtpBox(
                        char = char,
                        isActive = isActive,
                        isError = isError,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        },
    )
}

/** A single OTP box: the typed digit or a blinking caret when active. */
@Composable
private fun OtpBox(
    char: Char?,
    isActive: Boolean,
    isError: Boolean,
    modifier: Modifier = Modifier,
) {
    // Error colouring overrides the active colouring.
    val borderColor =
        when {
            isError -> ErrorRed
            isActive -> BrandTeal
            else -> BorderGrey
        }
    // Active and error boxes get the thicker border; idle boxes use 1 dp.
    val borderWidth = if (isError || isActive) 2.dp else 1.dp
    Row(
        modifier =
            modifier
                .height(56.dp)
                .border(BorderStroke(borderWidth, borderColor), RoundedCornerShape(8.dp)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A filled box shows its digit, the active empty box shows the caret, and any other empty
        // box stays blank.
        if (char != null) {
            Text(
                text = char.toString(),
                fontFamily = Inter,
                fontWeight = FontWeight.Medium,
                fontSize = 22.sp,
                color = if (isError) ErrorRed else OuterSpace,
            )
        } else if (isActive) {
            BlinkingCursor()
        }
    }
}

/** A thin teal caret that fades in/out to mark the active empty box. */
@Composable
private fun BlinkingCursor() {
    // Alpha goes from 1 to 0 over 600 ms and then reverses, so one full blink takes 1200 ms.
    val transition = rememberInfiniteTransition(label = "otp-cursor")
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(durationMillis = 600),
                repeatMode = RepeatMode.Reverse,
            ),
        label = "otp-cursor-alpha",
    )
    // The caret is a 2 by 24 dp teal bar whose opacity follows the animated alpha.
    Spacer(
        modifier =
            Modifier
                .size(width = 2.dp, height = 24.dp)
                .alpha(alpha)
                .background(BrandTeal),
    )
}

/** "Resend in 0:NN" outlined chip — counts down, then becomes the tappable resend action. */
@Composable
private fun ResendChip(
    secondsLeft: Int,
    enabled: Boolean,
    onResend: () -> Unit,
) {
    // Resend opens only once the countdown reaches zero, and then only while no request is
    // running.
    val canResend = secondsLeft <= 0
    val shape = RoundedCornerShape(100.dp)
    OutlinedButton(
        onClick = onResend,
        enabled = enabled && canResend,
        shape = shape,
        border = BorderStroke(1.dp, BorderGrey),
        colors =
            ButtonDefaults.outlinedButtonColors(
                contentColor = OuterSpace,
                disabledContentColor = TextMuted,
            ),
    ) {
        Text(
            text =
                if (canResend) {
                    stringResource(R.string.auth_resend)
                } else {
                    // While counting, the label shows the remaining time, for example 45 becomes
                    // "0:45".
                    stringResource(R.string.auth_resend_in, formatMmSs(secondsLeft))
                },
            fontSize = 14.sp,
        )
    }
}

/** Formats a second count as `m:ss` (e.g. 60 -> "1:00", 7 -> "0:07"). */
private fun formatMmSs(totalSeconds: Int): String =
    String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60)

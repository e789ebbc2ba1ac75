/*
 * Renders the signed-in user's profile as three labelled rows under a letter avatar, and lets only
 * the name be edited in a bottom sheet. The screen reads everything from ProfileUiState. Its one
 * local flag decides whether NameEditorSheet is composed. The sheet keeps its own first and last
 * drafts and reports each edit to the view model. It shows per-field errors from ui.nameErrors and
 * status from ui.nameSave, and closes itself once that status becomes Saved. Opening the sheet
 * clears any earlier save status first, and the sheet's close effect relies on that.
 */
package com.dalsanex.ev_charger.ui.account

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.network.MoneyErrorCopy
import com.dalsanex.ev_charger.ui.auth.BrandPrimaryButton
import com.dalsanex.ev_charger.ui.theme.BorderGrey
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.ErrorRed
import com.dalsanex.ev_charger.ui.theme.Inter
import com.dalsanex.ev_charger.ui.theme.MutedText
import com.dalsanex.ev_charger.ui.theme.OuterSpace
import com.dalsanex.ev_charger.ui.theme.PrimaryText
import com.dalsanex.ev_charger.ui.theme.TextMuted
import com.dalsanex.ev_charger.ui.theme.TextPrimary

/**
 * Personal info: a read-only summary of the signed-in user. Full Name
 * opens a bottom-sheet editor backed by [ProfileViewModel.saveName];
 * email and phone are read-only and shown with explanatory notes.
 */
@Composable
fun PersonalInfoScreen(
    ui: ProfileUiState,
    viewModel: ProfileViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no user the function returns before anything is drawn, so no BackHandler is registered
    // and back handling falls to whatever else is composed.
    val user = ui.user ?: return
    // Plain remember, so an open sheet survives recomposition but not recreation of the
    // composition, such as a configuration change.
    var showNameSheet by remember { mutableStateOf(false) }

    BackHandler(onBack = onBack)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(horizontal = 16.dp),
    ) {
        Spacer(Modifier.height(4.dp))
        AccountHeader(stringResource(R.string.personal_info_title), onBack)
        Spacer(Modifier.height(20.dp))

        // Trims each part, drops empty ones and joins with one space. For example " Ana " and ""
        // give "Ana", and two blank parts give "", which makes the avatar show "?" and the row
        // show the unset text.
        val fullName = listOf(user.firstName, user.lastName)
            .map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")

        // Initial avatar — identity, not a control.
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(Color(0xFF22302B))
                .align(Alignment.CenterHorizontally),
            contentAlignment = Alignment.Center,
        ) {
            // Takes the first character of the joined name, uppercased, so "ana lee" shows "A".
            Text(
                text = fullName.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                color = BrandTeal, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                fontFamily = Inter,
            )
        }

        // The name row below calls resetNameSave before raising the flag, so a status left from an
        // earlier save is not carried into the sheet, whose effect dismisses it whenever the
        // status is Saved.
        Spacer(Modifier.height(24.dp))

        // Full Name — editable.
        InfoRow(
            label = stringResource(R.string.personal_info_full_name),
            value = fullName.ifBlank { stringResource(R.string.personal_info_name_unset) },
            onClick = { viewModel.resetNameSave(); showNameSheet = true },
            note = null,
        )
        // Dividers sit only between rows, so none follows the phone row.
        HorizontalDivider(color = BorderGrey.copy(alpha = 0.3f))

        // Email — read-only.
        InfoRow(
            label = stringResource(R.string.personal_info_email),
            value = user.email.ifBlank { stringResource(R.string.personal_info_email_missing) },
            onClick = null,
            note = stringResource(R.string.personal_info_receipts_note),
        )
        // A blank email falls back to a string resource, but a blank phone falls back to a literal
        // dash.
        HorizontalDivider(color = BorderGrey.copy(alpha = 0.3f))

        // Phone — read-only.
        InfoRow(
            label = stringResource(R.string.personal_info_phone),
            value = user.phone.ifBlank { "—" },
            onClick = null,
            note = stringResource(R.string.personal_info_phone_note),
        )
    }

    // The sheet is composed outside the Column and only while the flag is true. Dismissing removes
    // it along with its remembered drafts, so each opening starts again from the user's stored
    // first and last names.
    if (showNameSheet) {
        NameEditorSheet(
            initialFirst = user.firstName,
            initialLast = user.lastName,
            ui = ui,
            viewModel = viewModel,
            onDismiss = { showNameSheet = false },
        )
    }
}

/**
 * A row becomes clickable and gains a trailing arrow only when onClick is non-null. A non-null
 * note is drawn in small muted text under the value.
 */
@Composable
private fun InfoRow(
    label: String,
    value: String,
    note: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // clickable is applied before padding, so the touch area includes the 14dp vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left after the optional 18dp icon.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, color = TextMuted, style = MutedText)
            Spacer(Modifier.height(2.dp))
            Text(
                text = value,
                color = TextPrimary,
                style = PrimaryText,
            )
            if (note != null) {
                Spacer(Modifier.height(2.dp))
                Text(text = note, color = TextMuted, fontSize = 12.sp)
            }
        }
        if (onClick != null) {
            // Reused Back arrow, mirrored to read as a forward affordance.
            Icon(
                painter = painterResource(R.drawable.ic_arrow_back),
                contentDescription = null,
                modifier = Modifier.size(18.dp).graphicsFlip(),
                tint = TextMuted,
            )
        }
    }
}

/**
 * A negative scaleX mirrors the drawing horizontally around the layer's default centre origin,
 * which turns the back arrow into a forward arrow without a separate drawable.
 */
private fun Modifier.graphicsFlip(): Modifier =
    this.graphicsLayer { scaleX = -1f }

/**
 * Name editor in a bottom sheet, using [ProfileViewModel.saveName] and
 * [ProfileViewModel.validateName]; a rejected save focuses the first
 * invalid field.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NameEditorSheet(
    initialFirst: String,
    initialLast: String,
    ui: ProfileUiState,
    viewModel: ProfileViewModel,
    onDismiss: () -> Unit,
) {
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The drafts are seeded once from the initial values. Because remember has no keys, later
    // changes to initialFirst or initialLast while the sheet is open do not overwrite what the
    // user typed.
    var first by remember { mutableStateOf(initialFirst) }
    var last by remember { mutableStateOf(initialLast) }
    val firstRequester = remember { FocusRequester() }
    val lastRequester = remember { FocusRequester() }
    val feedback = LocalHapticFeedback.current

    // The effect restarts on every change of nameSave. On Saved it clears the status and then
    // closes, so the Saved value does not outlive the sheet.
    LaunchedEffect(ui.nameSave) { if (ui.nameSave == NameSave.Saved) { viewModel.resetNameSave(); onDismiss() } }

    // A swipe or scrim tap dismisses without saving, which discards the drafts.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Color.White) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.personal_info_full_name), color = TextPrimary, style = PrimaryText)
            // onChange compares the new text with the draft before replacing it, so onNameEdited
            // receives whether the text actually changed. Swapping the two steps would always pass
            // false.
            NameTextField(stringResource(R.string.profile_first_name), stringResource(R.string.profile_first_name_placeholder),
                first, ui.nameErrors[NameField.FIRST], firstRequester) { viewModel.onNameEdited(it != first); first = it }
            NameTextField(stringResource(R.string.profile_last_name), stringResource(R.string.profile_last_name_placeholder),
                last, ui.nameErrors[NameField.LAST], lastRequester) { viewModel.onNameEdited(it != last); last = it }

            // Only Failed and StillSaving produce a message. Failed maps its code to a string
            // through MoneyErrorCopy.forCode, and every other status shows nothing here.
            val save = ui.nameSave
            if (save is NameSave.Failed) Text(stringResource(MoneyErrorCopy.forCode(save.code)), color = ErrorRed, style = MutedText)
            else if (save == NameSave.StillSaving) Text(stringResource(R.string.profile_save_pending), color = OuterSpace, style = MutedText)

            // The button is disabled and shows loading only for Saving, so it stays pressable
            // during StillSaving.
            BrandPrimaryButton(
                text = stringResource(R.string.action_save),
                enabled = save != NameSave.Saving,
                loading = save == NameSave.Saving,
                onClick = {
                    if (!viewModel.saveName(first, last)) {
                        // When saveName reports false, the screen gives a reject haptic. It then
                        // re-validates the trimmed drafts through the companion validateName to
                        // choose which field to focus.
                        feedback.performHapticFeedback(HapticFeedbackType.Reject)
                        // A first-name error takes priority. Otherwise the last-name field gets
                        // focus, even when the returned set holds no field error.
                        val errors = ProfileViewModel.validateName(first.trim(), last.trim())
                        // requestFocus throws if its requester is not attached to a focusable
                        // node, and runCatching absorbs that so the click handler carries on.
                        runCatching {
                            if (NameField.FIRST in errors) firstRequester.requestFocus() else lastRequester.requestFocus()
                        }
                    }
                },
            )
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Wraps a single-line outlined field that takes a teal border and label when focused. A non-null
 * errorRes both flags the field as in error and resolves that string id into red text under it.
 */
@Composable
private fun NameTextField(
    label: String,
    placeholder: String,
    value: String,
    errorRes: Int?,
    focus: FocusRequester,
    onChange: (String) -> Unit,
) {
    Column {
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            label = { Text(label) },
            placeholder = { Text(placeholder, color = TextMuted) },
            isError = errorRes != null,
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = BrandTeal, focusedLabelColor = BrandTeal),
        )
        if (errorRes != null) {
            Spacer(Modifier.width(4.dp))
            Text(text = stringResource(errorRes), color = ErrorRed, fontSize = 12.sp,
                modifier = Modifier.padding(start = 4.dp, top = 2.dp))
        }
    }
}

/*
 * Renders the account profile screen, choosing between a loading skeleton, an error state with
 * retry, and the full profile from the ProfileViewModel state. Account deletion state comes from a
 * second view model and is watched so that reaching DELETED runs the logout callback. The content
 * composable keeps local flags for the personal-info sub-screen, the language picker and the
 * delete confirmation. The push notification row keeps its switch matched to the system setting by
 * reading it again on every resume and after each permission request. Small helpers build the
 * display name, contact line and avatar initial from a user that may be missing.
 */
package com.dalsanex.ev_charger.ui.account

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.koin.compose.viewmodel.koinViewModel
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.network.dto.UserDto
import com.dalsanex.ev_charger.push.Push
import com.dalsanex.ev_charger.push.PushSettings
import com.dalsanex.ev_charger.ui.components.ErrorState
import com.dalsanex.ev_charger.ui.components.SkeletonBox
import com.dalsanex.ev_charger.ui.theme.BorderGrey
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.ErrorRed
import com.dalsanex.ev_charger.ui.theme.Inter
import com.dalsanex.ev_charger.ui.theme.MutedText
import com.dalsanex.ev_charger.ui.theme.OuterSpace
import com.dalsanex.ev_charger.ui.theme.PrimaryText
import com.dalsanex.ev_charger.ui.theme.TextMuted
import com.dalsanex.ev_charger.ui.theme.TextPrimary
import com.dalsanex.ev_charger.util.AppLocale
import com.dalsanex.ev_charger.util.findComponentActivity

@Composable
fun ProfileScreen(
    username: String,
    onLogout: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ProfileViewModel = koinViewModel(),
    deletion: AccountDeletionViewModel = koinViewModel(),
) {
    val state by viewModel.state.collectAsState()
    val deletionState by deletion.state.collectAsState()
    // Keyed on deletionState, so the effect restarts only when the state changes. onLogout fires
    // once on entering DELETED, not on every recomposition.
    LaunchedEffect(deletionState) {
        if (deletionState == AccountDeletion.DELETED) onLogout()
    }
    // The skeleton shows only while nothing has loaded yet. Once a user exists, a later reload or
    // error keeps the content on screen with that user.
    val skeleton = state.user == null && state.loading
    // Checked after skeleton, so a null user with loading and loadError both set still shows the
    // skeleton.
    val loadFailed = state.user == null && state.loadError != null

    if (skeleton) {
        ProfileScaffold(onBack, modifier, ComposableSingletonsProfileScreen.profileSkeleton)
    } else if (loadFailed) {
        ProfileScaffold(onBack, modifier) {
            // Safe to unwrap here because loadFailed is only true when loadError is non-null.
            val error = state.loadError!!
            // The description picks the network or server text from isNetwork, and Retry calls
            // viewModel.load directly.
            ErrorState(
                message = stringResource(R.string.profile_load_error),
                description = stringResource(if (error.isNetwork) R.string.profile_load_error_network else R.string.profile_load_error_server),
                onRetry = viewModel::load,
                modifier = Modifier.weight(1f),
            )
        }
    } else {
        ProfileContent(
            username = username,
            state = state,
            viewModel = viewModel,
            onLogout = onLogout,
            onBack = onBack,
            deletion = deletionState,
            deletionViewModel = deletion,
            modifier = modifier,
        )
    }
}

@Composable
private fun ProfileScaffold(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Shared frame for the skeleton and error states: header plus content, with no vertical
    // scroll, unlike ProfileContent.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
    ) {
        Spacer(Modifier.height(4.dp))
        AccountHeader(stringResource(R.string.profile_title), onBack)
        // Content runs in this Column's scope, which is why callers can use Modifier.weight, as
        // the error state does to fill the space below the header.
        content()
    }
}

/**
 * Placeholder that mirrors the loaded layout: a 64dp avatar circle, two text bars, a full-width
 * pill button, then setting rows. One contentDescription on the outer Column gives accessibility a
 * single loading label.
 */
@Composable
internal fun ProfileSkeleton() {
    val loading = stringResource(R.string.profile_loading)
    Column(
        Modifier.semantics {
            contentDescription = loading
        },
    ) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            SkeletonBox(Modifier.size(64.dp), CircleShape)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                SkeletonBox(Modifier.width(150.dp).height(18.dp))
                Spacer(Modifier.height(8.dp))
                SkeletonBox(Modifier.width(200.dp).height(13.dp))
            }
        }
        Spacer(Modifier.height(20.dp))
        SkeletonBox(Modifier.fillMaxWidth().height(52.dp), RoundedCornerShape(100.dp))
        Spacer(Modifier.height(24.dp))
        // Four placeholder rows, each followed by a 20dp gap.
        repeat(4) {
            SkeletonRow()
            Spacer(Modifier.height(20.dp))
        }
    }
}

@Composable
private fun SkeletonRow() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SkeletonBox(Modifier.size(22.dp), RoundedCornerShape(6.dp))
        Spacer(Modifier.width(14.dp))
        SkeletonBox(Modifier.width(160.dp).height(16.dp))
    }
}

@Composable
private fun ProfileContent(
    username: String,
    state: ProfileUiState,
    viewModel: ProfileViewModel,
    onLogout: () -> Unit,
    onBack: () -> Unit,
    deletion: AccountDeletion,
    deletionViewModel: AccountDeletionViewModel,
    modifier: Modifier = Modifier,
) {
    // Plain remember, so these flags survive recomposition but reset whenever ProfileContent
    // leaves composition.
    var personalInfoOpen by remember { mutableStateOf(false) }
    var languageOpen by remember { mutableStateOf(false) }
    var deleteConfirm by remember { mutableStateOf(false) }
    val fetchedUser = state.user

    // Early return: while personal info is open it replaces the whole profile layout, and the
    // dialogs below are not composed. A user must be present; the edit button sets the flag only
    // in that case.
    if (personalInfoOpen && fetchedUser != null) {
        PersonalInfoScreen(
            ui = state,
            viewModel = viewModel,
            onBack = { personalInfoOpen = false },
            modifier = modifier,
        )
        return
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        Spacer(Modifier.height(4.dp))
        AccountHeader(stringResource(R.string.profile_title), onBack)

        Spacer(Modifier.height(16.dp))
        // Takes the name from the fetched user first and falls back to the username argument; see
        // displayNameOf for the order.
        val displayName = displayNameOf(fetchedUser, username)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF22302B)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = initialOf(displayName),
                    color = BrandTeal,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Inter,
                )
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(displayName, color = TextPrimary, style = PrimaryText)
                Spacer(Modifier.height(2.dp))
                val contact = contactOf(fetchedUser)
                // With no user, or with blank email and phone, the contact line is omitted rather
                // than left empty.
                if (contact.isNotBlank()) {
                    Text(contact, color = TextMuted, style = MutedText)
                }
            }
        }
        // Shown only when a user has loaded and its email is null or blank. A missing user shows
        // no prompt.
        if (fetchedUser != null && fetchedUser.email.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.profile_email_receipts_prompt),
                color = ErrorRed,
                style = MutedText,
            )
        }
        Spacer(Modifier.height(16.dp))
        // Does nothing while fetchedUser is null, so the sub-screen cannot open without data.
        LightTealButton(
            text = stringResource(R.string.profile_edit),
            leadingIcon = R.drawable.ic_edit,
            onClick = {
                if (fetchedUser != null) {
                    personalInfoOpen = true
                }
            },
        )
        Spacer(Modifier.height(20.dp))
        SettingRow(
            icon = R.drawable.ic_language,
            title = stringResource(R.string.profile_language),
            onClick = { languageOpen = true },
            trailing = ComposableSingletonsProfileScreen.languageValueText,
        )
        // The divider and the push row are added or left out together.
        if (Push.enabled) {
            RowDivider()
            PushNotificationsRow()
        }
        Spacer(Modifier.height(38.dp))
        OutlinedIconButton(
            text = stringResource(R.string.profile_logout),
            icon = R.drawable.ic_logout,
            onClick = onLogout,
            textColor = TextMuted,
            borderColor = BorderGrey,
        )
        Spacer(Modifier.height(8.dp))
        // Disabled while a deletion request is in progress, so the confirm dialog cannot be opened
        // again to send a second request.
        TextButton(
            onClick = { deleteConfirm = true },
            enabled = deletion != AccountDeletion.DELETING,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsProfileScreen.deleteAccountText,
        )
        // The failure text is itself the dismiss control; tapping it calls dismissError on the
        // deletion view model.
        if (deletion == AccountDeletion.FAILED) {
            Text(
                text = stringResource(R.string.profile_delete_error),
                style = MutedText,
                color = ErrorRed,
                modifier = Modifier.clickable { deletionViewModel.dismissError() },
            )
        }
        Spacer(Modifier.height(16.dp))
    }

    // The confirm button clears the flag before calling delete, so the dialog closes at once. The
    // DELETED result then reaches onLogout through the effect in ProfileScreen.
    if (deleteConfirm) {
        AlertDialog(
            onDismissRequest = { deleteConfirm = false },
            title = ComposableSingletonsProfileScreen.deleteConfirmTitle,
            text = ComposableSingletonsProfileScreen.deleteConfirmMessage,
            confirmButton = {
                TextButton(onClick = {
                    deleteConfirm = false
                    deletionViewModel.delete()
                }, content = ComposableSingletonsProfileScreen.deleteConfirmActionText)
            },
            dismissButton = {
                TextButton(onClick = { deleteConfirm = false }, content = ComposableSingletonsProfileScreen.cancelText)
            },
            containerColor = Color.White,
        )
    }
    // The picked tag goes to viewModel.syncLocale by way of LanguageOption.
    if (languageOpen) {
        LanguagePickerDialog(
            onDismiss = { languageOpen = false },
            onPicked = viewModel::syncLocale,
        )
    }
}

@Composable
private fun LanguagePickerDialog(onDismiss: () -> Unit, onPicked: (String) -> Unit) {
    // Reads the language code of the first configured locale. If it is neither "en" nor "ka", no
    // option shows as selected.
    val current = LocalConfiguration.current.locales[0].language
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsProfileScreen.languageText,
        text = {
            Column {
                LanguageOption("English", "en", current == "en", onPicked)
                LanguageOption("ქართული", "ka", current == "ka", onPicked)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsProfileScreen.languageCancelText)
        },
        containerColor = Color.White,
    )
}

@Composable
private fun LanguageOption(
    name: String,
    tag: String,
    selected: Boolean,
    onPicked: (String) -> Unit,
) {
    val context = LocalContext.current
    // The row and its radio button share this lambda. It passes the tag to onPicked first and then
    // applies it through AppLocale.set with the current context.
    val onSelect = {
        onPicked(tag)
        AppLocale.set(context, tag)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected,
            onClick = onSelect,
            colors = RadioButtonDefaults.colors(selectedColor = BrandTeal, unselectedColor = TextMuted),
        )
        Spacer(Modifier.width(8.dp))
        Text(name, color = TextPrimary, style = PrimaryText)
    }
}

/**
 * Generic settings line. It is clickable only when onClick is given, and the subtitle and trailing
 * slot are optional.
 */
@Composable
private fun SettingRow(
    icon: Int,
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            tint = OuterSpace,
            modifier = Modifier.size(22.dp),
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = TextPrimary, style = PrimaryText)
            if (subtitle != null) {
                Text(subtitle, color = TextMuted, style = MutedText)
            }
        }
        if (trailing != null) {
            trailing()
        }
    }
}

@Composable
private fun PushNotificationsRow() {
    val context = LocalContext.current
    val activity = context.findComponentActivity()
    // Read once when first composed. Afterwards it updates only on resume and in the permission
    // callback, because the system setting can change outside the app.
    var enabled by remember { mutableStateOf(PushSettings.isOn(context)) }
    var showSettingsDialog by remember { mutableStateOf(false) }

    // On every ON_RESUME the switch re-reads the system state, so it reflects changes made in
    // system settings. When no activity is found, nothing is observed. The observer is removed
    // when the row leaves composition or the activity changes.
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                enabled = PushSettings.isOn(context)
            }
        }
        activity?.lifecycle?.addObserver(observer)
        onDispose { activity?.lifecycle?.removeObserver(observer) }
    }

    // After any permission result, the switch is refreshed from PushSettings instead of trusting
    // the granted flag.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        enabled = PushSettings.isOn(context)
        // canAskAgain is true only on API 33 or newer when the system reports that a rationale
        // should be shown. On older versions it is always false, so every denial leads to the
        // settings dialog.
        val canAskAgain = activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        // For example, a denial where the rationale check returns false sets canAskAgain to false,
        // and the user is sent to the settings dialog instead.
        if (!granted && !canAskAgain) showSettingsDialog = true
    }

    // Turning off, or turning on without a runtime permission to ask for, goes through the system settings.
    fun toggle(checked: Boolean) {
        if (!checked) {
            showSettingsDialog = true
            return
        }
        // If a runtime request is needed, the permission prompt is launched. Otherwise the
        // settings dialog is shown.
        if (PushSettings.needsPermission(context)) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            showSettingsDialog = true
        }
    }

    SettingRow(
        icon = R.drawable.ic_notifications,
        title = stringResource(R.string.profile_push_notifications),
        onClick = { toggle(!enabled) },
        trailing = {
            Switch(
                checked = enabled,
                onCheckedChange = ::toggle,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = BrandTeal,
                    uncheckedThumbColor = TextMuted,
                    uncheckedTrackColor = Color.White,
                    uncheckedBorderColor = BorderGrey,
                ),
            )
        },
    )
    // Confirming closes the dialog and opens system settings. Any change made there reaches the
    // switch through the resume observer above.
    if (showSettingsDialog) {
        AlertDialog(
            onDismissRequest = { showSettingsDialog = false },
            title = ComposableSingletonsProfileScreen.pushSettingsTitle,
            text = ComposableSingletonsProfileScreen.pushSettingsMessage,
            confirmButton = {
                TextButton(onClick = {
                    showSettingsDialog = false
                    PushSettings.openSystemSettings(context)
                }, content = ComposableSingletonsProfileScreen.pushOpenSettingsText)
            },
            dismissButton = {
                TextButton(onClick = { showSettingsDialog = false }, content = ComposableSingletonsProfileScreen.pushCancelText)
            },
            containerColor = Color.White,
        )
    }
}

@Composable
private fun RowDivider() {
    // The divider uses BorderGrey at 30% alpha.
    HorizontalDivider(color = BorderGrey.copy(alpha = 0.3f))
}

/**
 * Trims first and last name, drops empty parts and joins the rest with a space. For example, " Ana
 * " with a null last name gives "Ana".
 */
private fun displayNameOf(user: UserDto?, fallback: String): String {
    val fullName = listOfNotNull(user?.firstName, user?.lastName)
        .map { it.trim() }
        .filter(String::isNotEmpty)
        .joinToString(" ")
    return fullName.ifBlank { fallback.trim().ifBlank { user?.email?.substringBefore('@').orEmpty() } }
}

/**
 * Trims the email and phone, drops null or empty values and joins them with two spaces. A null
 * user gives "", which hides the contact line.
 */
private fun contactOf(user: UserDto?): String = listOfNotNull(user?.email, user?.phone)
    .map { it.trim() }
    .filter(String::isNotEmpty)
    .joinToString("  ")

/**
 * Uppercases the first character of the trimmed name, so "ana" gives "A". An empty name gives "?".
 */
private fun initialOf(displayName: String): String = displayName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"

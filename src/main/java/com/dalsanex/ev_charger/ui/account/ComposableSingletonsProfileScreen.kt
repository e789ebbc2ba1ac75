package com.dalsanex.ev_charger.ui.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.ErrorRed
import com.dalsanex.ev_charger.ui.theme.MutedText
import com.dalsanex.ev_charger.ui.theme.OuterSpace
import com.dalsanex.ev_charger.ui.theme.PrimaryText
import com.dalsanex.ev_charger.ui.theme.TextMuted
import com.dalsanex.ev_charger.ui.theme.TextPrimary

/**
 * Each val holds one lambda instance that captures nothing, so every screen and every
 * recomposition passes the same reference, and the receiving slot sees an unchanged parameter. The
 * receiver types must match the slots they fill: RowScope lambdas go into row-content slots such
 * as button labels, ColumnScope into column content, and plain lambdas into title or text slots.
 * profileSkeleton ignores its ColumnScope and only delegates to ProfileSkeleton. Labels are
 * resolved through stringResource inside the lambda, at composition time, so text follows the
 * current locale and is never cached here. cancelText and pushCancelText share
 * R.string.common_cancel. languageCancelText reads R.string.date_cancel instead and adds the
 * MutedText style.
 */
internal object ComposableSingletonsProfileScreen {

    /** Skeleton placeholder content for the profile. */
    val profileSkeleton: @Composable (ColumnScope.() -> Unit) = {
        ProfileSkeleton()
    }

    /** Language row value label. */
    val languageValueText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.profile_language_value),
            color = OuterSpace,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    /** Destructive “Delete account” button label. */
    val deleteAccountText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.profile_delete_account),
            color = ErrorRed,
            fontSize = 14.sp,
        )
    }

    /** Confirm-delete dialog title. */
    val deleteConfirmTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.profile_delete_confirm_title),
            color = TextPrimary,
            style = PrimaryText,
        )
    }

    /** Confirm-delete dialog body. */
    val deleteConfirmMessage: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.profile_delete_confirm_message),
            color = TextMuted,
            style = MutedText,
        )
    }

    /** Confirm-delete dialog confirm action. */
    val deleteConfirmActionText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.profile_delete_confirm_action),
            color = ErrorRed,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /** Confirm-delete dialog dismiss action. */
    val cancelText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.common_cancel),
            color = TextMuted,
        )
    }

    /** Language dialog cancel action. */
    val languageCancelText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.date_cancel),
            color = TextMuted,
            style = MutedText,
        )
    }

    /** Language dialog title. */
    val languageText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.profile_language),
            color = TextPrimary,
            style = PrimaryText,
        )
    }

    /** Push-settings dialog “Open settings” action. */
    val pushOpenSettingsText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.profile_push_open_settings),
            color = BrandTeal,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /** Push-settings dialog cancel action. */
    val pushCancelText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.common_cancel),
            color = TextMuted,
        )
    }

    /** Push-settings dialog title. */
    val pushSettingsTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.profile_push_settings_title),
            color = TextPrimary,
            style = PrimaryText,
        )
    }

    /** Push-settings dialog body. */
    val pushSettingsMessage: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.profile_push_settings_message),
            color = TextMuted,
            style = MutedText,
        )
    }
}

package com.dalsanex.ev_charger.ui.cards

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.StatusOffline
import com.dalsanex.ev_charger.ui.theme.TextMuted

/**
 * Shared text contents for the text buttons and dialog slots of the cards screen.
 */
internal object ComposableSingletonsCardsScreen {

    /** Retry button label. */
    val retryText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_retry), color = BrandTeal, fontSize = 14.sp)
    }

    /** Consent dialog title. */
    val consentTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.cards_consent_title))
    }

    /** Consent dialog body. */
    val consentBody: @Composable () -> Unit = {
        Text(stringResource(R.string.cards_consent_body), color = TextMuted)
    }

    /** Consent dialog confirm button. */
    val consentActionText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.cards_consent_action),
            color = BrandTeal,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /** Consent dialog cancel button. */
    val consentCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel), color = TextMuted)
    }

    /** Remove dialog title. */
    val removeTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.cards_remove_title))
    }

    /** Remove dialog confirm button. */
    val removeConfirmText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.cards_remove),
            color = StatusOffline,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /** Remove dialog cancel button. */
    val removeCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel), color = TextMuted)
    }

    /** Close button label. */
    val closeText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cards_close), color = TextMuted)
    }

    /** Per-card "set default" action. */
    val setDefaultText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cards_set_default), color = BrandTeal, fontSize = 13.sp)
    }

    /** Per-card remove action. */
    val cardRemoveText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cards_remove), color = StatusOffline, fontSize = 13.sp)
    }
}

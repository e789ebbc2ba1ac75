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
    val `lambda$_1368671720`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_retry), color = BrandTeal, fontSize = 14.sp)
    }

    /** Consent dialog title. */
    val `lambda$_219924235`: @Composable () -> Unit = {
        Text(stringResource(R.string.cards_consent_title))
    }

    /** Consent dialog body. */
    val `lambda$_297914506`: @Composable () -> Unit = {
        Text(stringResource(R.string.cards_consent_body), color = TextMuted)
    }

    /** Consent dialog confirm button. */
    val `lambda$2141048558`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.cards_consent_action),
            color = BrandTeal,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /** Consent dialog cancel button. */
    val `lambda$1985068016`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel), color = TextMuted)
    }

    /** Remove dialog title. */
    val `lambda$468125935`: @Composable () -> Unit = {
        Text(stringResource(R.string.cards_remove_title))
    }

    /** Remove dialog confirm button. */
    val `lambda$_163660650`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.cards_remove),
            color = StatusOffline,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /** Remove dialog cancel button. */
    val `lambda$_237245228`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel), color = TextMuted)
    }

    /** Close button label. */
    val `lambda$_1529913523`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cards_close), color = TextMuted)
    }

    /** Per-card "set default" action. */
    val `lambda$623319228`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cards_set_default), color = BrandTeal, fontSize = 13.sp)
    }

    /** Per-card remove action. */
    val `lambda$1342129911`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cards_remove), color = StatusOffline, fontSize = 13.sp)
    }
}

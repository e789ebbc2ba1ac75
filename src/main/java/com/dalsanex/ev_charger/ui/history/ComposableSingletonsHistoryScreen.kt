/*
 * Supplies ready-made composable lambdas for the history screen's lazy list slots, filter button,
 * date range picker dialog and receipt button. Each lambda is built once, when the object is first
 * accessed, so callers that pass these fields hand Compose the same instance on every
 * recomposition. The receiver type shows where each lambda can be used: LazyItemScope for list
 * items, RowScope for button content, and none for the dialog title. Labels are read with
 * stringResource while composing, so they follow the current configuration. None of the lambdas
 * keeps state, and they can be invoked in any order.
 */
package com.dalsanex.ev_charger.ui.history

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.ui.theme.BrandTeal
import com.dalsanex.ev_charger.ui.theme.MutedText
import com.dalsanex.ev_charger.ui.theme.OuterSpace
import com.dalsanex.ev_charger.ui.theme.TextMuted

/**
 * All fields are read-only vals holding lambdas with no captured variables, so one shared object
 * can serve every caller.
 */
internal object ComposableSingletonsHistoryScreen {
    // Spacer item in the history list
    internal val listEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(16.dp)
        )
    }

    // Loading indicator item shown while more entries are fetched
    internal val loadingMoreItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // No progress value is passed, so the indicator spins indefinitely. At 22dp inside a
            // full-width box with 16dp padding above and below, the item is 22 + 16 + 16 = 54dp
            // tall.
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = BrandTeal
            )
        }
    }

    // Label of the "all" filter button
    internal val allFilterText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.history_all),
            color = OuterSpace
        )
    }

    // Title of the date range picker dialog
    internal val dateRangePickerTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.date_range_picker_title),
            modifier = Modifier.padding(start = 20.dp, top = 15.dp),
            color = TextMuted,
            style = MutedText
        )
    }

    // Start of: Cancel button
    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.date_cancel),
            color = Color(0xFFFF5656)
        )
    }
    // End of: Cancel button

    // Start of: Confirm button
    internal val dateSelectText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.date_select),
            color = BrandTeal,
            fontWeight = FontWeight.SemiBold
        )
    }
    // End of: Confirm button

    // "Download Receipt" button content
    internal val downloadReceiptContent: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_download),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(
            modifier = Modifier.width(8.dp)
        )
        Text(
            text = stringResource(id = R.string.download_receipt),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

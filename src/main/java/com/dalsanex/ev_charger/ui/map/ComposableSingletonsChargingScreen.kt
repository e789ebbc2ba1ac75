/*
 * Holds the charging screen's button and stop-dialog labels as top-level composable lambdas, each
 * created once and reused by reference. Each label reads its string resource during composition,
 * so its text follows the current locale. A RowScope receiver means a label can run only inside a
 * row scope, such as a button's content; the dialog title needs none.
 */
package com.dalsanex.ev_charger.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.ui.theme.MutedText
import com.dalsanex.ev_charger.ui.theme.PrimaryText
import com.dalsanex.ev_charger.ui.theme.StatusOffline
import com.dalsanex.ev_charger.ui.theme.TextMuted
import com.dalsanex.ev_charger.ui.theme.TextPrimary

internal val backToMapLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.back_to_map), fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
internal val stopDialogTitleLabel: @Composable () -> Unit = { Text(text = stringResource(R.string.stop_dialog_title), color = TextPrimary, style = PrimaryText) }
/**
 * The offline status colour sets the stop action apart from the muted keep label.
 */
internal val stopDialogConfirmLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.stop_dialog_confirm), color = StatusOffline, fontWeight = FontWeight.SemiBold) }
internal val stopDialogKeepLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.stop_dialog_keep), color = TextMuted, style = MutedText) }
/**
 * The null content description leaves the text as the only spoken label, while the icon, an 8 dp
 * spacer and the text line up in the row.
 */
internal val downloadReceiptLabel: @Composable RowScope.() -> Unit = { Icon(painter = painterResource(R.drawable.ic_download), contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(8.dp)); Text(text = stringResource(R.string.download_receipt), fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }

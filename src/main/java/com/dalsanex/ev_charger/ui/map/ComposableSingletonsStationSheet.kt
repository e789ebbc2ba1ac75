/*
 * Holds the station sheet's retry and card-gate labels as top-level composable lambdas that are
 * created once and reused by reference. Both need a RowScope receiver, so they run only inside a
 * row scope, such as a button's content.
 */
package com.dalsanex.ev_charger.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.ui.theme.BrandTeal

internal val actionRetryLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_retry), fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
internal val cardsStartGateCtaLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.cards_start_gate_cta), color = BrandTeal, fontWeight = FontWeight.SemiBold) }

/*
 * Holds the main screen's scan, error and sign-in prompt labels as top-level composable lambdas,
 * each reading its string resource during composition.
 */
package com.dalsanex.ev_charger.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.ui.theme.BrandTeal

internal val scanDismissLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.scan_dismiss), color = BrandTeal) }
/**
 * This label has no RowScope receiver, so it fits slots that supply none, unlike the two button
 * labels around it.
 */
internal val chargingOpenFailedLabel: @Composable () -> Unit = { Text(text = stringResource(R.string.charging_open_failed)) }
internal val authContinueBrowsingLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.auth_continue_browsing), color = BrandTeal, fontWeight = FontWeight.SemiBold) }

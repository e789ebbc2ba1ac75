/*
 * Holds the filter sheet's clear label as a top-level composable lambda that is created once and
 * reused by reference.
 */
package com.dalsanex.ev_charger.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dalsanex.ev_charger.R

/**
 * Auto-size picks the largest step from 15 sp down to 12 sp that fits on one line.
 */
internal val filterClearLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.filter_clear), autoSize = TextAutoSize.StepBased(12.sp, 15.sp), fontWeight = FontWeight.SemiBold, maxLines = 1) }

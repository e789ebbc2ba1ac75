/*
 * Supplies one shared composable lambda that draws the back-arrow icon, tinted OuterSpace, for
 * back-navigation slots.
 */
package com.dalsanex.ev_charger.ui.account

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.ui.theme.OuterSpace

/**
 * The lambda captures nothing, so every use passes the same reference; its content description is
 * resolved at composition time, following the current locale.
 */
internal object ComposableSingletonsAccountComponents {

    /** Back navigation icon. */
    val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_arrow_back),
            contentDescription = stringResource(R.string.cd_back),
            tint = OuterSpace,
        )
    }

}

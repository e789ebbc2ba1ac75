package com.dalsanex.ev_charger.data.repository

import com.dalsanex.ev_charger.network.dto.SessionDto

/** One page of sessions, with the cursor for the next page if there is one. */
data class SessionPage(
    val sessions: List<SessionDto>,
    val nextCursor: String?,
)

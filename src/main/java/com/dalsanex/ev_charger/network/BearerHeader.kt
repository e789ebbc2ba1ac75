package com.dalsanex.ev_charger.network

/** Returns a copy of the request with {@code Authorization: Bearer &lt;token&gt;}. */
internal fun okhttp3.Request.withBearer(accessToken: String): okhttp3.Request =
    newBuilder().header("Authorization", "Bearer $accessToken").build()

/**
 * Builder form of withBearer; header() replaces any Authorization value already set.
 */
internal fun okhttp3.Request.Builder.withBearerHeader(accessToken: String): okhttp3.Request.Builder =
    header("Authorization", "Bearer $accessToken")

/*
 * Declares versioned charging-session event type names as compile-time constants, so they can
 * appear in when branches and annotation arguments.
 */
package com.dalsanex.ev_charger.network.dto

/** Session-related event names. */
const val EVT_SESSION_STARTED = "ev.charging.v1.SessionStarted"
const val EVT_SESSION_SAMPLE = "ev.charging.v1.SessionSample"
const val EVT_SESSION_ENDED = "ev.charging.v1.SessionEnded"
const val EVT_SESSION_COMPLETED = "ev.charging.v1.SessionCompleted"
const val EVT_SESSION_FAILED = "ev.charging.v1.SessionFailed"

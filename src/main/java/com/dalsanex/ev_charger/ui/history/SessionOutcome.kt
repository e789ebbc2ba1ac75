/*
 * The possible end states of a charging session, mapped from its state string.
 */
package com.dalsanex.ev_charger.ui.history

enum class SessionOutcome { SETTLED, FAILED, ACTIVE }

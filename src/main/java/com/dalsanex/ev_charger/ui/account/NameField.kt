/*
 * Keys the per-field name validation errors, by first or last name.
 */
package com.dalsanex.ev_charger.ui.account

enum class NameField { FIRST, LAST }

package com.dalsanex.ev_charger.ui.account

/** Save lifecycle of the inline name editors. */
sealed interface NameSave {
  data object Idle : NameSave
  data object Saving : NameSave
  data object Saved : NameSave
  /**
   * Carries the raw error key, like LoadError.code.
   */
  data class Failed(val code: String) : NameSave
  /** A save is still in progress. */
  data object StillSaving : NameSave
}

/*
 * Profile screen state starts out loading with no user; nameErrors holds a nullable Int per name
 * field.
 */
package com.dalsanex.ev_charger.ui.account

import com.dalsanex.ev_charger.network.dto.UserDto

data class ProfileUiState(
  val user: UserDto? = null,
  val loading: Boolean = true,
  val loadError: LoadError? = null,
  val nameErrors: Map<NameField, Int?> = emptyMap(),
  val nameSave: NameSave = NameSave.Idle,
)

/*
 * Checks the name rules twice. validateName is a pure function that maps each failing field to an
 * error string resource. ProfileViewModel applies the same rules in saveName and onNameEdited and
 * exposes the outcome through its state flow. The view model needs a loaded user, so the test logs
 * in first and waits until state.user is set.
 */
package com.dalsanex.ev_charger.account

import com.dalsanex.ev_charger.R
import com.dalsanex.ev_charger.data.repository.AuthRepository
import com.dalsanex.ev_charger.stubs.gateway.GatewayStandIn
import com.dalsanex.ev_charger.support.AppTest
import com.dalsanex.ev_charger.ui.account.NameField
import com.dalsanex.ev_charger.ui.account.NameSave
import com.dalsanex.ev_charger.ui.account.ProfileViewModel
import com.dalsanex.ev_charger.ui.account.ProfileViewModel.Companion.validateName
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.dalsanex.ev_charger.support.*

/** Name validation: both names required, at most 100 characters, trimmed before they are compared. */
@RunWith(RobolectricTestRunner::class)
class NameRulesTest : AppTest() {

    @Test
    fun namesAreRequiredBoundedAndTrimmed() {
        // 101 characters, one over the limit; drop(1) leaves exactly 100, which passes with an
        // empty error map.
        val long = "x".repeat(101)
        assertEquals(emptyMap<NameField, Int>(), validateName("A", long.drop(1)))
        // 101 spaces trim to nothing, so the first name reports required rather than too long.
        assertEquals(
            mapOf(NameField.FIRST to R.string.profile_first_name_required, NameField.LAST to R.string.profile_last_name_too_long),
            validateName(" ".repeat(101), long),
        )
        assertEquals(
            mapOf(NameField.FIRST to R.string.profile_first_name_too_long, NameField.LAST to R.string.profile_last_name_required),
            validateName(long, ""),
        )

        // The view model, with the test account's profile loaded; nothing here changes it.
        runBlocking { koin<AuthRepository>().login(GatewayStandIn.TEST_EMAIL, GatewayStandIn.TEST_PASSWORD).getOrThrow() }
        val vm = koin<ProfileViewModel>()
        eventually { vm.state.value.user != null }
        val user = vm.state.value.user!!
        // A failing name returns false and only records errors, so nameSave stays Idle.
        assertFalse(vm.saveName("  ", user.lastName))
        assertEquals(setOf(NameField.FIRST), vm.state.value.nameErrors.keys)
        assertEquals(NameSave.Idle, vm.state.value.nameSave)
        // An edit that left the text unchanged keeps the errors; only a changing edit clears them.
        vm.onNameEdited(changed = false)
        assertEquals(setOf(NameField.FIRST), vm.state.value.nameErrors.keys)
        vm.onNameEdited(changed = true)
        assertTrue(vm.state.value.nameErrors.isEmpty())
        // Padded names trim back to the stored ones: saved at once, without a request.
        assertTrue(vm.saveName(" ${user.firstName} ", "${user.lastName}  "))
        // Names equal to the stored ones after trimming go straight to Saved.
        assertEquals(NameSave.Saved, vm.state.value.nameSave)
    }
}

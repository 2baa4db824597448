package org.telnotix.wallet

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telnotix.Address

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartShowsWelcomeAndCreateShowsTheWords() {
        rule.onNodeWithText("Create a wallet").assertExists()
        rule.onNodeWithText("Create a wallet").performClick()
        rule.waitUntil(20_000) { rule.activity.vm.screen == Screen.FirstBackup }
        assertEquals(24, rule.activity.vm.words.size)
        rule.onNodeWithText("I saved them").performClick()
        rule.waitUntil(20_000) { rule.activity.vm.screen == Screen.Home }
        assertTrue(Address.isValid(rule.activity.vm.address))
    }
}

/*
 * Checks that the app's language can be changed from the login screen's menu and from Settings,
 * that the choice is saved in the repository and survives closing and relaunching the activity,
 * and that Arabic also turns the window right-to-left. Each test starts from the French that
 * AppTest saves. The sign-up test registers a WhatsApp chat activity in Robolectric's package
 * manager, taps the sign-up question and inspects the started intent. It then removes that
 * activity and expects the app's unavailable toast instead.
 */
package com.welmenix.manager26

import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.welmenix.manager26.ui.modules.ModuleId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Language (J4) from the login menu and from Settings, kept across restarts; WhatsApp sign-up (J5). */
class LanguageTest : AppTest() {
    private fun pickOnLoginMenu(label: String) {
        waitForTag("login_designation")
        compose.onNodeWithContentDescription(string(R.string.login_language_menu)).performClick()
        // The menu item is activated through its OnClick semantics action instead of a touch
        // gesture.
        compose.onNodeWithText(label).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun layoutDirection(): Int {
        var direction = -1
        // onActivity runs the block on the main thread before returning, so the value is the decor
        // view's current direction.
        scenario().onActivity { direction = it.window.decorView.layoutDirection }
        return direction
    }

    @Test
    fun loginMenuSwitchesToEnglishThenArabicRightToLeftAndKeepsItAfterRestart() {
        launch()
        waitForText("Connexion") // French by default
        pickOnLoginMenu("English")
        waitForText("Sign in")
        // The choice is persisted in the repository, not only applied to the visible screen.
        assertEquals("en", runBlocking { repository.languageFlow.first() })
        pickOnLoginMenu("العربية")
        waitForText("تسجيل الدخول")
        assertEquals(View.LAYOUT_DIRECTION_RTL, layoutDirection())
        // A fresh activity shows Arabic and right-to-left without any new pick, so the saved
        // language is applied at start.
        scenario().close()
        launch()
        waitForText("تسجيل الدخول")
        assertEquals(View.LAYOUT_DIRECTION_RTL, layoutDirection())
    }

    @Test
    fun settingsSavesTheLanguage() {
        launch()
        loginAs("boutique_centre")
        openModule(ModuleId.SETTINGS)
        // Picking English takes effect only after Save; waiting for an English label confirms the
        // switch.
        compose.onNodeWithText("English").performClick()
        compose.onNodeWithText(string(R.string.settings_save)).performClick()
        waitForText("Customers")
        assertEquals(View.LAYOUT_DIRECTION_LTR, layoutDirection())
    }

    @Test
    fun signUpOpensWhatsAppWithTheMessageOrSaysItIsMissing() {
        launch()
        waitForTag("login_designation")
        val whatsApp = ComponentName("com.whatsapp", "com.whatsapp.Chat")
        shadowOf(context.packageManager).addActivityIfNotPresent(whatsApp)
        // The filter matches VIEW intents for https links to the host set here, so the app's
        // sign-up intent resolves to this chat activity.
        shadowOf(context.packageManager).addIntentFilterForActivity(
            whatsApp,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("https")
                addDataAuthority("wa.me", null)
            },
        )
        compose.onNodeWithText(string(R.string.login_signup_question)).performClick()
        val chat = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals("com.whatsapp", chat.`package`)
        // The sign-up message is expected as the text query parameter of the intent's URI.
        assertEquals(string(R.string.login_signup_whatsapp_message), chat.data!!.getQueryParameter("text"))

        shadowOf(context.packageManager).removeActivity(whatsApp)
        // With checking on, Robolectric makes startActivity throw when no activity resolves the
        // intent, so the second tap reaches the app's failure path.
        shadowOf(context as android.app.Application).checkActivities(true)
        compose.onNodeWithText(string(R.string.login_signup_question)).performClick()
        assertEquals(string(R.string.login_whatsapp_unavailable), ShadowToast.getTextOfLatestToast())
    }
}

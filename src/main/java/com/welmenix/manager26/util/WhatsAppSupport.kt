package com.welmenix.manager26.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent

import com.welmenix.manager26.R

object WhatsAppSupport {
    private const val SUPPORT_NUMBER = "15550100123"
    private val WHATSAPP_PACKAGES = listOf(
        "com.whatsapp",
        "com.whatsapp.w4b",
    )

    fun openSignupChat(context: Context) {
        val message = context.getString(R.string.login_signup_whatsapp_message)
        // The message is encoded once and reused in both links, so spaces and symbols survive as
        // query text.
        val encodedMessage = Uri.encode(message)
        val universalLink = Uri.parse("https://wa.me/$SUPPORT_NUMBER?text=$encodedMessage")
        val schemeLink = Uri.parse("whatsapp://send?phone=$SUPPORT_NUMBER&text=$encodedMessage")

        // List order sets priority; the first package that resolves the link is launched and the
        // method returns.
        for (packageName in WHATSAPP_PACKAGES) {
            val intent = Intent(Intent.ACTION_VIEW, universalLink).apply {
                setPackage(packageName)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            if (context.canHandle(intent)) {
                context.startActivity(intent)
                return
            }
        }

        // No WhatsApp package resolved the link: try the whatsapp:// scheme.
        val schemeIntent = Intent(Intent.ACTION_VIEW, schemeLink).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        if (context.canHandle(schemeIntent)) {
            context.startActivity(schemeIntent)
            return
        }

        val webIntent = Intent(Intent.ACTION_VIEW, universalLink).apply {
            // BROWSABLE limits resolution to activities that accept links opened from a browser
            // context.
            addCategory(Intent.CATEGORY_BROWSABLE)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        if (context.canHandle(webIntent)) {
            context.startActivity(webIntent)
            return
        }

        try {
            // Any exception from Custom Tabs, such as no browser being present, falls through to
            // the chooser.
            CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, universalLink)
        } catch (_: Exception) {
            try {
                context.startActivity(Intent.createChooser(webIntent, null).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            } catch (_: ActivityNotFoundException) {
                // Only ActivityNotFoundException is caught here; it means no app at all can open
                // the link.
                Toast.makeText(context, R.string.login_whatsapp_unavailable, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun Context.canHandle(intent: Intent): Boolean {
        val pm = packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // MATCH_DEFAULT_ONLY mirrors how startActivity resolves implicit intents, so a
            // non-null result means the launch should find an activity.
            pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())) != null
        } else {
            @Suppress("DEPRECATION")
            pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null
        }
    }
}

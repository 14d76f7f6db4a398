/*
 * Builds prize, feedback and support emails and opens them through Anko's email helper. Each
 * public function does nothing when the context is null. Feedback and support mails go to the
 * address chosen by supportEmail, and their bodies end with the block from
 * supportMailTechnicalInfo.
 */
package it.quanolio.emplateshop.util

import android.content.Context
import android.os.Build

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.ShopUser

import org.jetbrains.anko.email

// EMAIL
fun sendCreatePrizeMail(context: Context?, shopUser: ShopUser?, email: String) {
    context?.let { context ->
        val subject = context.getString(R.string.prize_subject)
        // With a null user, the shop and organization names and the email are null and the id
        // becomes the text "null".
        val body = String.format(
            context.getString(R.string.prize_content),
            shopUser?.shop?.name,
            shopUser?.shop?.organization?.name,
            shopUser?.email,
            shopUser?.id.toString()
        )
        // The recipient is the address passed in, not the one from supportEmail.
        context.email(email, subject, body)
    }
}

fun sendFeedbackMail(context: Context?, shopUser: ShopUser?) {
    context?.let { context ->
        val email = supportEmail(context, shopUser)
        val subject = String.format(
            context.getString(R.string.feedback_mail_subject),
            shopUser?.shop?.organization?.name
        )
        val body = context.getString(R.string.feedback_mail_body) + supportMailTechnicalInfo(shopUser)
        context.email(email, subject, body)
    }
}


/**
 * Without a user, the mail goes to the default address and every user field in the technical block
 * reads "null".
 */
fun sendSupportMail(context: Context?) = sendSupportMail(context, null)

fun sendSupportMail(context: Context?, shopUser: ShopUser?) {
    context?.let { context ->
        val email = supportEmail(context, shopUser)
        val subject = context.getString(R.string.support_subject)
        val body = context.getString(R.string.support_content) + supportMailTechnicalInfo(shopUser)
        context.email(email, subject, body)
    }
}

// HELPER
private fun supportEmail(context: Context, shopUser: ShopUser?): String {
    val defaultEmail = context.getString(R.string.support_email)
    // The organization's own support address wins, and the string resource is used whenever any
    // link in the chain is null.
    return shopUser?.shop?.organization?.supportEmail ?: defaultEmail
}

private fun supportMailTechnicalInfo(shopUser: ShopUser?): String {
    val builder = StringBuilder()
    // Two separator lines keep the user's text apart from the technical details below.
    builder.append("\n____________\n \n ")
    builder.append("\n____________\n")
    builder.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n")
    builder.append("OS version: ").append(Build.VERSION.RELEASE).append("\n")
    // The app version is a fixed literal here, not read from the installed package.
    builder.append("App version: ").append("2021.01").append("\n")
    builder.append("Shop: ").append(shopUser?.shop?.name).append("\n")
    builder.append("Mall: ").append(shopUser?.shop?.organization?.name).append("\n")
    builder.append("Email: ").append(shopUser?.email).append("\n")
    builder.append("ID: ").append(shopUser?.id.toString()).append("\n")
    builder.append("Platform: ").append("Android")
    return builder.toString()
}

/*
 * Completes a sign-in or sign-up. It derives an owner key from the email and wipes the queued data
 * and account state when a different owner signs in. It then starts the wizard, the main screen or
 * email verification in a new task.
 */
package br.lorbevex.app

import android.app.Activity
import android.content.Intent
import java.security.MessageDigest

object AuthFlow {
    fun enter(
        a: Activity,
        prefs: Prefs,
        mail: String,
        create: Boolean,
        needsCode: Boolean,
    ) {
        val owner = MessageDigest.getInstance("SHA-256")
            .digest(mail.lowercase().toByteArray())
            .joinToString("") { "%02x".format(it) }
        // A null owner means no earlier sign-in, so existing data is kept.
        if (prefs.queueOwner != null && prefs.queueOwner != owner) {
            // A different account signed in on this device: drop the previous
            // account's queued data and state.
            QueueDb.get(a).clearAll()
            prefs.clearAccountState()
        }
        prefs.queueOwner = owner
        prefs.wizardDone = !create
        val dest = if (create) WizardActivity::class.java else MainActivity::class.java
        // Verification gets the target class name as "next" instead of opening it directly.
        val next = if (needsCode) {
            Intent(a, VerifyEmailActivity::class.java).putExtra("next", dest.name)
        } else {
            Intent(a, dest)
        }
        a.startActivity(
            next.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
        )
        a.finish()
    }
}

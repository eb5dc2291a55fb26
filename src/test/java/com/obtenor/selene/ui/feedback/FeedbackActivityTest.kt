/*
 * Drives the feedback form dialog that FeedbackActivity shows on start. submit fills the
 * description and email fields, taps the right button and returns the newest dialog. A blank
 * description and the email rider@example must each bring back the invalid-fields subtitle, and a
 * valid submit must reach StandInWeb once with the email trimmed.
 */
package com.obtenor.selene.ui.feedback

import android.Manifest
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextSwitcher
import android.widget.TextView
import com.google.gson.JsonParser
import com.obtenor.selene.R
import com.obtenor.selene.net.StandInWeb
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest
{
    /** Returns the dialog the tap shows: the refusal, or the progress while it is sent. */
    private fun submit(form: Dialog, description: String, email: String): Dialog
    {
        form.findViewById<EditText>(R.id.issue_description).setText(description)
        form.findViewById<EditText>(R.id.feedback_email).setText(email)
        form.findViewById<View>(R.id.right_button).performClick()
        return ShadowDialog.getLatestDialog()
    }

    // The subtitle is read from the TextSwitcher's current child, which is the one on screen.
    private fun subtitle(dialog: Dialog) = (dialog.findViewById<TextSwitcher>(R.id.subtitle).currentView as TextView).text.toString()

    @Test
    fun blankDescriptionOrBadEmailIsRefusedAndNothingSent()
    {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val text = "The clip stutters ${UUID.randomUUID()}"
        Robolectric.buildActivity(FeedbackActivity::class.java).setup()
        // The form is the dialog showing once setup() returns, and every submit fills this same
        // instance.
        val form = ShadowDialog.getLatestDialog()

        assertEquals(app.getString(R.string.some_fields_invalid), subtitle(submit(form, "   ", "rider@example.com")))
        assertEquals(app.getString(R.string.some_fields_invalid), subtitle(submit(form, text, "rider@example")))

        // The email is trimmed before it is checked and sent.
        submit(form, text, " rider@example.com ")
        StandInWeb.waitFor("the feedback") { StandInWeb.received("feedback").any { it["text"]?.asString == text } }
        // single fails on zero matches and on several. The refused bad-email submit used this same
        // text, so it would have made a second match had it been sent.
        val sent = StandInWeb.received("feedback").single { it["text"]?.asString == text }
        // The metadata field holds JSON as a string, so it is parsed a second time to read the
        // email.
        assertEquals("rider@example.com", JsonParser().parse(sent["metadata"].asString).asJsonObject["email"].asString)
    }
}

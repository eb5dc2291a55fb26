/*
 * Lets the user change the stored profile email and subscribe it to the mailing list. The field is
 * prefilled from ProfileUtils, and a TextWatcher checks each edit and stores the result in
 * isValidEmail. The save click reads that flag before calling AuthHelper's sign-in and waiting for
 * its result. Only a successful sign-in saves the email and closes the screen. A failure
 * re-enables the button and shows a retry message in the same label used for validation errors.
 */
package com.obtenor.selene.ui.profile

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import com.obtenor.selene.ProfileUtils
import com.obtenor.selene.R
import com.obtenor.selene.model.auth.AuthHelper
import com.obtenor.selene.ui.base.BaseActivity
import com.obtenor.selene.util.StringUtils
import com.obtenor.selene.util.ViewUtils
import kotlinx.android.synthetic.main.activity_profile_change.*
import kotlinx.coroutines.launch

class ProfileEditActivity : BaseActivity(R.layout.activity_profile_change) {

  /**
   * Starts true so the prefilled email can be saved without an edit, and only the text watcher
   * changes it.
   */
  private var isValidEmail = true

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    save_profile_edits.setOnClickListener { onSaveProfileEditsClick() }
    cancel_profile_edits.setOnClickListener { finish() }
    val email = ProfileUtils.getEmail(this)
    email_input.setText(email)
    // Puts the cursor after the prefilled text.
    email_input.setSelection(email.length)
    email_input.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {}

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The label also shows the retry message after a failed save, so any edit restores the
        // validation wording before the label is shown again.
        if (enter_valid_email_label.text == getString(R.string.verify_internet_try_again)) {
          enter_valid_email_label.setText(R.string.please_enter_valid_email)
        }
        // The trimmed text is checked, which is the same trimmed value the save sends.
        if (s != null && StringUtils.isEmail(s.trim())) {
          ViewUtils.implode(enter_valid_email_label)
          save_profile_edits.setTextColor(
              ContextCompat.getColor(this@ProfileEditActivity, android.R.color.white))
          isValidEmail = true
        } else {
          ViewUtils.popUp(enter_valid_email_label)
          save_profile_edits.setTextColor(
              ContextCompat.getColor(
                  this@ProfileEditActivity, R.color.colorTabsText))
          isValidEmail = false
        }
      }
    })
  }

  private fun onSaveProfileEditsClick() {
    // Clicks while the email is invalid do nothing; the grey button text is the only cue.
    if (!isValidEmail) {
      return
    }
    // Dims and disables the button so a second request can't start while one is pending. Only the
    // failure branch restores it, since success finishes the activity.
    save_profile_edits.alpha = 0.5f;
    save_profile_edits.isEnabled = false;

    val email = email_input.text.trim().toString()
    launch {
      val signedInDeferred = AuthHelper(this@ProfileEditActivity).signInForMailingList(email)
      // Suspends until the sign-in reports true or false.
      val didSignIn = signedInDeferred.await()
      if (didSignIn) {
        ProfileUtils.setEmail(this@ProfileEditActivity, email)
        finish()
      } else {
        save_profile_edits.alpha = 1.0f;
        save_profile_edits.isEnabled = true;
        enter_valid_email_label.setText(R.string.verify_internet_try_again)
        ViewUtils.popUp(enter_valid_email_label)
        logger.e("error submitting profile")
      }
    }
  }
}

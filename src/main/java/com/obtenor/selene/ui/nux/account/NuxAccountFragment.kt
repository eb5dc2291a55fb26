/*
 * Hosts the email entry card. Each edit of the email field is trimmed and passed to
 * NuxAccountPresenter, which checks the address, saves it if valid and calls back
 * setCompleteUiState or setErrorUiState. In the complete state, the keyboard Done action or a tap
 * on the footer text finishes the step: the keyboard is hidden and control passes to NuxActivity.
 * The error state removes both triggers and asks for a valid address. The presenter is injected in
 * onCreate, attached in onCreateView and detached in onDestroyView.
 */
package com.obtenor.selene.ui.nux.account

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.obtenor.selene.R
import com.obtenor.selene.RyloApplication
import com.obtenor.selene.ui.nux.BaseNuxFragment
import com.obtenor.selene.ui.nux.NuxActivity
import com.obtenor.selene.ui.nux.account.di.NuxAccountModule
import com.obtenor.selene.util.Analytics

import javax.inject.Inject

class NuxAccountFragment :
        BaseNuxFragment(R.layout.fragment_nux_account, Analytics.NuxCardType.EMAIL), NuxAccountView {

    @Inject
    lateinit var presenter: NuxAccountPresenter

    /**
     * Injection must happen here, before onCreateView reads the lateinit presenter, which would
     * throw if it were still unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (activity!!.application as RyloApplication).component
                .plus(NuxAccountModule())
                .inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Attached here so presenter callbacks reach this fragment while its view exists;
        // onDestroyView detaches it again.
        presenter.onTryToAddView(this)

        return view
    }

    override fun onBecameVisibleToUser() {
        // Returns early when the fragment has no context, since the keyboard service is looked up
        // through it.
        val context = context ?: return

        requireView()
                .findViewById<EditText>(R.id.email_input)
                .visibility = View.VISIBLE

        val inputRequested = requireView()
                .findViewById<EditText>(R.id.email_input)
                .requestFocus()

        // requestFocus returns false when the field cannot take focus, and the keyboard is only
        // asked for when focus succeeded.
        if (inputRequested) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(requireView().findViewById<EditText>(R.id.email_input),
                    InputMethodManager.SHOW_IMPLICIT)
        }

        requireView().findViewById<ImageView>(R.id.clear_email).setOnClickListener({
            requireView().findViewById<EditText>(R.id.email_input).setText("")
        })

        requireView().findViewById<EditText>(R.id.email_input).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {

            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, change: Int) {
                logger.v("email text changed: $text")

                if (text != null) {
                    presenter.setEmailString(context, text.trim().toString())
                    requireView().findViewById<ImageView>(R.id.clear_email).visibility =
                            if (text.isEmpty()) View.GONE else View.VISIBLE
                } else {
                    requireView().findViewById<ImageView>(R.id.clear_email).visibility = View.GONE
                }
            }
        })
    }

    private fun onUserFinishedAccountInfo() {
        val activity = activity ?: return

        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not shown explicitly, which matches
        // the SHOW_IMPLICIT request used when the card became visible.
        imm.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.email_input).windowToken,
                InputMethodManager.HIDE_IMPLICIT_ONLY)

        // The step only advances under NuxActivity; under any other activity only the keyboard is
        // hidden.
        if (activity is NuxActivity) {
            (activity as NuxActivity).onUserFinishedAccountInfo()
        }
    }

    /////////////////
    //  NuxAccountView
    /////////////////

    override fun setCompleteUiState() {
        requireView().findViewById<EditText>(R.id.email_input).setOnEditorActionListener(
                object : TextView.OnEditorActionListener {
                    override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?) : Boolean {
                        // Only Done finishes the step; returning false leaves every other action
                        // to the field's default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            onUserFinishedAccountInfo()
                            return true
                        }
                        return false
                    }
                })

        requireView().findViewById<View>(R.id.divider).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.footer_string).setText(R.string.tap_to_finish_setup)
        requireView().findViewById<TextView>(R.id.footer_string).setOnClickListener({
            onUserFinishedAccountInfo()
        })
    }

    /**
     * Removes both finish triggers so an invalid address cannot end the step; the presenter calls
     * this on every invalid edit.
     */
    override fun setErrorUiState() {
        requireView().findViewById<View>(R.id.divider).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.footer_string).setText(R.string.please_enter_valid_email)
        requireView().findViewById<TextView>(R.id.footer_string).setOnClickListener(null)

        requireView().findViewById<EditText>(R.id.email_input).setOnEditorActionListener(null)
    }

    /////////////
    //  Lifecycle
    /////////////

    override fun onDestroyView() {
        // Detached before the base class tears down the view.
        presenter.onTryToRemoveView()
        super.onDestroyView()
    }

    /**
     * Returns null, so this card offers no view for swipe handling.
     */
    override fun getViewForSwipeListener(): View? = null

}

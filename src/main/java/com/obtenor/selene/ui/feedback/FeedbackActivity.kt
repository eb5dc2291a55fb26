/*
 * Collects a support request (issue text, contact email and an optional image) in a dialog shown
 * over an empty activity, and submits it through a support API service. onCreate builds the form
 * dialog, and the attach and remove handlers swap two containers and set or clear attachmentUri,
 * which onActivityResult fills from the image picker. On submit, the input is validated, the
 * service and metadata are built and a progress dialog is shown. submitSupportRequest then
 * enqueues either a multipart call or a plain call, and its callback dismisses the progress dialog
 * and shows a result dialog. Dismissing the form dialog finishes the activity.
 */
package com.obtenor.selene.ui.feedback

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.view.View
import android.widget.EditText
import com.obtenor.selene.ProfileUtils
import com.obtenor.selene.R
import com.obtenor.selene.model.support.FirmwareErrorReportRequest
import com.obtenor.selene.model.support.FirmwareErrorReportRequestSerializer
import com.obtenor.selene.model.support.SupportMetadata
import com.obtenor.selene.model.support.SupportRequest
import com.obtenor.selene.model.support.SupportRequestSerializer
import com.obtenor.selene.model.support.SupportResponse
import com.obtenor.selene.model.support.SupportResponseDeserializer
import com.obtenor.selene.net.RyloApiGenerator
import com.obtenor.selene.net.support.SupportApi
import com.obtenor.selene.ui.RequestCodes
import com.obtenor.selene.ui.base.BaseActivity
import com.obtenor.selene.ui.modal.RyloDialog
import com.obtenor.selene.util.FirmwareVersion
import com.obtenor.selene.util.StringUtils
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The base layout is R.layout.empty; all visible content lives inside RyloDialog instances rather
 * than the activity's own view.
 */
class FeedbackActivity : BaseActivity(R.layout.empty) {

    private lateinit var issueDescription: EditText
    private lateinit var feedbackEmail: EditText
    private lateinit var dialog: RyloDialog
    private lateinit var attachButtonContainer: View
    private lateinit var attachedContainer: View

    /**
     * Null means no attachment. It is set only by onActivityResult, cleared by the remove button
     * and read once per submit click.
     */
    private var attachmentUri: Uri? = null

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        // Inflated without a parent because the view is handed to the dialog as its content, not
        // attached to the activity, which is why InflateParams is suppressed.
        val view = layoutInflater.inflate(R.layout.activity_feedback, null)
        issueDescription = view.findViewById(R.id.issue_description)
        feedbackEmail = view.findViewById(R.id.feedback_email)
        // Prefills the field from the stored profile; the user may still edit it before
        // submitting.
        val email = ProfileUtils.getEmail(this@FeedbackActivity)
        feedbackEmail.setText(email)
        attachButtonContainer = view.findViewById(R.id.attach_button_container)
        attachedContainer = view.findViewById(R.id.attached_container)
        dialog = RyloDialog(this@FeedbackActivity)
        // Any dismissal of this form dialog, including the Discard button, runs finish() and
        // closes the activity.
        dialog.setTitle(R.string.request_support_internal)
                .setContent(view)
                .setOnDismissListener { finish() }
                .setRedButton(R.string.submit_request) { this.onFeedbackSubmitClick() }
                .setBlackButton(R.string.discard) { dialog.dismiss() }
                .show()
        view.findViewById<View>(R.id.attach_button)
                .setOnClickListener { this.onAttachButtonClick() }
        view.findViewById<View>(R.id.remove_attachment_button)
                .setOnClickListener { this.onRemoveAttachmentButtonClick() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // FEEDBACK_PICK_IMAGE is the code onAttachButtonClick starts the picker with. A null
        // intent leaves any earlier attachment and the visible containers unchanged.
        if (requestCode == RequestCodes.FEEDBACK_PICK_IMAGE && data != null) {
            // Only the URI is kept; the image is not read until submission, so a URI that can no
            // longer be opened fails there instead.
            attachmentUri = data.data
            attachButtonContainer.visibility = View.GONE
            attachedContainer.visibility = View.VISIBLE
        }
    }

    private fun onAttachButtonClick() {
        // Restricts the picker to image MIME types and wraps it in a chooser; the result comes
        // back through onActivityResult under FEEDBACK_PICK_IMAGE.
        var intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent = Intent.createChooser(intent, "Select Image")
        startActivityForResult(intent, RequestCodes.FEEDBACK_PICK_IMAGE)
    }

    private fun onRemoveAttachmentButtonClick() {
        // With the URI cleared, the next submit takes the plain, non-multipart call path.
        attachmentUri = null

        attachedContainer.visibility = View.GONE
        attachButtonContainer.visibility = View.VISIBLE
    }

    /**
     * Overridden with an empty body, so a shake does nothing while this screen is open.
     */
    override fun hearShake() {
    }

    private fun onFeedbackSubmitClick() {
        // The description is only checked with isBlank and is sent untrimmed, while the email is
        // trimmed before both validation and sending.
        val issueDescription = issueDescription.text
        val email = feedbackEmail.text.trim()
        if (issueDescription.isBlank() || !StringUtils.isEmail(email)) {
            showFailedInputDialog()
            return
        }

        val apiInfo = SupportApi.apiInfo
        val ryloTypeAdapterMapping = RyloApiGenerator.RyloTypeAdapterMapping(SupportRequest::class.java, SupportRequestSerializer())
        val responseTypeMapping = RyloApiGenerator.RyloTypeAdapterMapping(SupportResponse::class.java, SupportResponseDeserializer())
        val firmwareErrorReportRequestJsonSerializer = RyloApiGenerator.RyloTypeAdapterMapping(FirmwareErrorReportRequest::class.java, FirmwareErrorReportRequestSerializer())
        // A fresh service is created on every submit click, with adapters registered for the
        // request, response and firmware error report types.
        val supportApi = RyloApiGenerator.createService(
                apiInfo,
                ryloTypeAdapterMapping, responseTypeMapping,
                firmwareErrorReportRequestJsonSerializer)

        // A fixed version string sent as the app version in the metadata.
        val appVersion = "1.7.5"
        val firmwareVersion = FirmwareVersion.getLastKnownFirmwareVersion(this)
        val model = Build.MODEL
        val metaData = SupportMetadata(email.toString(), appVersion, firmwareVersion, model)
        val supportRequest = SupportRequest(issueDescription.toString(), metaData)
        val progressBar = RyloDialog.getIndeterminateCircularProgressViewForHeader(this)
        // This local dialog shadows the form-dialog field. Because it cannot be cancelled, it
        // stays up until the callback or the catch block below dismisses it.
        val dialog = RyloDialog(this)
                .setHeaderView(progressBar)
                .setTitle(R.string.submitting_your_feedback)
                .setSubtitle(R.string.please_wait)
                .setCancellable(false)
                .show()

        // The catch covers errors thrown while the request is being prepared, such as a missing
        // file, a failed decode or unreadable metadata. Network failures arrive later through the
        // Retrofit callback instead.
        launch {
            try {
                submitSupportRequest(attachmentUri, supportRequest, supportApi, dialog)
            } catch (e: Exception) {
                dialog.dismiss()
                showFailedSubmissionDialog()
                logger.w("failed to prepare support request attachment: " + e)
            }
        }
    }

    @Throws(FileNotFoundException::class)
    private fun submitSupportRequest(attachmentUri: Uri?, supportRequest: SupportRequest, ryloApi: SupportApi, ryloDialog: RyloDialog) {
        val call: Call<SupportResponse>
        if (attachmentUri != null) {
            val issueDescription = RequestBody.create(MediaType.parse("text/plain"), supportRequest.issueDescription)
            // Reads the "metadata" member of the serialized request as a string; asString throws
            // if that member is not a JSON primitive, and the caller's catch handles it.
            val jsonElement = SupportRequestSerializer().serialize(supportRequest, null, null).asJsonObject.get("metadata").asString
            val metadata = RequestBody.create(MediaType.parse("text/plain"), jsonElement)
            // Priority, version and bundle id are fixed text parts sent with every attachment
            // upload.
            val priority = RequestBody.create(MediaType.parse("text/plain"), "1")
            val version = RequestBody.create(MediaType.parse("text/plain"), "1")
            val bundleId = RequestBody.create(MediaType.parse("text/plain"), "com.obtenor.selene")

            // Downsample the picked image and re-encode it as JPEG for upload
            val options = BitmapFactory.Options()
            // A sample size of 2 halves each dimension, so a 4000x3000 photo decodes to 2000x1500,
            // a quarter of the pixels, before JPEG re-encoding at quality 70.
            options.inSampleSize = 2
            // openInputStream may return null and decodeStream may return null; either case makes
            // b!! throw, which ends in the caller's failure dialog.
            val b = contentResolver.openInputStream(attachmentUri)?.use { BitmapFactory.decodeStream(it, null, options) }
            val byteArrayOutputStream = ByteArrayOutputStream()
            b!!.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream)
            val file = RequestBody.create(MediaType.parse("image/jpeg"), byteArrayOutputStream.toByteArray())

            call = ryloApi.submitSupportRequest(issueDescription, priority, version, bundleId, metadata, file)
        } else {
            call = ryloApi.submitSupportRequest(supportRequest)
        }
        // enqueue runs the call asynchronously and returns at once; on Android, Retrofit delivers
        // these callbacks on the main thread, so the dialogs can be touched directly.
        call.enqueue(object : Callback<SupportResponse> {
            override fun onResponse(call: Call<SupportResponse>?, response: Response<SupportResponse>?) {
                ryloDialog.dismiss()
                // A null response is treated the same as a failed submission.
                if (response == null) {
                    showFailedSubmissionDialog()
                    return
                }
                if (response.isSuccessful) {
                    showSuccessfulSubmissionDialog()
                } else {
                    showFailedSubmissionDialog()
                    // The error body is read only to build the log message.
                    logger.w("failed to submit support request, code " + response.code() + "; " + "message " + response.errorBody()?.string())
                }
            }

            // Transport-level failures show the same dialog as an unsuccessful HTTP status, but
            // nothing is logged.
            override fun onFailure(call: Call<SupportResponse>?, t: Throwable?) {
                ryloDialog.dismiss()
                showFailedSubmissionDialog()
            }
        })
    }

    /**
     * Shown when validation fails, before any network work starts.
     */
    private fun showFailedInputDialog() {
        showDialog(R.drawable.icon_close_shadow, R.string.submission_failed, R.string.some_fields_invalid, R.string.tap_back_try_again, R.string.back, null)
    }

    private fun showFailedSubmissionDialog() {
        showDialog(R.drawable.icon_close_shadow, R.string.submission_failed, R.string.verify_internet_try_again, R.string.tap_back_try_again, R.string.back, null)
    }

    private fun showSuccessfulSubmissionDialog() {
        // Only this variant passes a listener, so closing the success dialog finishes the
        // activity, while failure dialogs just close.
        showDialog(R.drawable.icon_accept_shadow, R.string.request_received, R.string.will_review_request, R.string.tap_close_to_finish, R.string.close) { finish() }
    }

    /**
     * Builds a one-button result dialog whose button dismisses it; the optional listener then
     * decides what happens after dismissal.
     */
    private fun showDialog(@DrawableRes feedbackDialogIconRes: Int, @StringRes feedbackTitleRes: Int,
                           @StringRes feedbackBodyRes: Int, @StringRes feedbackFooterRes: Int,
                           @StringRes buttonRes: Int, listener: (() -> Unit)?) {
        val dialog = RyloDialog(this@FeedbackActivity)
        dialog.setHeaderIcon(feedbackDialogIconRes, true)
                .setTitle(feedbackTitleRes)
                .setSubtitle(feedbackBodyRes)
                .setFooter(feedbackFooterRes)
                .setBlackButton(buttonRes) { dialog.dismiss() }
                .show()
        // The listener is attached after show(), so it applies to the dismissal that happens after
        // the dialog is already visible.
        listener?.let {
            dialog.setOnDismissListener(listener)
        }
    }
}

/*
 * Collects the app's product analytics and sends them to Amplitude. initialize sets up the
 * Amplitude client with a device-based user id and GPU and decoder capability properties, then
 * opens the preference files that hold per-asset counters. Each event is an Event subclass: its
 * constructor fixes the name, and buildParams turns its fields into a JSON payload. Callers wrap
 * an event in a Deferred, often through getDeferredEvent, and pass it to log, which awaits it on
 * the IO dispatcher and sends the name and payload. initialize must run before the counter
 * methods, because they read lateinit preference fields.
 */
package com.obtenor.selene.util

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import com.amplitude.api.Amplitude
import com.obtenor.androidcommons.proto.RyloMessage.QualitySetting
import com.obtenor.androidcommons.util.AVTime
import com.obtenor.androidcommons.util.ByteSize
import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.core.CameraKeyframe
import com.obtenor.selene.device.DeviceCompatUtils
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.auth.AuthHelper
import com.obtenor.selene.ui.editor.BaseEditorPresenter
import com.obtenor.selene.ui.learn_more.LearnMoreListDialog

import java.util.concurrent.Callable

import kotlin.math.roundToInt

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONObject

object Analytics {
    internal val logger: Logger = Logger(Analytics::class.java)
    /**
     * Opened by initialize. Touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var shareCounts: SharedPreferences
    private const val SUBSCRIPTION: String = "subscription"
    private const val PURCHASE_CHANNEL: String = "purchase_channel"
    private const val PURCHASE_DATE: String = "purchase_date"
    private const val RYLO_V1_COUNT: String = "rylo_v1_count"
    /**
     * Name of the private preference file that backs shareCounts.
     */
    private const val SHARE_COUNTS = "ShareCounts"
    /**
     * Keyed by an asset's uuidString, each entry holding an Int export count. Assigned in
     * initialize, so reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var exportCounts: SharedPreferences
    private const val EXPORT_COUNTS = "ExportCounts"

    /**
     * Call once with the Application before any event is logged or any counter is read.
     */
    fun initialize(application: Application): Unit {
        // The client must be initialized before the user id and user properties below are set on
        // the same shared instance.
        Amplitude.getInstance().initialize(application, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(application)
        // The user id comes from the device UUID, so every event from one install is attributed to
        // the same user.
        Amplitude.getInstance().setUserId(AuthHelper(application).deviceUuid)
        // These properties are set once per initialize call and describe device capabilities, not
        // a particular session.
        Amplitude.getInstance().setUserProperties(JSONObject()
                .put("gl_renderer", GLUtils.getRenderer())
                .put("max_texture_size", GLUtils.getmaxTextureSize().height)
                .put("num_3k_decoders", DeviceCompatUtils.concurrent3KDecoders)
                .put("can_decode_180", DeviceCompatUtils.deviceCompatibility.canDecode180)
                .put("can_decode_360_58", DeviceCompatUtils.deviceCompatibility.canDecode360_58k)
                .put("is_low_ram_device", DeviceCompatUtils.isLowRamDevice(application))
        )
        // MODE_PRIVATE keeps both preference files readable only by this app. Both fields are
        // assigned last, so a failure in the Amplitude setup above leaves them uninitialized.
        exportCounts = application.getSharedPreferences(EXPORT_COUNTS, Context.MODE_PRIVATE);
        shareCounts = application.getSharedPreferences(SHARE_COUNTS, Context.MODE_PRIVATE);
    }

    /**
     * Runs the callable in GlobalScope on the default dispatcher. Anything the callable throws is
     * held in the Deferred and surfaces only when log awaits it.
     */
    fun getDeferredEvent(callable: Callable<Analytics.Event>): Deferred<Analytics.Event> {
        return GlobalScope.async {
            callable.call()
        }
    }

    /**
     * Returns at once. The awaiting and sending happen in a coroutine on Dispatchers.IO that
     * nothing cancels or joins.
     */
    fun log(deferredEvent: Deferred<Event>) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // If building the event threw, the exception is rethrown here and lands in the
                // catch below, so a failing event is written to the log and dropped without
                // crashing the app.
                val event = deferredEvent.await()
                // Interpolating the event calls its toString, which runs buildParams, so the
                // payload is built twice per logged event.
                logger.i("logging event: ${event}")
                // A null payload from the base buildParams is passed through as-is, so the event
                // is sent with no properties.
                Amplitude.getInstance().logEvent(event.eventName, event.buildParams())
            } catch (e: Exception) {
                logger.e("Error logging: ",e)
            }
        }
    }

    /**
     * Each call adds one to the stored count for this asset. A first export of a new asset stores
     * 1.
     */
    fun incrementExportCount(asset: Asset): Unit {
        incrementCount(exportCounts, asset.uuidString)
    }

    fun getExportCount(asset: Asset): Int {
        return getCount(exportCounts, asset.uuidString)
    }

    /**
     * A missing key reads as 0, so the first call writes 1. apply persists asynchronously, while
     * later reads through the same SharedPreferences already see the new value.
     */
    private fun incrementCount(sharedPreferences: SharedPreferences, uuidString: String): Unit {
        val count = sharedPreferences.getInt(uuidString, 0)
        sharedPreferences.edit().putInt(uuidString, count + 1).apply()
    }

    /**
     * Returns 0 for any uuid that was never incremented.
     */
    private fun getCount(sharedPreferences: SharedPreferences, uuidString: String): Int {
        return sharedPreferences.getInt(uuidString, 0)
    }

    /**
     * Building the event reads several Asset fields inside the async block, so the work runs off
     * the caller's thread. The file size is wrapped as a byte count before conversion to
     * megabytes.
     */
    fun logMediaDeleteEvent(asset: Asset, analyticsMediaSource: Analytics.MediaSource) {
        log(GlobalScope.async() {
            MediaDeleteEvent(analyticsMediaSource, asset.getAnalyticsMediaType(), asset.uuidString, asset.duration, ByteSize(asset.fileSize, ByteSize.Unit.BYTES))
        })
    }

    /**
     * eventName is the string sent as the Amplitude event type. Subclasses with no fields keep the
     * default null payload.
     */
    abstract class Event(val eventName: String) {
        open fun buildParams(): JSONObject? = null
        /**
         * Used by the logging in log. It rebuilds the params on each call rather than caching
         * them.
         */
        override fun toString(): String = "AnalyticsEvent: ${eventName}; params=${buildParams()}"
    }

    enum class NuxCardType(val typeString: String) {
        WELCOME("welcome"),
        LOOK_AROUND("look_around"),
        STABILIZATION("stabilization"),
        FOLLOW("follow"),
        EMAIL("email"),
        CONNECT("connect")
    }

    /**
     * sourceString is the value sent under "source" by the media events.
     */
    enum class MediaSource(val sourceString: String) {
        USB("usb"),
        CLOUD("cloud"),
        LOCAL("local")
    }

    /**
     * typeString is sent verbatim, spaces included, under "type" or "media_type".
     */
    enum class MediaType(val typeString: String) {
        VIDEO_360_5_8K("5.8K 360 Video"),
        VIDEO_360("360 Video"),
        VIDEO_180("180 Video"),
        PHOTO("360 Photo"),
        UNKNOWN("unknown")
    }

    enum class ExportType(val typeString: String) {
        THREE_SIXTY("360"),
        HD("HD"),
    }

    enum class FrontbackMode(val modeString: String) {
        OFF("off"),
        CIRCLE("circle"),
        PILL("pill"),
        SPLIT("split")
    }

    enum class CropMode(val modeString: String) {
        PORTRAIT("portrait"),
        SQUARE("square"),
        NATIVE_PORTRAIT("native_portrait"),
        NATIVE_LANDSCAPE("native_landscape"),
        WIDE("wide"),
        CINEMA("cinema"),
    }

    enum class ServiceType(val typeString: String) {
        FACEBOOK("facebook"),
        INSTAGRAM("instagram"),
        UNKNOWN("unknown"),
    }

    enum class OutroType(val modeString: String) {
        OFF("off"),
        DARK_FADE("dark_fade"),
        LIGHT_FADE("light_fade")
    }

    enum class KeyframeType(val typeString: String) {
        FOLLOW("follow"),
        POINT("point"),
        SPEED("speed")
    }

    /**
     * newestMediaAge is optional: when null, the "newest_media_age" key is left out rather than
     * sent as null.
     */
    class LibraryLoadedEvent(private val diskSize: Int, private val diskUnusedSize: Int, private val mediaSize: Int, private val mediaCount: Int, private val newestMediaAge: Int?) : Event("library_loaded") {
        override fun buildParams(): JSONObject? {
            val json = JSONObject()
                    .put("disk_size", diskSize)
                    .put("disk_unused_size", diskUnusedSize)
                    .put("media_size", mediaSize)
                    .put("media_count", mediaCount)
            if (newestMediaAge != null) {
                json.put("newest_media_age", newestMediaAge)
            }
            return json
        }
    }

    class NuxViewEvent(private val type: Analytics.NuxCardType, private val order: Int, private val ryloConnected: Boolean) : Event("nux_view") {
        override fun buildParams(): JSONObject? {
            return JSONObject()
                    .put("type", type.typeString)
                    .put("order", order)
                    .put("rylo_connected", ryloConnected)
        }
    }

    /**
     * sdModel, dcimSize, mediaCount and newestCaptureAge are each omitted from the payload when
     * null. The other fields are always present.
     */
    class RyloConnectedEvent(private val source: String, private val fwVersion: String, private val sdSize: Int, private val sdSpeed: Int, private val sdModel: String?, private val dcimSize: Int?, private val quality: String, private val chargeLevel: Int, private val mediaCount: Int?, private val newestCaptureAge: Int?) : Event("rylo_connected") {
        override fun buildParams(): JSONObject? {
            val json = JSONObject()
                    .put("source", source)
                    .put("fw_version", fwVersion)
                    .put("sd_size", sdSize)
                    .put("sd_speed", sdSpeed)
            if (sdModel != null) {
                json.put("sd_model", sdModel)
            }
            if (dcimSize != null) {
                json.put("dcim_size", dcimSize)
            }
            json.put("quality", quality)
            json.put("charge_level", chargeLevel)
            if (mediaCount != null) {
                json.put("media_count", mediaCount)
            }
            if (newestCaptureAge != null) {
                json.put("newest_capture_age", newestCaptureAge)
            }
            return json
        }
    }

    class RyloDisconnectedEvent : Event("rylo_disconnected")

    /**
     * Duration, size and age are each rounded to whole numbers. For example, a 12.5 s clip becomes
     * 13, since roundToInt rounds ties toward positive infinity.
     */
    class MediaDownloadEvent(private val finished: Boolean, private val type: Analytics.MediaType, private val duration: AVTime, private val quality: QualitySetting, private val size: ByteSize, private val age: Time) : Event("media_download") {
        override fun buildParams(): JSONObject? {
            return JSONObject()
                    .put("finished", finished)
                    .put("type", type.typeString)
                    .put("duration", duration.seconds().roundToInt())
                    .put("quality", getQualityString(quality))
                    .put("size", size.toMegabytes().roundToInt())
                    .put("age", age.seconds().roundToInt())
        }
    }

    /**
     * As a when expression over the enum, it must cover every QualitySetting constant. Adding a
     * constant to the enum stops compilation until a string is mapped here.
     */
    private fun getQualityString(quality: QualitySetting): String {
        return when (quality) {
            QualitySetting.QUALITY_SETTING_NORMAL -> "normal"
            QualitySetting.QUALITY_SETTING_HIGH -> "high"
            QualitySetting.UNRECOGNIZED -> "unknown"
        }
    }

    /**
     * Shared payload for the view, edit and delete events. duration is optional and its key is
     * left out when null, while size is always sent in whole megabytes.
     */
    abstract class MediaActionEvent(eventName: String, private val source: Analytics.MediaSource, private val type: Analytics.MediaType, private val mediaUuid: String, private val duration: AVTime?, private val size: ByteSize) : Event(eventName) {
        override fun buildParams(): JSONObject {
            val json = JSONObject()
                    .put("source", source.sourceString)
                    .put("type", type.typeString)
                    .put("size", size.toMegabytes().roundToInt())
                    .put("media_uuid", mediaUuid)
            if (duration != null) {
                json.put("duration", duration.seconds().roundToInt())
            }
            return json
        }
    }

    /**
     * Takes a nullable duration, unlike MediaEditEvent, so media without a duration can still be
     * logged as viewed.
     */
    class MediaViewEvent(source: Analytics.MediaSource, type: Analytics.MediaType, assetUUID: String, duration: AVTime?, size: ByteSize) : MediaActionEvent("media_view", source, type, assetUUID, duration, size)

    class MediaViewExitEvent : Event("media_view_exit")

    /**
     * Most of the fields are sent unchanged. The exceptions are the enums, which are sent as their
     * strings, and the times, which are sent as rounded seconds.
     */
    open class MediaExportEvent(private val finished: Boolean,
                                private val source: Analytics.MediaSource,
                                private val mediaType: Analytics.MediaType,
                                private val exportType: Analytics.ExportType,
                                private val mediaUUID: String,
                                private val mediaDuration: Time,
                                private val exportDuration: Time,
                                private val audioEnabled: Boolean?,
                                private val stabilization: Boolean,
                                private val tune: List<String>,
                                private val speed: Int,
                                private val motionBlur: Boolean,
                                private val crop: Analytics.CropMode,
                                private val horizon: Boolean,
                                private val horizonAngle: Boolean,
                                private val trim: Boolean,
                                private val frontback: Analytics.FrontbackMode,
                                private val outroType: Analytics.OutroType,
                                private val keyframes: Int,
                                private val anyKeyframeTP: Boolean,
                                private val exportCount: Int,
                                private val encodedAllFrames: Boolean) : Event("media_export") {
        /**
         * Returns a non-null JSONObject, which lets MediaShareEvent chain put onto the result. A
         * fresh object is built on every call.
         */
        override fun buildParams(): JSONObject {
            val json = JSONObject()
                    .put("finished", finished)
                    .put("source", source.sourceString)
                    .put("media_type", mediaType.typeString)
                    .put("export_type", exportType.typeString)
                    .put("media_duration", mediaDuration.seconds().roundToInt())
                    .put("export_duration", exportDuration.seconds().roundToInt())
            // audio_enabled appears only when the caller knows the audio state. A null leaves the
            // key out.
            if (audioEnabled != null) {
                json.put("audio_enabled", audioEnabled)
            }
            // failed_to_encode_all_frames is sent only on failure, and then only as true.
            // Successful exports carry no such key.
            if (!encodedAllFrames) {
                json.put("failed_to_encode_all_frames", true)
            }
            // tune goes out as the List's toString, so ["a", "b"] becomes the single string "[a,
            // b]". tiny_planet takes its value from anyKeyframeTP.
            return json
                    .put("stabilization", stabilization)
                    .put("tiny_planet", anyKeyframeTP)
                    .put("tune", tune.toString())
                    .put("speed", speed)
                    .put("motion_blur", motionBlur)
                    .put("crop", crop.modeString)
                    .put("outro", outroType.modeString)
                    .put("horizon", horizon)
                    .put("horizon_angle", horizonAngle)
                    .put("trim", trim)
                    .put("front_back", frontback.modeString)
                    .put("keyframes", keyframes)
                    .put("export_count", exportCount)
                    .put("media_uuid", mediaUUID)
        }
    }

    /**
     * Reuses the whole export payload and adds only "service". Because buildParams builds a new
     * object each time, the wrapped export event's own payload is not altered.
     */
    class MediaShareEvent(private val mediaExportEvent: MediaExportEvent, private val service: ServiceType) : Event("media_share") {
        override fun buildParams(): JSONObject {
            return mediaExportEvent.buildParams().put("service", service.typeString)
        }
    }

    /**
     * Public and mutable, with nothing in this object writing or reading it. Whatever is stored
     * here stays until it is replaced or set to null.
     */
    var lastMediaExportEvent: MediaExportEvent? = null

    /**
     * Unlike the view and delete events, it requires a non-null duration, so "duration" is always
     * in its payload.
     */
    class MediaEditEvent(source: Analytics.MediaSource, type: Analytics.MediaType, assetUUID: String, duration: AVTime, size: ByteSize) : MediaActionEvent("media_edit", source, type, assetUUID, duration, size)

    /**
     * Built only through logMediaDeleteEvent, since the class is internal.
     */
    internal class MediaDeleteEvent(source: Analytics.MediaSource, type: Analytics.MediaType, assetUUID: String, duration: AVTime?, size: ByteSize) : MediaActionEvent("media_delete", source, type, assetUUID, duration, size)

    class MediaInfoEvent : Event("media_info")

    class MediaEditExitEvent : Event("media_edit_exit")

    class EditToolsExitEvent : Event("media_edit_exit")

    class MediaDiscardEditsEvent : Event("media_discard_edits")

    class MediaDiscardKeyframesEvent : Event("media_discard_keyframes")

    class StabilizationToggledEvent(private val mode: Boolean) : Event("stabilization_toggled") {
        override fun buildParams(): JSONObject? {
            return JSONObject()
                    .put("mode", mode)
        }
    }

    class FrontbackToggledEvent(private val mode: Analytics.FrontbackMode) : Event("front_back_toggled") {
        override fun buildParams(): JSONObject? {
            return JSONObject()
                    .put("mode", mode.modeString)
        }
    }

    /**
     * The payload is an empty JSONObject, not null, when the EditState has no tool string.
     */
    open class MediaToolSelectedEvent(private val tool: BaseEditorPresenter.EditState) : Event("media_tool_selected") {

        override fun buildParams(): JSONObject? {
            val json = JSONObject()
            // getToolString is evaluated twice, once to test and once to store. Both calls return
            // the same result for the same tool.
            if (getToolString(tool) != null) {
                json.put("tool", getToolString(tool))
            }
            return json
        }
    }

    /**
     * Each of these subclasses fixes the EditState, so all of them log as "media_tool_selected"
     * and differ only in "tool".
     */
    class TuneToolEvent : MediaToolSelectedEvent(BaseEditorPresenter.EditState.TUNE)
    class CropToolEvent : MediaToolSelectedEvent(BaseEditorPresenter.EditState.CROP)
    class TrimToolOpenedEvent : MediaToolSelectedEvent(BaseEditorPresenter.EditState.TRIM)
    class SpeedToolOpenedEvent : MediaToolSelectedEvent(BaseEditorPresenter.EditState.SPEED)
    class LevelToolOpenedEvent : MediaToolSelectedEvent(BaseEditorPresenter.EditState.LEVEL)

    /**
     * Only these five states map to a string. Every other EditState yields null, which
     * MediaToolSelectedEvent treats as "omit the key".
     */
    private fun getToolString(tool: BaseEditorPresenter.EditState): String? {
        return when (tool) {
            BaseEditorPresenter.EditState.TRIM -> "trim"
            BaseEditorPresenter.EditState.SPEED -> "speed"
            BaseEditorPresenter.EditState.TUNE -> "tune"
            BaseEditorPresenter.EditState.LEVEL -> "level"
            BaseEditorPresenter.EditState.CROP -> "crop"
            else -> null
        }
    }

    /**
     * Subclasses extend this payload by chaining put onto super.buildParams(), which is always
     * non-null.
     */
    abstract class KeyframeEvent(eventName: String, private val type: Analytics.KeyframeType) : Event(eventName) {
        override fun buildParams(): JSONObject {
            return JSONObject()
                    .put("type", type.typeString)
        }
    }

    class KeyframeAddEvent(type: Analytics.KeyframeType) : KeyframeEvent("keyframe_add", type)

    /**
     * finished separates a user-ended keyframe (true) from one cut short (false). The duration is
     * sent in rounded seconds.
     */
    open class KeyframeEndEvent(type: Analytics.KeyframeType, private val finished: Boolean, private val duration: AVTime) : KeyframeEvent("keyframe_end", type) {
        override fun buildParams(): JSONObject {
            return super.buildParams()
                    .put("finished", finished)
                    .put("duration", duration.seconds().roundToInt())
        }
    }

    /**
     * Shares the "keyframe_add" name with KeyframeAddEvent and is told apart only by its fixed
     * "speed" type.
     */
    class TimelapseSegmentAddedEvent : KeyframeEvent("keyframe_add", Analytics.KeyframeType.SPEED)

    /**
     * A FOLLOW keyframe that ended because the tracker lost its target.
     */
    class TrackingLostEvent(keyframe: CameraKeyframe) : KeyframeEndEvent(Analytics.KeyframeType.FOLLOW, false, keyframe.rangeEnd - keyframe.rangeStart)

    /**
     * A FOLLOW keyframe that the user ended.
     */
    class TrackingStoppedEvent(keyframe: CameraKeyframe) : KeyframeEndEvent(Analytics.KeyframeType.FOLLOW, true, keyframe.rangeEnd - keyframe.rangeStart)

    /**
     * Like KeyframeAddEvent, it sends only the keyframe type.
     */
    class KeyframeDeleteEvent(type: Analytics.KeyframeType) : KeyframeEvent("keyframe_delete", type)

    class CompassTappedEvent : Event("compass_tapped")

    /**
     * Base for the learn-more events that refer to a specific media item. Each one sends only the
     * uuid, under "media_uuid".
     */
    abstract class BaseLearnMoreMediaEvent(eventName: String, private val uuid: String) : Event(eventName) {
        override fun buildParams(): JSONObject? {
            return JSONObject()
                    .put("media_uuid", uuid)
        }
    }

    /**
     * The when must stay exhaustive over LearnMoreListDialog.Source, so a new source needs a
     * mapping here. LIBRARY_FOOTER is reported as "library".
     */
    class LearnMoreOpenedEvent(private val source: LearnMoreListDialog.Source) : Event("learn_more_opened") {
        override fun buildParams(): JSONObject {
            val sourceStr = when (source) {
                LearnMoreListDialog.Source.SETTINGS -> "settings"
                LearnMoreListDialog.Source.LIBRARY_FOOTER -> "library"
            }
            return JSONObject().put("source", sourceStr)
        }
    }

    class LearnMoreItemOpenedEvent(uuid: String) : BaseLearnMoreMediaEvent("learn_more_item_opened", uuid)
    class LearnMoreDownloadStartEvent(uuid: String) : BaseLearnMoreMediaEvent("learn_more_download_start", uuid)
    class LearnMoreLibraryOverlayPermanentlyDismissedEvent : Event("learn_more_permanently_dismissed")
    class EnjoyingRyloShownEvent : Event("rating_nag_shown")
    class RatingNagDismissedEvent : Event("rating_nag_dismissed")
    class UserSentToPlayStoreFromNagEvent : Event("review_from_rating_nag")
    class UserSentFeedbackFromNagEvent : Event("feedback_from_rating_nag")
    /**
     * The fov value is sent under the key "zoom" unchanged, with no rounding, unlike the time
     * fields.
     */
    class PinchStartEvent(val fov: Double) : Event("pinch_start") {
        override fun buildParams(): JSONObject? {
            return JSONObject().put("zoom", fov)
        }
    }
    class PinchEndEvent(val fov: Double) : Event("pinch_end") {
        override fun buildParams(): JSONObject? {
            return JSONObject().put("zoom", fov)
        }
    }
    /**
     * The success flag is reported under "finished", so a failed update sends false.
     */
    class BLEFirmwareUpdateEvent(val success: Boolean) : Event("ble_firmware_updated") {
        override fun buildParams(): JSONObject? {
            return JSONObject().put("finished", success)
        }
    }
}

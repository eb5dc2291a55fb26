/*
 * Decides when to ask the user for an app store review, keeping counters and flags in one private
 * SharedPreferences file. Callers record significant events, prompt displays, dismissals and
 * interactions through the setter methods. shouldShowPrompt reads all of these back and combines
 * them with today's crash count. Shown and dismissed prompts also send an analytics event.
 */
package com.obtenor.selene.util

import android.content.Context
import com.obtenor.androidcommons.util.Time
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

object AppStoreReviewManager {
    private const val SharedPrefName                = "RatingNotifierSharedPrefs"
    private const val SignificantEventsThreshold    = 3
    private const val MaximumPromptCount            = 3

    private val MinimumMillisBetweenPrompts         = Time.oneWeek().millis()

    private const val UserInteractedPromptKey       = "UserInteractedWithPrompt"
    private const val DismissedPromptKey            = "UserDismissedPrompt"
    private const val LastPromptTimeMillisKey       = "LastPromptTimeMillis"
    private const val TotalPromptCountKey           = "TotalPromptCount"

    /**
     * Clears every key in the preference file, so every counter and flag falls back to the
     * defaults shouldShowPrompt reads.
     */
    fun resetAllKeys_DEVELOPMENT_ONLY(context: Context) {
        val prefs = context.getSharedPreferences(SharedPrefName, Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
    }

    fun setUserDismissedReviewPrompt(context: Context) {
        val prefs = context.getSharedPreferences(SharedPrefName, Context.MODE_PRIVATE)
        // shouldShowPrompt only compares this key against its -1 default, so any stored value
        // counts as a dismissal.
        prefs.edit()
            .putInt(DismissedPromptKey, 571)
            .apply()

        // The event is built in a GlobalScope coroutine and handed to Analytics as a Deferred.
        Analytics.log(GlobalScope.async { Analytics.RatingNagDismissedEvent() })
    }

    fun setUserInteractedWithReviewPrompt(context: Context) {
        val prefs = context.getSharedPreferences(SharedPrefName, Context.MODE_PRIVATE)
        prefs.edit()
            .putInt(UserInteractedPromptKey, 571)
            .apply()
    }

    /**
     * Adds one to the event counter; the third call reaches SignificantEventsThreshold.
     */
    fun significantEventHappened(context: Context) {
        val prefs = context.getSharedPreferences(SharedPrefName, Context.MODE_PRIVATE)
        val numSignificantEventsThisVersion = prefs.getInt(getSignificantEventKeyForVersion(), 0)
        prefs.edit()
            .putInt(getSignificantEventKeyForVersion(), numSignificantEventsThisVersion + 1)
            .apply()
    }

    /**
     * Feeds both the maximum-count check and the weekly spacing check in shouldShowPrompt.
     */
    fun userHasBeenShownPrompt(context: Context) {
        val prefs = context.getSharedPreferences(SharedPrefName, Context.MODE_PRIVATE)
        val totalShownPrompts = prefs.getInt(TotalPromptCountKey, 0)
        prefs.edit()
            .putInt(TotalPromptCountKey, totalShownPrompts + 1)
            .putLong(LastPromptTimeMillisKey, Time.timestamp().millis())
            .apply()

        Analytics.log(GlobalScope.async { Analytics.EnjoyingRyloShownEvent() })
    }

    fun shouldShowPrompt(context: Context): Boolean {
        val prefs = context.getSharedPreferences(SharedPrefName, Context.MODE_PRIVATE)
        val numSignificantEventsThisVersion = prefs.getInt(getSignificantEventKeyForVersion(), 0)
        val userInteractedWithPrompt        = prefs.getInt(UserInteractedPromptKey, -1) != -1
        val userHasDismissedThePrompt       = prefs.getInt(DismissedPromptKey, -1) != -1
        // With no stored count, the default of -1 stays below the limit of 3.
        val reachedMaxAutoPrompts           = prefs.getInt(TotalPromptCountKey, -1) >= MaximumPromptCount
        // The last-prompt time defaults to 0 when absent. Example: if a prompt was stored two days
        // earlier, the gap is under a week, so this is true and the prompt is withheld.
        val promptedSinceSomeDelay          = Time.now().millis() - prefs.getLong(LastPromptTimeMillisKey, 0) < MinimumMillisBetweenPrompts

        // Every condition must hold: at least three events, no crashes logged today, prompt count
        // below the limit, a week since the last prompt, and no earlier interaction or
        // dismissal.
        return numSignificantEventsThisVersion >= SignificantEventsThreshold
                && FeedbackAppender.getInstance(context).getNumberOfCrashesFromToday() == 0
                && !reachedMaxAutoPrompts
                && !promptedSinceSomeDelay
                && !userInteractedWithPrompt
                && !userHasDismissedThePrompt
    }

    /**
     * The key is a constant, so every call reads and writes one shared counter.
     */
    private fun getSignificantEventKeyForVersion(): String {
        return "SignificantEventKey-571"
    }
}

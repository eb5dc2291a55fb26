/*
 * Keeps the new-user onboarding and prompt state as flags and counters in the private "NuxPrefs"
 * SharedPreferences file. Each getter falls back to false or 0 when its key is missing, so the
 * reset methods remove keys instead of writing defaults. Writes use apply(), which updates the
 * in-memory values at once and saves to disk in the background. As a result, a read right after a
 * write in the same process sees the new value.
 */
package com.obtenor.selene.nux

import android.content.Context

/**
 * The private constructor means no instance is ever made. Callers use the companion functions with
 * any Context.
 */
class NuxUtils private constructor() {
    companion object {
        fun hasCompletedNux(context: Context): Boolean {
            val preferences = context.getSharedPreferences("NuxPrefs", Context.MODE_PRIVATE)
            return preferences.getBoolean("completedNux", false)
        }

        fun resetHasCompletedNux(context: Context) {
            val preferences = context.getSharedPreferences("NuxPrefs", Context.MODE_PRIVATE)
            preferences.edit().remove("completedNux").apply()
        }

        fun setHasCompletedNux(context: Context) {
            val preferences = context.getSharedPreferences("NuxPrefs", Context.MODE_PRIVATE)
            preferences.edit().putBoolean("completedNux", true).apply()
        }

        /**
         * This is true once the editor walkthrough has been counted three or more times. An absent
         * key counts as 0.
         */
        fun hasCompletedEditorNux(context: Context): Boolean {
            val preferences = context.getSharedPreferences("NuxPrefs", Context.MODE_PRIVATE)
            return preferences.getInt("timesCompletedEditorNuxV2", 0) >= 3
        }

        fun resetHasCompletedEditorNux(context: Context) {
            val preferences = context.getSharedPreferences("NuxPrefs", Context.MODE_PRIVATE)
            preferences.edit().remove("timesCompletedEditorNuxV2").apply()
        }

        /**
         * The guard lets the count go past the threshold by one and then stop. For example, 2
         * becomes 3, which makes hasCompletedEditorNux true, then 3 becomes 4, and after that the
         * value stays at 4.
         */
        fun incrementCompletionCountEditorNux(context: Context) {
            val preferences = context.getSharedPreferences("NuxPrefs", Context.MODE_PRIVATE)

            val completionCount = preferences.getInt("timesCompletedEditorNuxV2", 0)

            if (completionCount <= 3) {
                preferences.edit().putInt("timesCompletedEditorNuxV2", completionCount + 1).apply()
            }
        }

        fun hasSeen58UnsupportedPrompt(context: Context): Boolean {
            val preferences = context.getSharedPreferences("NuxPrefs", Context.MODE_PRIVATE)
            return preferences.getBoolean("hasSeen58KUnsupportedPrompt", false)
        }

        fun setHasSeen58UnsupportedPrompt(context: Context) {
            val preferences = context.getSharedPreferences("NuxPrefs", Context.MODE_PRIVATE)
            preferences.edit().putBoolean("hasSeen58KUnsupportedPrompt", true).apply()
        }

        /**
         * The footer shows only while it has been shown fewer than three times and the user has
         * not closed it. Either condition alone hides it.
         */
        fun shouldShowLibraryFooterPrompt(context: Context): Boolean {
            return NuxUtils.getLearnMoreShowCount(context) < 3 &&
                    !NuxUtils.hasDismissedLearnMoreLibraryFooterPrompt(context)
        }

        private fun hasDismissedLearnMoreLibraryFooterPrompt(context: Context): Boolean {
            val preferences = context.getSharedPreferences("NuxPrefs", Context.MODE_PRIVATE)
            return preferences.getBoolean("hasClosedLearnMoreLibraryFooter", false)

        }

        private fun getLearnMoreShowCount(context: Context): Int {
            val preferences = context.getSharedPreferences("NuxPrefs", Context.MODE_PRIVATE)
            return preferences.getInt("LearnMoreLibraryFooterCount", 0)
        }

        fun setHasDismissedLearnMoreLibraryFooterPrompt(context: Context) {
            val preferences = context.getSharedPreferences("NuxPrefs", Context.MODE_PRIVATE)
            preferences.edit().putBoolean("hasClosedLearnMoreLibraryFooter", true).apply()
        }

        /**
         * The current count is read and then rewritten as count + 1. Unlike the editor counter,
         * this one has no cap, so it keeps rising past 3.
         */
        fun incrementLearnMoreShowCount(context: Context) {
            val learnMoreShowCount = NuxUtils.getLearnMoreShowCount(context)
            val preferences = context.getSharedPreferences("NuxPrefs", Context.MODE_PRIVATE)
            preferences.edit().putInt("LearnMoreLibraryFooterCount", learnMoreShowCount + 1).apply()
        }

        /**
         * After the key is removed, getLearnMoreShowCount returns 0 again, so the footer can show
         * three more times unless it was dismissed.
         */
        fun resetLearnMoreShowCount(context: Context) {
            val preferences = context.getSharedPreferences("NuxPrefs", Context.MODE_PRIVATE)
            preferences.edit().remove("LearnMoreLibraryFooterCount").apply()
        }

        fun resetHasDismissedLearnMoreLibraryFooterPrompt(context: Context) {
            val preferences = context.getSharedPreferences("NuxPrefs", Context.MODE_PRIVATE)
            preferences.edit().remove("hasClosedLearnMoreLibraryFooter").apply()
        }

        fun resetHasClosedEmptyLibraryPlaygroundView(context: Context) {
            val preferences = context.getSharedPreferences("NuxPrefs", Context.MODE_PRIVATE)
            preferences.edit().remove("hasClosedEmptyLibraryPlayground").apply()
        }
    }
}

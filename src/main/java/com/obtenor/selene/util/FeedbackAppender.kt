package com.obtenor.selene.util

import android.content.Context
import android.util.Log
import com.obtenor.androidcommons.util.LogAppender
import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.Time
import java.io.File
import java.io.FilenameFilter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.LinkedList

/**
 * A Log Appender that is used to collect the warning and error Logging output during this session, the different
 * calls are appended to a List and once crashes are detected, those Crashes are written into their
 * own file for further inspection
 *
 */
class FeedbackAppender private constructor(context: Context) : LogAppender {
    /**
     * Guarded by a synchronized list because log calls may arrive on any thread. Iteration is not
     * covered by that lock, so readers copy the list first.
     */
    private val currentSessionLogs: MutableList<String>
    private val crashDirectory: File

    init {
        currentSessionLogs = Collections.synchronizedList<String>(LinkedList<String>())
        // Crash files live under the app's cache dir, so the system may clear them when storage
        // runs low.
        crashDirectory = File(context.cacheDir.toString() + File.separator + "Crashes")
        crashDirectory.mkdirs()
    }

    fun deleteAllCrashesOlderThanOneDay() {
        // Matches files last modified more than 24 hours ago. This is the opposite of the ">="
        // test in getAllCrashesFromToday.
        val files = crashDirectory.listFiles(FilenameFilter { dir, name -> File(dir, name).lastModified() < Time.timestamp().minus(Time.oneDay()).millis })
        for (file in files.orEmpty()) {
            file.delete()
        }
    }

    fun getNumberOfCrashesFromToday(): Int {
        return getAllCrashesFromToday().size
    }

    fun getAllCrashesFromToday(): MutableList<File> {
        // "Today" means the last 24 hours, not the calendar day.
        val files = crashDirectory.listFiles(FilenameFilter { dir, name -> File(dir, name).lastModified() >= Time.timestamp().minus(Time.oneDay()).millis })
        return files.orEmpty().toMutableList()
    }

    override fun d(tag: String, message: String) {
        //We don't want DEBUG messages
    }

    override fun d(tag: String, message: String, throwable: Throwable) {
        //We don't want DEBUG messages
    }

    override fun d(tag: String, throwable: Throwable) {
        //We don't want DEBUG messages
    }

    override fun i(tag: String, message: String) {
        //We don't want INFO messages
    }

    override fun i(tag: String, message: String, throwable: Throwable) {
        //We don't want INFO messages
    }

    override fun i(tag: String, throwable: Throwable) {
        //We don't want INFO messages
    }

    override fun w(tag: String, message: String) {
        addToList("W", tag, message, null)
    }

    override fun w(tag: String, throwable: Throwable) {
        addToList("W", tag, "", throwable)
    }

    override fun w(tag: String, message: String, throwable: Throwable) {
        addToList("W", tag, message, throwable)
    }

    override fun e(tag: String, message: String) {
        addToList("E", tag, message, null)
    }

    override fun e(tag: String, throwable: Throwable) {
        addToList("E", tag, "", throwable)
    }

    override fun e(tag: String, message: String, throwable: Throwable) {
        addToList("E", tag, message, throwable)
    }

    override fun v(tag: String, message: String) {
        //We don't want VERBOSE messages
    }

    override fun v(tag: String, message: String, throwable: Throwable) {
        //We don't want VERBOSE messages
    }

    override fun v(tag: String, throwable: Throwable) {
        //We don't want VERBOSE messages
    }

    override fun nonFatalException(exception: Exception) {
        // Non-fatal exceptions are kept under level "D", even though ordinary debug calls are
        // dropped.
        addToList("D", "NonFatal", "NonFatal", exception)
    }

    override fun onCrash(throwable: Throwable) {
        // The nanoTime prefix plus createTempFile's own random part keeps crash file names
        // distinct.
        val file = File.createTempFile("Crash-" + System.nanoTime(), ".txt", crashDirectory)
        // File layout: the fenced session log first, then the stack trace in its own fenced block.
        file.appendText(getCurrentSessionLogsAsString())

        file.appendText("\n```\n")

        val stack = Logger.stackTraceToString(throwable)
        file.appendText(stack)

        file.appendText("\n```\n")

        Log.i("FeedbackAppender", "Wrote crashlog to $file")

    }

    private fun addToList(logLevel: String, tag: String, message: String, error: Throwable?) {
        val timestamp = SimpleDateFormat("HH.mm.ss.SSS").format(Date())
        val stack = Logger.stackTraceToString(error)
        currentSessionLogs.add("$timestamp $logLevel $tag: $message$stack")
        // Caps the buffer at LOG_SIZE (500) entries by dropping the oldest. LinkedList keeps
        // removeAt(0) cheap.
        if (currentSessionLogs.size > LOG_SIZE) {
            currentSessionLogs.removeAt(0)
        }
    }

    /**
     * This method copies the current session logs into an exportable FileFormat (e.g. txt)
     *
     * @return the File containing all logs from this session
     */
    fun getCurrentLogsAsFile(): File {
        // appendText would extend an existing file, so nanoTime gives each export its own file.
        val logFile = File(RyloDirectoryUtils.tmpFolderPath() + File.separator + "CurrentSession-" + System.nanoTime() + ".txt")
        val contentSnapshot = ArrayList<String>()
        // The loop runs over this copy, so file writes never iterate the shared list while other
        // threads add to it.
        contentSnapshot.addAll(currentSessionLogs)
        for (s in contentSnapshot) {
            logFile.appendText(s)
            logFile.appendText("\n")
        }
        return logFile
    }

    private fun getCurrentSessionLogsAsString(): String {
        val sb = StringWriter()
        sb.append('\n').append('\n')
        sb.append("\n```\n")
        val contentSnapshot = ArrayList<String>()
        contentSnapshot.addAll(currentSessionLogs)
        for (s in contentSnapshot) {
            sb.append(s).append('\n')
        }
        sb.append("\n```\n")
        return sb.toString()
    }

    companion object : SingletonHolder<FeedbackAppender, Context>(::FeedbackAppender) {
        /**
         * Maximum number of warning/error entries kept for the session.
         */
        private const val LOG_SIZE = 500
    }
}

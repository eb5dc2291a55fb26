package com.obtenor.selene.net

import android.os.Looper
import com.google.gson.JsonObject
import com.obtenor.selene.stubs.server.StandInServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Points the app at the stand-in web server before each Application start, as the run sets the
 * setting: the Application already builds services (AuthHelper's) that keep the URL it read.
 * A Robolectric lifecycle plugin, listed in src/test/resources/META-INF/services.
 */
class StandInWebSetting : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // the start command points it at its own server first
        val setting = System.getProperty("selene.server")
        if (setting == null || setting == System.getProperty(STAND_IN_URL)) StandInWeb.folder
    }
}

/** The URL of the last stand-in server a test class loader started. */
private const val STAND_IN_URL = "selene.server.stand-in"

/**
 * The stand-in web server over a copy of its sample folder (stubs/host/web), one a test class
 * loader, and the app's base-URL setting pointed at it before any service is built.
 */
object StandInWeb {
    val folder: File = Files.createTempDirectory("stand-in-web").toFile().also { File("stubs/host/web").copyRecursively(it, true) }
    private var server = StandInServer.start(0, folder)
    private val port = server.port()

    init {
        System.setProperty("selene.server", server.baseUrl())
        System.setProperty(STAND_IN_URL, server.baseUrl())
    }

    fun received(endpoint: String): List<JsonObject> = server.received(endpoint)

    /** Runs block while nothing listens on the server's port, then serves again. */
    fun <T> offline(block: () -> T): T {
        server.stop()
        try {
            return block()
        } finally {
            server = StandInServer.start(port, folder)
        }
    }

    fun file(path: String, bytes: ByteArray): File =
        File(folder, path).apply { parentFile.mkdirs(); writeBytes(bytes) }

    fun zip(path: String, entry: String, bytes: ByteArray): File {
        val target = File(folder, path).apply { parentFile.mkdirs() }
        ZipOutputStream(target.outputStream()).use {
            it.putNextEntry(ZipEntry(entry))
            it.write(bytes)
        }
        return target
    }

    /** Lets the main looper run for a while, for answers that leave no trace to wait for. */
    fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Lets the main looper run until condition holds: answers arrive on other threads. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }
}

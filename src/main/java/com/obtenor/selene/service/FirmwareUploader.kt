package com.obtenor.selene.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obtenor.androidcommons.api.RyloAPI
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.IOUtils
import com.obtenor.selene.device.fwupdate.FirmwareOTAManager
import com.obtenor.selene.util.FirmwareVersion
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Streams a firmware image to the device in blocks of up to 64 KiB. Each block is sent only after
 * the previous put request gets its response, so at most one request is in flight at a time.
 */
class FirmwareUploader(private val coroutineScope: CoroutineScope, val context: Context) : RyloDevice.Listener,
		RyloDevice.MessageHandler {
	companion object {
		private const val FW_UPDATE_FILE_NAME = "FWUpdate.bin"
	}
	
	/**
	 * A single buffer is reused for every block. It is refilled only when the next response
	 * arrives.
	 */
	private val buffer = ByteArray(65536)
	var finishedUpload = false
		private set
	
	private lateinit var onProgress: (Int) -> Unit
	
	private lateinit var onSuccess: () -> Unit
	
	private lateinit var onFailure: () -> Unit
	
	private var inputStream: InputStream? = null
	
	private var totalSize = 0
	private var totalBytesSent: Long = 0
	private var started = false
	private lateinit var handler: Handler
	
	override fun onDeviceConnected(device: RyloDevice) { }
	
	override fun onDeviceDisconnectedBackground(device: RyloDevice) {
		onFirmwareUpdateError()
		RyloDevice.removeListener(this)
	}
	
	/**
	 * Each successful response drives the next read. A response with an error ends the upload
	 * through the failure path.
	 */
	override fun onMessageResponse(response: RyloMessage.Message?, error: RyloError?) {
		if (error != null) {
			onFirmwareUpdateError()
			RyloDevice.removeListener(this)
		} else {
			DispatchQueue.onMain {
				// The percentage counts bytes already handed to the send call. For example, 131072
				// sent of a 200000-byte image gives 65.536, which reports 65.
				val percentage = totalBytesSent.toDouble() / totalSize * 100
				handler.post { onProgress(percentage.toInt()) }
				uploadNextBlock()
			}
		}
	}
	
	/**
	 * A call made while started is true does nothing. Callbacks always run on the handler for the
	 * given looper, which is the main looper by default.
	 */
	fun startUpload(onRyloFirmwareVersion: FirmwareVersion, onProgress: (Int) -> Unit, onSuccess: () -> Unit, onFailure: () -> Unit, looper: Looper = Looper.getMainLooper()) {
		if (!started) {
			this.onProgress = onProgress
			this.onSuccess = onSuccess
			this.onFailure = onFailure
			
			this.handler = Handler(looper)
			
			RyloDevice.addListener(this)
			
			val stream = FirmwareOTAManager.getAvailableFirmwareInputStream(context, onRyloFirmwareVersion)
			
			if (stream != null) {
				unzip(stream, { unzippedPath ->
					this.inputStream = FileInputStream(unzippedPath)
					// For a freshly opened file stream, available() is taken as the image size in
					// bytes.
					totalSize = inputStream!!.available()
					totalBytesSent = 0
					uploadNextBlock()
					// This line is reached only after the first block has been sent, from the
					// main-thread callback that unzip posts.
					started = true
				}) {
					RyloDevice.removeListener(this)
					handler.post {
						onFailure()
					}
				}
			} else {
				RyloDevice.removeListener(this)
				handler.post {
					onFailure()
				}
				return
			}
		}
	}
	
	fun isRunning(): Boolean = started
	
	/**
	 * Guarding on started means failure is reported at most once per run. A disconnect after
	 * success or after an earlier error posts nothing.
	 */
	private fun onFirmwareUpdateError() {
		if (started) {
			handler.post { onFailure() }
			started = false
			IOUtils.close(inputStream)
			inputStream = null
			totalSize = 0
		}
	}
	
	/**
	 * When the stream is null, nothing happens. A read that returns -1 at the end of the file
	 * takes the success branch.
	 */
	fun uploadNextBlock() {
		inputStream?.let { stream ->
			val i = stream.read(buffer)
			if (i > 0) {
				// The offset is the byte count before this block is added. So the second 64 KiB
				// block is written at offset 65536.
				RyloAPI.sendPutDataRequest("e:\\" + FW_UPDATE_FILE_NAME, totalBytesSent, buffer, i, this)
				totalBytesSent += (i).toLong()
			} else {
				started = false
				finishedUpload = true
				RyloDevice.removeListener(this)
				handler.post { onSuccess() }
				IOUtils.close(stream)
				inputStream = null
				totalSize = 0
			}
		}
	}
	
	/**
	 * Runs on the IO dispatcher and extracts only the first entry named exactly
	 * FW_UPDATE_FILE_NAME into the cache directory. Both callbacks are posted to the main thread.
	 */
	private fun unzip(source: InputStream, onComplete: (String) -> Unit, onFailure: () -> Unit) {
		coroutineScope.launch(Dispatchers.IO) {
			val path = context.cacheDir.toString() + "/unzip"
			val unzipDir = File(path)
			if (!unzipDir.exists()) unzipDir.mkdirs()
			
			val stream = ZipInputStream(BufferedInputStream(source))
			var foundFile = false
			try {
			var entry: ZipEntry? = stream.nextEntry
			val data = ByteArray(1024)
			
			while (entry != null) {
				val entryName = entry.name
				if (entryName == FW_UPDATE_FILE_NAME) {
					val fileName = "$path/$entryName"
					val entryStream = FileOutputStream(fileName)
					try {
					var lastRead = stream.read(data)
					while (lastRead != -1) {
						entryStream.write(data, 0, lastRead)
						lastRead = stream.read(data)
					}
					} finally {
					entryStream.close()
					}
					stream.closeEntry()
					
					DispatchQueue.onMain { onComplete(fileName) }
					
					foundFile = true
					break
				}
				
				entry = stream.nextEntry
			}
			} catch (e: IOException) {
				// foundFile stays false, so failure is reported below.
			}
			
			// Both streams are closed whether or not a match was found.
			IOUtils.close(stream)
			IOUtils.close(source)
			
			// This covers both an archive with no matching entry and an IOException while reading.
			if (!foundFile) {
				DispatchQueue.onMain { onFailure() }
			}
		}
	}
}

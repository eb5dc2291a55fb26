/*
 * Writes a RyloMessage.Message, prefixed with its length, into a byte array so that the receiver
 * can tell where each message ends.
 */
package com.obtenor.androidcommons.api

import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.IOUtils
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Generic static protobuf util methods.
 */
class ProtobufUtils {
  companion object {
    fun getDelimitedByteArray(message: RyloMessage.Message): ByteArray? {
      var out: ByteArrayOutputStream? = null
      try {
        out = ByteArrayOutputStream()
        message.writeDelimitedTo(out)
        return out.toByteArray()
      } catch (e: IOException) {
        // Returns null when the write throws; the finally block still closes the stream.
        return null
        // Should never happen
      } finally {
        IOUtils.close(out)
      }
    }
  }
}

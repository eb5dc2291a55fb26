/*
 * Turns a firmware error report into a flat JSON object for Gson. Support metadata is built as a
 * separate JSON object and then stored as a string under "metadata", not nested.
 */
package com.obtenor.selene.model.support

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class FirmwareErrorReportRequestSerializer : JsonSerializer<FirmwareErrorReportRequest> {
    override fun serialize(
            firmwareErrorReportRequest: FirmwareErrorReportRequest?,
            type: Type?,
            context: JsonSerializationContext?
    ): JsonElement {
        val json = JsonObject()
        // A null report yields an empty object, {}, because every property is added inside this
        // block.
        firmwareErrorReportRequest?.let {

            val metadata = JsonObject()
            metadata.addProperty("email", it.metadata.email)
            metadata.addProperty("appversion", it.metadata.appVersion)
            // Null optional fields are omitted, not written as JSON null.
            it.metadata.lastKnownFirmwareVersion?.let {
                metadata.addProperty("fwversion", it)
            }
            it.metadata.deviceName?.let {
                metadata.addProperty("device_name", it)
            }

            val serializedMetadata = metadata.toString()
            // The version value is whatever FirmwareVersion.toString() returns.
            json.addProperty("version", firmwareErrorReportRequest.firmwareVersion.toString())
            json.addProperty("log", firmwareErrorReportRequest.consoleLog)
            json.addProperty("stack", firmwareErrorReportRequest.panicStackTrace)
            json.addProperty("metadata", serializedMetadata)
        }
        return json
    }
}

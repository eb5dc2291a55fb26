/*
 * Turns a support request into a flat JSON object for Gson, writing the issue text, fixed type,
 * respond_via and app values, and the metadata as a JSON string, not a nested object.
 */
package com.obtenor.selene.model.support

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class SupportRequestSerializer : JsonSerializer<SupportRequest> {
    override fun serialize(supportRequest: SupportRequest?,
                           type: Type?,
                           context: JsonSerializationContext?): JsonElement {
        val json = JsonObject()

        // A null request yields an empty object, {}.
        supportRequest?.let {

            val metadata = JsonObject()
            metadata.addProperty("email", it.metadata.email)
            metadata.addProperty("appversion", it.metadata.appVersion)
            // A null firmware version or device name is left out of the metadata.
            it.metadata.lastKnownFirmwareVersion?.let {
                metadata.addProperty("fwversion", it)
            }
            it.metadata.deviceName?.let {
                metadata.addProperty("device_name", it)
            }

            val serialisedMetadata = metadata.toString()
            json.addProperty("text", supportRequest.issueDescription)
            // These three values are constants, the same for every request.
            json.addProperty("type", 1)
            json.addProperty("respond_via", 1)
            json.addProperty("app", "com.obtenor.selene")
            json.addProperty("metadata", serialisedMetadata)
        }
        return json
    }
}

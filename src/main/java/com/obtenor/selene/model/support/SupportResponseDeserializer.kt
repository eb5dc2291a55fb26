package com.obtenor.selene.model.support

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

/**
 * Null, malformed or error bodies all produce the same result, without throwing.
 */
class SupportResponseDeserializer : JsonDeserializer<SupportResponse> {
    override fun deserialize(json: JsonElement?,
                             type: Type?,
                             context: JsonDeserializationContext?): SupportResponse {
        // Ignores the response body and returns a response with an empty error.
        return SupportResponse("")
    }
}

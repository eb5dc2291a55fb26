/*
 * A user's issue text plus the support metadata sent with it.
 */
package com.obtenor.selene.model.support

data class SupportRequest (
        val issueDescription: String,
        val metadata: SupportMetadata)

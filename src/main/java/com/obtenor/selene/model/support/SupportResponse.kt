/*
 * Result of a support call, holding only an error string.
 */
package com.obtenor.selene.model.support

data class SupportResponse(val error: String)

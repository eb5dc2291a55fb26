/*
 * Request body linking a serial string to an account email.
 */
package com.obtenor.selene.model.auth

data class UpdateSerialRequest(val email: String, val serial: String)

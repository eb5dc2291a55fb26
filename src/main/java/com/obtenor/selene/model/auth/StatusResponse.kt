/*
 * Status reply whose success() is true only for "ok" or "true".
 */
package com.obtenor.selene.model.auth

data class StatusResponse(val status: String) {
  fun success() = status == "ok" || status == "true"
}

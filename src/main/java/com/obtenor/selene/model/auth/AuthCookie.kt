/*
 * Holds a uuid and token pair and joins them into one Cookie header string.
 */
package com.obtenor.selene.model.auth

data class AuthCookie(val ryloUuid: String, val ryloToken: String) {
  companion object {
    fun getCookiesHeader(authCookie: AuthCookie) : String {
      return "rylo_uuid=${authCookie.ryloUuid}; rylo_token=${authCookie.ryloToken}"
    }
  }
}

/*
 * User update body; password defaults to empty when callers omit it.
 */
package com.obtenor.selene.model.auth

data class UpdateUserRequest(val ownsRylo: Boolean, val email: String, val password: String = "")

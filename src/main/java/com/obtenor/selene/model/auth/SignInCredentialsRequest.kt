/*
 * Sign-in request body pairing email and password with the device identifier.
 */
package com.obtenor.selene.model.auth

data class SignInCredentialsRequest(val email: String, val password: String, val deviceUuid: String)

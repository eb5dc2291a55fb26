/*
 * Request body carrying only the email to add to the mailing list.
 */
package com.obtenor.selene.model.auth

data class MailingListCredentialsRequest(val email: String)

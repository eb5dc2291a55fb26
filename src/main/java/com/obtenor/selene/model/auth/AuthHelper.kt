/*
 * Keeps two locally generated random identifiers in private shared preferences and submits an
 * email to a mailing-list service. Each identifier getter reads its key, and when the stored value
 * is empty it creates a random UUID and saves it, so later reads return the same value. The
 * mailing-list call runs on the IO dispatcher and reports only whether a parsed body said success.
 */
package com.obtenor.selene.model.auth

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.api.APIUtils
import com.obtenor.selene.net.RyloApiGenerator
import com.obtenor.selene.net.auth.MailingListApi
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import java.util.UUID

class AuthHelper(val context: Context) {
  companion object {
    @JvmField val logger = Logger(AuthHelper::class.java)
    @JvmField val mailingListApi: MailingListApi = RyloApiGenerator.createService(MailingListApi.apiInfo)
  }
  private val authPrefs: SharedPreferences = context.getSharedPreferences("AuthPrefs", Context.MODE_PRIVATE)

  val bluetoothUUID: String get() {
    val BLUETOOTH_UUID_KEY = "bluetooth_uuid_key"
    var bluetoothUuid = authPrefs.getString(BLUETOOTH_UUID_KEY, "")!!
    if (TextUtils.isEmpty(bluetoothUuid)) {
      bluetoothUuid = UUID.randomUUID().toString()
      authPrefs.edit().putString(BLUETOOTH_UUID_KEY, bluetoothUuid).apply()
    }
    return bluetoothUuid
  }

  /**
   * Resolves to false when no body comes back or its status fails success().
   */
  fun signInForMailingList(email: String): Deferred<Boolean> = GlobalScope.async(Dispatchers.IO) {
    val mailingListResponse = mailingListApi.addToMailingList(MailingListCredentialsRequest(email))
    val body = APIUtils.awaitResponse(mailingListResponse)?.body()
    logger.i("Mailing list body $body")
    return@async body != null && body.success()
  }

  val deviceUuid: String get() {
    var deviceUuid = authPrefs.getString("deviceUuid", "")
    if (TextUtils.isEmpty(deviceUuid)) {
      deviceUuid = UUID.randomUUID().toString()
      authPrefs.edit().putString("deviceUuid", deviceUuid).apply()
    }
    return deviceUuid!!
  }
}

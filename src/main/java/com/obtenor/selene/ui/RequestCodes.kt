package com.obtenor.selene.ui

/** Request codes used for activity results, permission requests and pending intents. */
object RequestCodes {
    /**
     * Values are distinct so each result, permission callback or pending intent can be told apart.
     */
    const val FEEDBACK_PICK_IMAGE = 2048
    const val RYLO_REQUIRED_PERMISSIONS_REQUEST = 2304
    const val RYLO_OPTIONAL_PERMISSIONS_REQUEST = 2305
    const val FW_ALARM_PENDING_INTENT = 4096
    const val AUTO_BACKUP_PENDING_INTENT = 4097
}

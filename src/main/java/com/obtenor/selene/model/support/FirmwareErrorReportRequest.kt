/*
 * Bundles firmware version, console log, panic stack trace and support metadata into one error
 * report.
 */
package com.obtenor.selene.model.support

import com.obtenor.selene.util.FirmwareVersion

data class FirmwareErrorReportRequest(
        val firmwareVersion: FirmwareVersion,
        val consoleLog: String,
        val panicStackTrace: String,
        val metadata: SupportMetadata
)

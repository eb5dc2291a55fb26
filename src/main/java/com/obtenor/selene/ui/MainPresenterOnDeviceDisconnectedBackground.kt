/*
 * Returns a new disconnected analytics event built with no arguments.
 */
package com.obtenor.selene.ui

import com.obtenor.selene.util.Analytics

fun onDeviceDisconnectedBackground() = Analytics.RyloDisconnectedEvent()

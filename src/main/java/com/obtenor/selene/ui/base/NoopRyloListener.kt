/*
 * RyloDevice.Listener implementation whose connect and background-disconnect callbacks both do
 * nothing.
 */
package com.obtenor.selene.ui.base

import com.obtenor.androidcommons.api.RyloDevice

internal class NoopRyloListener : RyloDevice.Listener
{
    override fun onDeviceConnected(device: RyloDevice)
    {
    }

    override fun onDeviceDisconnectedBackground(device: RyloDevice)
    {
    }
}

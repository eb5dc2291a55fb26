package com.obtenor.selene.util

import android.support.v4.content.FileProvider

/**
 * Needed to create a FileProvider with an explicit class for sharing any files within the app
 */
class GenericFileProvider : FileProvider()

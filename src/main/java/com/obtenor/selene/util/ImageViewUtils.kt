/*
 * Sets the switcher's image only when its tag holds a different resource id.
 */
package com.obtenor.selene.util

import android.widget.ImageSwitcher

fun ImageSwitcher.setImageResourceWithTag(resource: Int) {
    if (tag != resource) {
        setImageResource(resource)
        tag = resource
    }
}

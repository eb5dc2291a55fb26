/*
 * Debug activity that searches the local asset store on a worker thread for the first video. If it
 * finds one, it opens the video editor with that asset's UUID under the "MEDIA_UUID" extra. If
 * none exists, it only logs a warning.
 */
package com.obtenor.selene.ui.debug

import android.content.Intent
import android.os.Bundle
import com.obtenor.selene.R
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.AssetStore
import com.obtenor.selene.ui.base.BaseActivity
import com.obtenor.selene.ui.editor.video.VideoEditorActivity
import kotlin.concurrent.thread

class DeeplinkToFirstVideoActivity : BaseActivity(R.layout.empty)
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Look up the assets on a worker thread instead of the UI thread.
        thread {
            // firstOrNull stops at the first match, so this holds a single asset or null.
            val allLocalVideoAssets = AssetStore.allLocalAssets(this).firstOrNull {
                it.mediaType == Asset.MediaType.VIDEO
            }

            if (allLocalVideoAssets == null)
            {
                logger.w("Unable to find any videos in the library")
            }
            else
            {
                with(Intent(this, VideoEditorActivity::class.java))
                {
                    putExtra("MEDIA_UUID", allLocalVideoAssets.uuidString)
                    startActivity(this)
                }
            }

            // Runs in both branches, so this activity never stays open after the lookup.
            finish()
        }
    }
}

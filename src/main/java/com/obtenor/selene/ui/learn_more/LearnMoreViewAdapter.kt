/*
 * Feeds a RecyclerView with learn-more items, each shown as a title and a thumbnail loaded off the
 * main thread. handleNewDemoItemList replaces the backing list and starts downloads for thumbnails
 * missing from the cache. Each finished download refreshes the whole list, so onBindViewHolder can
 * then find the bitmap in the cache. Tapping a row opens a dialog for that item.
 */
package com.obtenor.selene.ui.learn_more

import android.arch.lifecycle.LifecycleOwner
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.R
import com.obtenor.selene.model.learn_more.LearnMoreItem
import com.obtenor.selene.util.BitmapUtils

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LearnMoreViewAdapter(internal val coroutineScope: CoroutineScope,
                           private val context: Context,
                           private val lifecycle: LifecycleOwner)
    : RecyclerView.Adapter<LearnMoreViewAdapter.LearnMoreViewHolder>() {

    init {
        // Stable ids come from getItemId, which hashes each item's uuid, so two uuids with equal
        // hash codes would share an id.
        this.setHasStableIds(true)
    }

    internal val logger = Logger(LearnMoreViewAdapter::class.java)

    private val learnMoreItemList = ArrayList<LearnMoreItem>()

    data class LearnMoreViewHolder(val parent : View,
                                   val title : TextView,
                                   val thumbnail : ImageView) : RecyclerView.ViewHolder(parent)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LearnMoreViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.learn_more_item, parent, false)

        val thumbnail = view.findViewById<ImageView>(R.id.thumbnail)
        val title = view.findViewById<TextView>(R.id.title)

        val holder = LearnMoreViewHolder(view, title, thumbnail)

        return holder
    }

    override fun onBindViewHolder(holder : LearnMoreViewHolder, position : Int) {

        val learnMoreItem = learnMoreItemList[position]

        holder.title.text = learnMoreItem.list_title
        // The tag records which URL this recycled holder currently expects, so a late IO result
        // for an item it no longer shows is dropped.
        holder.thumbnail.tag = learnMoreItem.list_thumbnail
        coroutineScope.launch(Dispatchers.IO) {
            val bitmap = BitmapUtils.getCachedPublicBitmapFromURL(learnMoreItem.list_thumbnail)

            launch(Dispatchers.Main) {
                // Returns only from this inner coroutine, leaving whatever the current binding
                // set.
                if (holder.thumbnail.tag != learnMoreItem.list_thumbnail) return@launch
                if (bitmap != null) {
                    holder.thumbnail.setImageBitmap(bitmap)
                } else {
                    // A null result, such as a cache miss, shows the default image until a later
                    // refresh.
                    holder.thumbnail.setImageResource(R.drawable.default_image)
                }
            }
        }

        holder.parent.setOnClickListener {
            LearnMoreItemDialog(context, lifecycle, learnMoreItem).show()
        }
    }

    override fun getItemCount() : Int = this.learnMoreItemList.size

    fun handleNewDemoItemList(newLearnMoreList: List<LearnMoreItem>) {

        // The items are copied into the adapter's own list, so later changes to the caller's list
        // do not reach it.
        learnMoreItemList.clear()

        for(learnMoreItem in newLearnMoreList) {

            learnMoreItemList.add(learnMoreItem)


            // Only a cache lookup; a miss starts a download for that item.
            val thumbnailBitmap = BitmapUtils.getCachedPublicBitmapFromURL(learnMoreItem.list_thumbnail)

            if (thumbnailBitmap == null) {
                coroutineScope.launch(Dispatchers.Main) {
                    // TODO: Update this to not start multiple notifyDataSetChanged, instead cull the downloads
                    try {
                        BitmapUtils.loadPublicBitmapFromURL(coroutineScope, learnMoreItem.list_thumbnail).await()
                    } catch (e: IOException) {
                        logger.e("Error loading bitmap", e)
                        return@launch
                    }
                    // Runs once per successful download; on IOException it is skipped and that row
                    // keeps the default image.
                    notifyDataSetChanged()
                }
            }

        }

        // Refreshes at once so titles appear before any thumbnail finishes downloading.
        this.notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        return learnMoreItemList[position].uuid.hashCode().toLong()
    }
}

/*
 * Rows of the recommendation feed: cover, title, a meta line, platform, and the open-externally
 * and save-audio actions. submit swaps in a new list.
 */
package com.peltatra.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.peltatra.R
import com.peltatra.data.FeedItem
import com.peltatra.util.ImageLoader

/**
 * The adapter holds the list it is given. It calls back with the row's item on a tap of the row,
 * the open control or the save control.
 */
class FeedAdapter(
    private var items: List<FeedItem>,
    private val onClick: (FeedItem) -> Unit,
    private val onOpenExternal: (FeedItem) -> Unit,
    private val onSaveAudio: (FeedItem) -> Unit,
) : RecyclerView.Adapter<FeedAdapter.Holder>() {

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val cover: ImageView = v.findViewById(R.id.ivCover)
        val title: TextView = v.findViewById(R.id.tvTitle)
        val meta: TextView = v.findViewById(R.id.tvMeta)
        val platform: TextView = v.findViewById(R.id.tvPlatform)
        val open: TextView = v.findViewById(R.id.btnOpen)
        /**
         * The save action is bound to the view with id btnCache.
         */
        val save: TextView = v.findViewById(R.id.btnCache)
    }

    fun submit(list: List<FeedItem>) {
        items = list
        // notifyDataSetChanged rebinds every visible row.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_feed, parent, false))

    override fun onBindViewHolder(h: Holder, position: Int) {
        val item = items[position]
        h.title.text = item.title
        // Blank or zero parts are dropped before joining. For example, an empty author with 95 s
        // gives "1:35", and when both are missing the line is empty.
        h.meta.text = listOfNotNull(
            item.author.ifBlank { null },
            if (item.durationSec > 0) formatDuration(item.durationSec * 1000) else null,
        ).joinToString(" · ")
        h.platform.text = item.platform
        // A blank referer is passed on as null.
        ImageLoader.load(h.cover, item.coverUrl, item.referer.ifBlank { null })
        // Listeners are set again on each bind because holders are reused for other items.
        h.itemView.setOnClickListener { onClick(item) }
        h.open.setOnClickListener { onOpenExternal(item) }
        h.save.setOnClickListener { onSaveAudio(item) }
    }
}

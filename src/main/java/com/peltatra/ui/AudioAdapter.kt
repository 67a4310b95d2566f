/*
 * Rows of the local library: cover letter, title and a meta line (source, duration, size). A tap
 * and a long press hand the item to the screen. submit swaps in a new list.
 */
package com.peltatra.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.peltatra.R
import com.peltatra.data.AudioItem
import com.peltatra.net.Resolvers
import com.peltatra.util.Cover
import java.util.Locale

class AudioAdapter(
    private var items: List<AudioItem>,
    private val onClick: (AudioItem) -> Unit,
    private val onLongClick: (AudioItem) -> Unit,
) : RecyclerView.Adapter<AudioAdapter.Holder>() {

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val cover: TextView = v.findViewById(R.id.tvCover)
        val title: TextView = v.findViewById(R.id.tvTitle)
        val meta: TextView = v.findViewById(R.id.tvMeta)
    }

    fun submit(list: List<AudioItem>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_audio, parent, false))

    override fun onBindViewHolder(h: Holder, position: Int) {
        val item = items[position]
        Cover.apply(h.cover, item.title, 10f)
        h.title.text = item.title
        val size = String.format(Locale.CHINA, "%.1f MB", item.sizeBytes / 1024.0 / 1024.0)
        h.meta.text = "${Resolvers.labelFor(item.source)} · ${formatDuration(item.durationMs)} · $size"
        h.itemView.setOnClickListener { onClick(item) }
        h.itemView.setOnLongClickListener { onLongClick(item); true }
    }
}

/*
 * Rows of the history page: title, a meta line (source, time, duration) and the status word for
 * HistoryItem's status code. A tap hands the entry to the screen. submit swaps in a new list.
 */
package com.peltatra.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.peltatra.R
import com.peltatra.data.HistoryItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The adapter keeps the list reference it is given and reports taps with the row's entry.
 */
class HistoryAdapter(
    private var items: List<HistoryItem>,
    private val onClick: (HistoryItem) -> Unit,
) : RecyclerView.Adapter<HistoryAdapter.Holder>() {

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.tvHTitle)
        val meta: TextView = v.findViewById(R.id.tvHMeta)
        val status: TextView = v.findViewById(R.id.tvHStatus)
    }

    /**
     * One formatter is shared by all rows. It shows month-day and hour:minute, without a year, in
     * the device's default time zone.
     */
    private val timeFormat = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)

    fun submit(list: List<HistoryItem>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false))

    override fun onBindViewHolder(h: Holder, position: Int) {
        val item = items[position]
        h.title.text = item.title
        // The meta line joins source, time and duration with " · ". A duration of 0 or less is
        // left out.
        h.meta.text = listOfNotNull(
            item.source,
            timeFormat.format(Date(item.timeMs)),
            if (item.durationMs > 0) formatDuration(item.durationMs) else null,
        ).joinToString(" · ")
        // Any status code other than downloaded or failed shows "已解析".
        h.status.text = when (item.status) {
            HistoryItem.STATUS_DOWNLOADED -> "已保存"
            HistoryItem.STATUS_FAILED -> "失败"
            else -> "已解析"
        }
        // Failed entries are drawn in the tertiary text color, and all others in the accent color.
        val color = if (item.status == HistoryItem.STATUS_FAILED) R.color.text_tertiary else R.color.accent
        h.status.setTextColor(ContextCompat.getColor(h.itemView.context, color))
        // The listener is rebound on every bind because holders are reused for other entries.
        h.itemView.setOnClickListener { onClick(item) }
    }
}

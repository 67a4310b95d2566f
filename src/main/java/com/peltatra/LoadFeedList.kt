/*
 * Loads a category's feed via FeedService; any exception becomes an empty list instead of
 * propagating.
 */
package com.peltatra

import com.peltatra.data.FeedItem
import com.peltatra.net.FeedService

fun MainActivity.loadFeedList(category: String, forceRefresh: Boolean): List<FeedItem> {
    // 加载失败时返回空列表
    return try {
        FeedService.load(this, category, forceRefresh)
    } catch (e: Exception) {
        emptyList()
    }
}

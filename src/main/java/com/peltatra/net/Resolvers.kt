/*
 * Routes a link to the first resolver whose canHandle accepts it and maps source tags to UI
 * labels.
 */
package com.peltatra.net

// 解析器路由：按链接选解析器。顺序决定优先级，网页通用解析放最后兜底。
object Resolvers {
    private val all: List<Resolver> = listOf(
        PrimaryResolver(),
        SecondaryResolver(),
        AudioBookResolver(),
        WebPageResolver()   // 兜底，必须最后
    )

    /**
     * Returns null when no resolver accepts; earlier entries win.
     */
    fun pick(url: String): Resolver? = all.firstOrNull { it.canHandle(url) }

    // 来源标签转中文，给UI显示用
    fun labelFor(sourceId: String): String = when (sourceId) {
        "primary" -> "长视频"
        "secondary" -> "短视频"
        "audiobook" -> "有声书"
        "web" -> "网页音频"
        else -> "未知来源"
    }
}

package com.peltatra.net

// 解析结果的统一数据类，所有解析器都返回这个。
data class ResolveResult(
    val title: String,            // 标题
    val durationMs: Long,         // 时长，毫秒
    val coverUrl: String,         // 封面图地址（可空串）
    val source: String,           // 来源标签：primary/secondary/audiobook/web
    val sourceUrl: String,        // 原始链接
    val mediaUrl: String,         // 直拿的音频/视频直链
    val audioOnly: Boolean,       // 是否纯音频轨
    val referer: String? = null,  // 播放时需要带上的Referer
    val hls: Boolean = false      // 是否m3u8
)

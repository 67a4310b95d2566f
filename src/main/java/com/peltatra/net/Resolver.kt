package com.peltatra.net

// 解析器统一接口。每个平台(B站/有声书/短视频/网页)一个实现。
interface Resolver {
    // 判断这条链接归不归本解析器管
    fun canHandle(url: String): Boolean
    // 把原始链接解析成统一结果（含直链）。失败抛 IOException。
    suspend fun resolve(url: String): ResolveResult
}

package com.peltatra

import com.peltatra.net.ResolveResult
import com.peltatra.net.Resolver

// 用给定的 Resolver 解析原始 URL
private suspend fun resolveForParse(
    resolver: Resolver,
    url: String,
): ResolveResult = resolver.resolve(url)

/*
 * Fetches a resolved media link into a cache temp file, then turns it into a library entry. HLS
 * links and plain links take separate download paths. The audio is then extracted into the library
 * folder under a random name. A file marked audio-only falls back to a raw copy. Progress reports
 * 0–90 during download, then 92, 98 and 100. The temp file is deleted whether the download
 * succeeds or throws.
 */
package com.peltatra.media

import android.content.Context
import com.peltatra.data.AudioItem
import com.peltatra.data.Library
import com.peltatra.net.HlsDownloader
import com.peltatra.net.Net
import com.peltatra.net.ResolveResult
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Downloader {
    /** 把解析到的链接真正下载到本地，加入音乐库，返回新建好的这条音乐 */
    suspend fun download(
        ctx: Context,
        result: ResolveResult,
        onProgress: (Int) -> Unit,
    ): AudioItem = withContext(Dispatchers.IO) {
        // The temp file sits in the cache directory, not in the library folder.
        val tmp = File(ctx.cacheDir, "dl_${System.currentTimeMillis()}.tmp")
        try {
            if (result.hls) {
                // Download progress is scaled into 0–90, reserving the rest for extraction; for
                // example, 50 becomes 45 and 100 becomes 90.
                HlsDownloader.download(result.mediaUrl, result.referer, tmp, onProgress = { p ->
                    onProgress(p * 90 / 100)
                })
            } else {
                Net.download(result.mediaUrl, tmp, result.referer, onProgress = { p ->
                    onProgress(p * 90 / 100)
                })
            }
            // 从下载好的临时文件里抽出音轨，放到音乐文件夹里；临时文件最后总会删掉。
            val dir = Library.audioDir(ctx)
            // Only this bare name is stored in the item, so the file is found relative to the
            // library's audio directory.
            val fname = UUID.randomUUID().toString() + ".m4a"
            val out = File(dir, fname)
            onProgress(92)
            var ok = AudioExtractor.extract(tmp, out)
            // 抽不出音轨时，如果本来就是纯音频文件，就原样拷过去用。
            if (!ok && result.audioOnly) {
                // The overwrite replaces anything already at the output path.
                tmp.copyTo(out, overwrite = true)
                ok = out.length() > 0
            }
            onProgress(98)
            // This check catches both a failed extraction and a fallback copy that came out empty.
            // Either case deletes the output and throws, so the caller never receives an item
            // without a file.
            if (!ok || !out.exists() || out.length() == 0L) {
                try { out.delete() } catch (ignored: Exception) {}
                throw IOException("无法从这个文件里提取音轨")
            }
            // The item id is a separate UUID from the file name, and a blank title becomes
            // "Untitled".
            val item = AudioItem(
                id = UUID.randomUUID().toString(),
                title = result.title.ifBlank { "Untitled" },
                source = result.source,
                sourceUrl = result.sourceUrl,
                durationMs = result.durationMs,
                coverUrl = result.coverUrl,
                fileName = fname,
                sizeBytes = out.length(),
                createdAt = System.currentTimeMillis(),
            )
            // The entry is added to the library only after the output file has been verified.
            Library.add(ctx, item)
            onProgress(100)
            item
        } finally {
            // This runs after success and after any exception, including a failed download.
            try { if (tmp.exists()) tmp.delete() } catch (ignored: Exception) {}
        }
    }
}

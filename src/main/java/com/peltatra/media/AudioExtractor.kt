/*
 * Copies the first audio track of a media file into a new MPEG-4 file, sample by sample, without
 * decoding. The extractor finds the track and reads each sample into one reused buffer. The muxer
 * writes the sample with the extractor's timestamp and flags. The muxer's track must be added
 * before start() and stopped before the output is judged. Any exception deletes the partial
 * output, and both objects are released in finally on every path.
 */
package com.peltatra.media

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/**
 * 用 Android 自带的 MediaExtractor + MediaMuxer，不解码、不转码，
 * 只把第一条音频轨重新封装成单独的 .m4a 文件。
 */
object AudioExtractor {
    fun extract(src: File, dst: File): Boolean {
        var ex: MediaExtractor? = null
        var mux: MediaMuxer? = null
        return try {
            // Removes any earlier output so the final size check reflects only this run.
            if (dst.exists()) dst.delete()
            ex = MediaExtractor().apply { setDataSource(src.absolutePath) }
            var audioTrack = -1
            var format: MediaFormat? = null
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                // Tracks without a MIME type are skipped.
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) {
                    audioTrack = i
                    format = f
                    break
                }
            }
            // No audio track gives false with no output file; finally still releases the
            // extractor.
            if (audioTrack < 0 || format == null) return false
            ex.selectTrack(audioTrack)
            mux = MediaMuxer(dst.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val outTrack = mux.addTrack(format)
            mux.start()
            val buf = ByteBuffer.allocate(256 * 1024)
            val info = MediaCodec.BufferInfo()
            while (true) {
                // Each sample is read to offset 0 and overwrites the previous one.
                val n = ex.readSampleData(buf, 0)
                // A negative count means the extractor has no samples left.
                if (n < 0) break
                info.apply {
                    offset = 0
                    size = n
                    presentationTimeUs = ex.sampleTime
                    flags = ex.sampleFlags
                }
                mux.writeSampleData(outTrack, buf, info)
                ex.advance()
            }
            mux.stop()
            // Success also requires the output to be non-empty.
            dst.length() > 0
        } catch (e: Exception) {
            try { if (dst.exists()) dst.delete() } catch (ignored: Exception) {}
            false
        } finally {
            try { mux?.release() } catch (ignored: Exception) {}
            try { ex?.release() } catch (ignored: Exception) {}
        }
    }
}

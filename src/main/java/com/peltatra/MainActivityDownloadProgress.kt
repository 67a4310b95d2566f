/*
 * A progress callback that shows each download percentage as MainActivity's status text.
 */
package com.peltatra

private class MainActivityDownloadProgress(
    private val activity: MainActivity,
) : (Int) -> Unit {
    override fun invoke(pct: Int) {
        activity.setStatus("下载中 $pct%…")
    }
}

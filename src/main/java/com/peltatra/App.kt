/*
 * At process start, reads the saved night-mode flag from the private UI preferences and applies it
 * app-wide before any activity exists; a missing key yields dark mode.
 */
package com.peltatra

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

/**
 * Application 入口。
 *
 * 在进程启动时读取用户保存的夜间模式偏好，并设置 [AppCompatDelegate]
 * 全局夜间模式。[PREF_UI] / [KEY_NIGHT] 为对应的 SharedPreferences 文件名和键。
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        val sp = getSharedPreferences(PREF_UI, Context.MODE_PRIVATE)
        // 默认 true（深色）
        val nightOn = sp.getBoolean(KEY_NIGHT, true)
        val mode = if (nightOn) {
            AppCompatDelegate.MODE_NIGHT_YES
        } else {
            AppCompatDelegate.MODE_NIGHT_NO
        }
        // This sets the process-wide default, so every activity created later uses this mode
        // without per-screen code.
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    companion object {
        /** UI 偏好 SharedPreferences 文件名。 */
        const val PREF_UI = "ui"
        /** 是否启用夜间模式，默认 true（深色）。 */
        const val KEY_NIGHT = "night_mode"
    }
}

/*
 * Adapts SharedPreferences to KeyValueStore: reads pass the caller's default through, and each
 * write opens its own editor and saves asynchronously with apply.
 */
package kr.solvelin.mirror.settings

import android.content.SharedPreferences

/** [KeyValueStore]를 [SharedPreferences]로 구현하는 얇은 어댑터. */
class SharedPreferencesStore(private val prefs: SharedPreferences) : KeyValueStore {
    override fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)
    override fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    override fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)
    override fun putBoolean(key: String, value: Boolean) =
        prefs.edit().putBoolean(key, value).apply()
    /**
     * SharedPreferences.getString returns a nullable String, so a null result falls back to the
     * given default.
     */
    override fun getString(key: String, default: String): String = prefs.getString(key, default) ?: default
    override fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
}

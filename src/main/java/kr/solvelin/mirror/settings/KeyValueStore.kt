/*
 * Declares paired typed getters and setters for Int, Boolean and String values by key, each getter
 * taking a fallback of its type.
 */
package kr.solvelin.mirror.settings

/** [MirrorSettings]가 값을 읽고 쓰는 저장소. */
interface KeyValueStore {
    fun getInt(key: String, default: Int): Int
    fun putInt(key: String, value: Int)
    fun getBoolean(key: String, default: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun getString(key: String, default: String): String
    fun putString(key: String, value: String)
}

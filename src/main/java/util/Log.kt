/*
 * Forwards debug, warning and error messages unchanged to android.util.Log under the given tag; e
 * passes a nullable throwable through.
 */
package util

/**
 * The project's log, handed on to android.util.Log.
 */
object Log {
    fun d(tag: String, msg: String) {
        android.util.Log.d(tag, msg)
    }

    fun w(tag: String, msg: String) {
        android.util.Log.w(tag, msg)
    }

    fun e(tag: String, msg: String, tr: Throwable?) {
        android.util.Log.e(tag, msg, tr)
    }
}

package com.daldario.cloud.core.utils

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.SoftReference
import java.lang.ref.WeakReference

fun <T> T.weakRef(): WeakReference<T> = WeakReference(this)

fun <T> T.softRef(): SoftReference<T> = SoftReference(this)

/** Runs [block] with this on the main thread: at once when called there, else posted to it. */
fun <T> T.runMain(block: (T) -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block(this)
    else Handler(Looper.getMainLooper()).post { block(this) }
}

/** Runs [block] with this on the main thread, in [scope]. */
fun <T> T.runMain(scope: CoroutineScope, block: (T) -> Unit) {
    scope.launch(Dispatchers.Main) { block(this@runMain) }
}

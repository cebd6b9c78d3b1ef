package com.daldario.cloud.core.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.text.HtmlCompat
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun <T> weakRef(obj: T): WeakReference<T> = WeakReference(obj)

/** Runs [action] on [target] on the main thread, in [scope]. */
fun <T> runMain(target: T, scope: CoroutineScope, action: T.() -> Unit) {
    scope.launch(Dispatchers.Main) { target.action() }
}

/** Applies [block] to [obj] and returns it: Kotlin's apply, for Java callers. */
fun <T> jApply(obj: T, block: (T) -> Unit): T = obj.also(block)

/** The text for logs: at most 20 characters. */
fun String.log(): String = if (length > 20) take(20) + "…(${length})" else this

inline fun <reified T> Any?.getAs(): T? = this as? T

fun <T> T?.notNull(block: (T) -> Unit) {
    if (this != null) block(this)
}

/**
 * Runs [block] unless this holds and [predicate] is true of it; returns null when [block] did not
 * run, so that `?: run { … }` handles that case.
 */
fun <T : Any> T?.isNullOr(predicate: (T) -> Boolean, block: () -> Unit): Unit? =
    if (this != null && predicate(this)) null else block()

/** The value [provider] gives, if it differs from [current]; else null. */
fun <T> takeIfChanged(current: T, provider: () -> T): T? = provider().takeIf { it != current }

fun Int.toPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

fun Long.toDateFormat(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(this))

fun isSameDay(first: Long, second: Long): Boolean {
    val a = Calendar.getInstance().apply { timeInMillis = first }
    val b = Calendar.getInstance().apply { timeInMillis = second }
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
}

fun isPortraitMode(context: Context?): Boolean =
    context?.resources?.configuration?.orientation != Configuration.ORIENTATION_LANDSCAPE

fun hideKeyboard(context: Context?, view: View) {
    (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(view.windowToken, 0)
}

fun isEmail(text: String): Boolean = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(text)

fun toSpanned(text: String): Spanned = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)

/** The first view under [parent] (itself included) with the id. */
fun searchForView(parent: ViewGroup, @IdRes id: Int): View? = parent.findViewById(id)

/** "#000000" or "#FFFFFF", whichever reads better on this colour. */
fun String.getContrastHexColor(): String {
    val color = Color.parseColor(this)
    val luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
    return if (luminance > 0.5) "#000000" else "#FFFFFF"
}

/** This text, or the string resource when it is null or blank. */
fun String?.defaultsTo(context: Context?, @StringRes resId: Int): String =
    if (!isNullOrBlank()) this else context?.getString(resId) ?: ""

/** The string resource of this name, formatted with [args]; null when there is none. */
fun Context.getStringResource(name: String, vararg args: Any): String? {
    val id = resources.getIdentifier(name, "string", packageName)
    return if (id == 0) null else getString(id, *args)
}

fun toJson(value: Any?): String = Gson().toJson(value)

/** A JSON body of the map. */
fun Map<String, Any?>.asByteArray(): ByteArray = toJson(this).toByteArray()

fun <K, V> Map<K, V>.getValueOrDefault(key: K, default: V): V = this[key] ?: default

/** "ClassName(field=value, …)" of this object's own fields. */
fun Any.stringFields(): String = javaClass.declaredFields.filterNot { java.lang.reflect.Modifier.isStatic(it.modifiers) }
    .joinToString(", ", "${javaClass.simpleName}(", ")") { field ->
        field.isAccessible = true
        "${field.name}=${field.get(this)}"
    }

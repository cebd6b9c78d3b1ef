/*
 * Builds the styled text shown in an upload chat bubble: an optional file-type icon, then the file
 * name and its size in megabytes on new lines. When the upload has a file path, the whole text
 * becomes one link span. If the element is not an UploadChatElement or has no upload info, the
 * base holder's text is used instead. The icon is only added when a view context is available.
 */
package com.daldario.cloud.ui.views.chatelement

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan

import androidx.core.content.ContextCompat

import com.daldario.cloud.core.utils.UrlActionSpan
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.structure.elements.ContentChatElement

internal class UploadElementViewHolder(adapter: BubbleContentAdapter) : BubbleContentHolder(adapter) {

    override fun prepareTextContent(data: ContentChatElement): Spanned {
        val upload =
            (data as? UploadChatElement)?.uploadInfo
        upload?.let {
            // Placeholder replaced by the file icon; stays empty when no icon is available
            var iconCode = ""
            var drawable: Drawable? = null
            var iconSpan: ImageSpan? = null
            viewContext?.let { context ->
                drawable = parseFileImage(context, upload.type)
                drawable?.let { image ->
                    image.setBounds(0, 0, image.intrinsicWidth, image.intrinsicHeight)
                    iconCode = "<icon>"
                    iconSpan = ImageSpan(image, ImageSpan.ALIGN_BASELINE)
                }
            }

            // Bytes are divided by 1024 twice and printed with two decimals in the default locale,
            // e.g. 1572864 bytes gives "1.50".
            val size = String.format("%.2f", upload.size.toFloat() / 1024 / 1024)

            val name = "\n" + upload.name + "\n(" + size + "MB)"

            val contentSpan = SpannableString(iconCode + name)

            iconSpan?.let { icon ->
                val iconIndex = contentSpan.indexOf(iconCode)
                if (iconIndex > -1) {
                    contentSpan.setSpan(
                        icon,
                        iconIndex,
                        iconIndex + iconCode.length,
                        0
                    )
                }
            }

            // The link span runs from 0 to the full length, so a tap on the icon or the text
            // triggers it.
            upload.filePath?.let { link ->
                contentSpan.setSpan(
                    UrlActionSpan(link),
                    0,
                    contentSpan.length,
                    0
                )
            }
            return contentSpan
        } ?: run {
            return super.prepareTextContent(data)
        }
    }

    /**
     * Type names must match exactly, including case; anything else gets the default icon.
     */
    private fun parseFileImage(context: Context, fileType: String): Drawable {
        val drawableId = when (fileType) {
            "ARCHIVE" -> R.drawable.archive_ico
            "EXCEL" -> R.drawable.excel_ico
            "PICTURE" -> R.drawable.picture_ico
            else -> R.drawable.default_ico
        }
        // Throws a NullPointerException if the resource cannot be loaded.
        return ContextCompat.getDrawable(context, drawableId)!!
    }
}

package com.daldario.cloud.ui.structure.configuration

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.adapter.SimpleDatestampFormatFactory

/** Formats the date of a day's header. */
interface DatestampFormatFactory {
    fun formatDate(datestamp: Long): String
}

/**
 * The headers over each day's elements: their view and their date format.
 */
class DatestampUIProvider(context: Context) : UIProvider<DatestampUIProvider.DatestampFactory, Unit, Unit>() {

    interface DatestampFactory {
        fun create(context: Context, parent: ViewGroup): View =
            ViewInfo(R.layout.chat_header_view, R.id.header_text).inflate(context, parent)
    }

    override var overrideFactory: DatestampFactory = object : DatestampFactory {}

    val uiConfig = DatestampUIConfig()

    class DatestampUIConfig {
        var datestampFormatFactory: DatestampFormatFactory = SimpleDatestampFormatFactory()
    }
}

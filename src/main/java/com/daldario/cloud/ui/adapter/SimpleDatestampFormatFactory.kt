package com.daldario.cloud.ui.adapter

import com.daldario.cloud.ui.structure.configuration.DatestampFormatFactory

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Statement date formatter builder.
 */
open class SimpleDatestampFormatFactory : DatestampFormatFactory {

  /**
   * Timestamp format, see [SimpleDateFormat] patterns.
   */
  protected var dateFormatPattern: String = "EEE, d MMM, yyyy"
    set(value) {
      field = value
      // Rebuilds the formatter with the new pattern. The default locale is read only at this
      // point, so later locale changes apply only after the next pattern change.
      datestampDateFormat = SimpleDateFormat(dateFormatPattern, Locale.getDefault())
    }

  /**
   * Configured formatter instance.
   * Formatter is rebuilt whenever the pattern changes.
   * Can be replaced.
   */
  protected var datestampDateFormat: SimpleDateFormat =
      SimpleDateFormat(dateFormatPattern, Locale.getDefault())


  override fun formatDate(datestamp: Long): String = datestampDateFormat.format(datestamp)
}

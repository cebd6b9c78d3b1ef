package com.daldario.cloud.ui.views

import android.view.View

/**
 * What a list with headers tells about them: where an item's header is (looking back, direction
 * -1, or forward, 1), and the header's layout and binding.
 */
interface AdapterAccess {
    fun getHeaderPositionForItem(position: Int, direction: Int = -1): Int

    fun getHeaderLayoutId(headerPosition: Int): Int

    fun bindHeader(header: View, headerPosition: Int)

    fun isHeader(position: Int): Boolean
}

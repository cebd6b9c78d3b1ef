/*
 * Keeps a chat list in which a date-stamp header element sits before the first element of each
 * calendar day, and tells the RecyclerView what changed. Single messages go through addElement,
 * which compares the new element with the nearest header above the list's end and keeps trailing
 * sticky elements at the bottom. Bulk loads go through addElements: the base class inserts the
 * elements, scanForHeaders finds day changes in a window around them, and the boundary headers are
 * then merged or dropped against those already present. Header lookups all walk chatElements
 * through getHeaderPositionForItem and isHeader. setDatestampHeaderLayout should be called before
 * any header row is created, because header views are inflated from that layout.
 */
package com.daldario.cloud.ui.adapter

import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.isSameDay
import com.daldario.cloud.core.utils.toDateFormat
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.DatestampHeader
import com.daldario.cloud.ui.structure.elements.ElementControllerFactory
import com.daldario.cloud.ui.structure.elements.StickyElement
import com.daldario.cloud.ui.structure.elements.findIndexedLastElement
import com.daldario.cloud.ui.viewholder.DatestampHeaderViewHolder
import com.daldario.cloud.ui.viewholder.base.ChatComponentViewHolder
import com.daldario.cloud.ui.views.AdapterAccess

/**
 * Used only to format timestamps in the verbose log output of scanForHeaders.
 */
const val LogDatePattern = "EEE, d, MMM, hh:mm:ss a"
/**
 * Sentinel returned by a rejected addElement and by a header search that finds nothing; also the
 * header layout id until one is set.
 */
const val NotFound = -1

class StickyHeaderChatAdapter : ChatRecyclerAdapter, AdapterAccess {

     private val TAG = "StickyDatestamp"
     /**
      * Passed to inflate for every header row in onCreateViewHolder and returned by
      * getHeaderLayoutId.
      */
     private var datestampHeaderLayout = NotFound

     constructor(adapter: ChatRecyclerAdapter,
                 factory: ElementControllerFactory) : super(adapter, factory)
     constructor(factory: ElementControllerFactory) : super(factory)

     /**
      * Returns this so the call can be chained after construction.
      */
     fun setDatestampHeaderLayout(layoutId: Int): StickyHeaderChatAdapter {
          datestampHeaderLayout = layoutId
          return this
     }

     /**
      * Returns the adapter position of the inserted element, or NotFound when loading or when
      * canAddElement rejects it. Example: with 5 elements, one of them sticky, a non-sticky
      * element on a new day puts the header at 4 and moves insertPosition from 6 to 5, then
      * notifies a range of 2 starting at 4.
      */
     override fun addElement(chatElement: ChatElement): Int {
          if (isLoading() || !canAddElement(chatElement)) return NotFound
          var insertPosition = chatElements.size
          val stickyCount = countStickyElements()
          var forceRefresh = false
          val lastIndex = if (chatElements.size == 0) 0 else chatElements.size - 1
          // A new header goes after the existing rows, before the trailing stickies. With 5
          // elements, tailIndex is 5, and with one sticky element headerPosition is 4.
          val tailIndex = chatElements.size
          val headerPosition = tailIndex - stickyCount
          val lastHeader: ChatElement? = if (chatElements.isNotEmpty()) getHeaderElement(lastIndex) else null
          // Counts the header plus the element; it drops to 1 when the new element shares the last
          // header's day.
          var insertCount = 2
          if (lastHeader == null || !isSameDay(lastHeader.timestamp(), chatElement.timestamp())) {
               val header = addHeader(chatElement.timestamp(), chatElement.scope)
               // A new day whose formatted label equals the previous header's label triggers a
               // full refresh instead of a ranged insert.
               forceRefresh = lastHeader?.content.equals(header.content)
               if (!isLoading()) {
                    this.chatElements.add(headerPosition, header)
               }
               insertPosition++
          } else {
               insertCount = 1
          }
          // Sticky elements stay at the tail, so only non-sticky elements are moved up in front of
          // them.
          if (chatElement !is StickyElement) insertPosition -= stickyCount
          chatElements.add(insertPosition, chatElement)
          if (forceRefresh) notifyDataSetChanged()
          else if (insertCount == 1) {
               notifyItemInserted(insertPosition)
          } else {
               notifyItemRangeInserted(insertPosition - 1, insertCount)
          }
          return insertPosition
     }

     /**
      * Rebuilds the whole list with headers and redraws everything.
      */
     override fun update(elements: List<ChatElement>?) {
          chatElements.clear()
          addElements(0, elements)
          notifyDataSetChanged()
     }

     /**
     * Replaces the items of the recycler view with the given elements. It will check if a day
     * change occurs between elements and inserts a date stamp header.
     * @param elements the elements to be inserted
     * @return the number of items inserted
     */
     override fun amend(elements: List<ChatElement>?): Int {
          // Unlike update, this sends no change notification, so the caller has to refresh the
          // view.
          chatElements.clear()

          return addElements(0, elements)
     }

     /**
      * Returns how many rows were added, counting inserted headers and subtracting removed ones.
      * Empty or null input returns 0 before anything is touched.
      */
     override fun addElements(insertPos: Int, elements: List<ChatElement>?): Int {

          if (elements.isNullOrEmpty()) return 0

          var addedCount = super.addElements(insertPos, elements)
          Log.v(TAG, "added $addedCount elements on position $insertPos")

          // The scan window begins one element before the insertion so that a day change at the
          // join is detected. Example: inserting 3 elements at 10 scans from 9 up to 13, limited
          // to the list size.
          val previous = if (insertPos == 0) 0 else insertPos - 1
          val upcoming = previous + addedCount + 1
          val tail = Math.min(upcoming, chatElements.size)

          Log.v(TAG, "scanning for headers on $previous to $tail")
          // Sorting matters because each insert shifts the later keys by one, which is why
          // addHeaders adds the running offset. Keys 3 and 7 go in at 3 and 8.
          val headerInsertRef = scanForHeaders(previous, tail).toSortedMap()
          fun addHeaders() {
               headerInsertRef.entries.forEachIndexed { offset, entry ->
                    val headerPos = entry.key + offset
                    Log.v(TAG, "adding header to chat on index $headerPos")
                    chatElements.add(headerPos, entry.value)
               }
          }

          // No day change was found, so the new block is one day: a same-day header right after
          // the block is removed, and a header is placed at insertPos unless the header above
          // already has that day.
          if (headerInsertRef.isEmpty()) {
               Log.d(TAG, "got ${elements.size} history items, no different day indicated. adding header at $insertPos")

               val sequencePosition = insertPos + elements.size

               // check if follow header needs removal
               var followHeader: ChatElement? = null
               // Searches forward from the first position after the inserted block.
               val followHeaderPosition = getHeaderPositionForItem(sequencePosition, 1)
               if (followHeaderPosition != NotFound) {
                    followHeader = chatElements[followHeaderPosition]
               }

               fun removeHeader(element: ChatElement, position: Int) {
                    chatElements.remove(element)
                    notifyItemRemoved(position)
                    addedCount -= 1
               }

               if (followHeader != null) {
                    if (isSameDay(followHeader.timestamp(), elements.last().timestamp())) {
                         removeHeader(followHeader, followHeaderPosition)
                    }
               }

               // check if header is really needed
               var precedingHeader: ChatElement? = null
               val precedingHeaderPos = getHeaderPositionForItem(insertPos, -1)
               val firstElement = elements[0]
               if (precedingHeaderPos != NotFound) {
                    precedingHeader = chatElements[precedingHeaderPos]
               }
               // The !! is only reached when precedingHeaderPos was found, because the left side
               // short-circuits otherwise.
               if (precedingHeaderPos == NotFound || !isSameDay(precedingHeader!!.timestamp(), firstElement.timestamp())) {
                    chatElements.add(insertPos, addHeader(firstElement.timestamp(), firstElement.scope))
                    addedCount += 1
               }

          } else {
               // The boundary header that faces existing rows is the last scanned one when newest
               // items are shown first, and the first one otherwise.
               val entry =
                    if (newToOldDisplay) {
                         headerInsertRef.entries.last()
                    } else {
                         headerInsertRef.entries.first()
                    }

               // Equal sizes mean the list held nothing before this call, so there are no existing
               // headers to reconcile.
               if (chatElements.size == elements.size) {
                    /**
                    * The list holds only the new elements, so all scanned headers are added.
                    */
                    addHeaders()
               } else {
                    // check if the date-stamp header should be removed
                    val sequencePosition =
                         if (newToOldDisplay) entry.key
                         else insertPos - 1

                    fun removeHeader(element: ChatElement, position: Int) {
                         chatElements.remove(element)
                         notifyItemRemoved(position)
                         Log.v(TAG, "removing header item on $position, header: ${element.content}")
                    }

                    // Newest-first removes an existing header below that has the same day as the
                    // boundary header. Oldest-first instead drops the scanned header when the
                    // header above has the same day.
                    if (newToOldDisplay) {
                         var followHeader: ChatElement? = null
                         val followHeaderPosition = getHeaderPositionForItem(sequencePosition, 1)
                         Log.v(TAG, "headerEntry: last header scanned should be added on: ${entry.key},forward header found on position = $followHeaderPosition")
                         if (followHeaderPosition != NotFound) {
                              followHeader = chatElements[followHeaderPosition]
                         }
                         if (followHeader != null && isSameDay(followHeader.timestamp(), entry.value.timestamp())) {
                              removeHeader(followHeader, followHeaderPosition)
                         }
                    } else {
                         var precedingHeader: ChatElement? = null
                         val precedingHeaderPos = getHeaderPositionForItem(sequencePosition, -1)
                         if (precedingHeaderPos != NotFound) {
                              precedingHeader = chatElements[precedingHeaderPos]
                         }
                         if (precedingHeader != null && isSameDay(precedingHeader.timestamp(), entry.value.timestamp())) {
                              headerInsertRef.remove(entry.key)
                         }
                    }

                    addHeaders()
               }

               // Counted after any removal from the map, so only headers actually inserted are
               // added.
               addedCount += headerInsertRef.size
          }

          return addedCount
     }

     /**
     * Scans the contents for any timestamp changes between pre-existing or to be inserted chat
     * elements.
     * @param previousElementIndex the previously scanned index
     * @param tailIndex the last scanned index
     * @return a Map of potential date header index references
     */
     private fun scanForHeaders(previousElementIndex: Int, tailIndex: Int): MutableMap<Int, DatestampHeader> {
          // Keys are positions in chatElements before any header is inserted, and each header goes
          // in front of the element at its key. Example: days A, A, B at indices 4, 5, 6 give one
          // key, 6.
          val incomingHeaders = mutableMapOf<Int, DatestampHeader>()
          // first, check the position being inserted into
          val headElement = chatElements[previousElementIndex]
          // If no header exists at or above the window start, that element needs one in front of
          // it.
          if (headElement != null && getHeaderPositionForItem(previousElementIndex, -1) == NotFound) {
               incomingHeaders[previousElementIndex] = addHeader(headElement.timestamp(), headElement.scope)
          }
          // scan the incoming list for time changes
          var prevElement: ChatElement? = null
          // subList excludes tailIndex, so the element just past the window is never compared.
          chatElements.subList(previousElementIndex, tailIndex).forEachIndexed { index, element ->
               if (prevElement != null) {
                    val incomingPosition = index + previousElementIndex
                    Log.v(TAG, "prev time = ${prevElement!!.timestamp().toDateFormat(LogDatePattern)} value time = ${element.timestamp().toDateFormat(LogDatePattern)}")
                    val sameDay = isSameDay(element.timestamp(), prevElement!!.timestamp())
                    Log.v(TAG, "is same day: $sameDay")
                    if (!sameDay) {
                         Log.d(TAG, "creating header for index $incomingPosition")
                         incomingHeaders[incomingPosition] = addHeader(element.timestamp(), element.scope)
                    }
               }
               prevElement = element
          }
          return incomingHeaders
     }

     /**
      * The range start is the old tail corrected by the difference between the rows the list
      * actually gained and the count that was returned. Example: tail 10, 4 items, size 14 gives a
      * start of 10. lastHistoryPosition becomes the end of that range.
      */
     override fun addNewerItems(elements: List<ChatElement>): Int {
          val tailIndex = chatElements.size
          val itemsNumber = addElements(tailIndex, elements)
          val rangeStart = tailIndex - (chatElements.size - (tailIndex + itemsNumber))
          lastHistoryPosition = rangeStart + itemsNumber
          notifyItemRangeInserted(rangeStart, itemsNumber)
          return lastHistoryPosition
     }


     /**
      * Older items go at the top, so the returned count is also the first position after the older
      * block.
      */
     override fun addOlderItems(elements: List<ChatElement>): Int {
          lastHistoryPosition = addElements(0, elements)
          notifyItemRangeInserted(0, lastHistoryPosition)
          return lastHistoryPosition
     }

     /**
     * Convenience method to check if a header exists for the given position
     * @param itemPosition the position in question
     * @param direction that the header should be looked for in relation to the position
     * @return the header element if found, else null
     */
     private fun getHeaderElement(itemPosition: Int, direction: Int = -1): ChatElement? {
          var result: ChatElement? = null
          val headerPosition = getHeaderPositionForItem(itemPosition, direction)
          if (headerPosition >= 0) {
               result = chatElements[headerPosition]
          }
          return result
     }

     /**
     * Creates a datestamp header element for an epoch timestamp.
     * @param timestamp the epoch timestamp
     * @param scope the scope of the header
     * @return the header
     */
     private fun addHeader(timestamp: Long, scope: StatementScope): DatestampHeader {
          elementControllerFactory.produceController(scope).datestampFormatFactory.formatDate(timestamp).also { formattedDate ->
               Log.d(TAG, "addHeader: create header for timestamp $timestamp: $formattedDate")
               return DatestampHeader(timestamp = timestamp, content = formattedDate, scope)
          }
     }

     /**
      * Returns the removed element, or null when no element has the id. Everything from the
      * element's header, or from the element itself when none is found, to the end of the list is
      * cut. It is then re-added without the removed element and without old headers, so
      * addElements rebuilds the headers for that tail.
      */
     override fun removeElement(id: String): ChatElement? {
          chatElements.findIndexedLastElement(id)?.also { lastElement ->
               Log.d(TAG, "element to remove was found on ${lastElement.first}")
               val headerPos = getHeaderPositionForItem(lastElement.first)
               val removePos = if (headerPos == NotFound) lastElement.first else headerPos
               // drop the removed element and the existing headers, they are rebuilt on re-adding
               val altered = chatElements.subList(removePos, chatElements.size).filter { element ->
                    element != lastElement.second && element.elementType() != ChatElement.DatestampElement
               }.toMutableList()
               chatElements.subList(removePos, chatElements.size).clear()
               addElements(chatElements.size, altered)
               notifyDataSetChanged()
               return lastElement.second
          }
          return null
     }

     /**
      * Header rows are built from datestampHeaderLayout with a controller produced for the same
      * view type. Every other type goes to the base class.
      */
     override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatComponentViewHolder {
          return parseViewType(viewType).let { type ->
               if (type == ChatElement.DatestampElement) {
                    val view = inflate(datestampHeaderLayout, parent)
                    val controller = produceController(viewType)
                    DatestampHeaderViewHolder(view, controller)
               } else {
                    super.onCreateViewHolder(parent, viewType)
               }
          }
     }

     /**
      * The starting position counts as a hit if it is a header. Position equal to size is
      * accepted: a backward walk starts by checking size, which isHeader rejects, and a forward
      * walk from size ends at once. Example: with headers at 0 and 4, a backward walk from 6 gives
      * 4 and a forward walk from 2 gives 4.
      */
     override fun getHeaderPositionForItem(position: Int, direction: Int): Int {
          if (position < 0 || position > chatElements.size) {
               return NotFound
          }
          var currentHeaderPosition = position
          val continuePredicate: () -> Boolean = if (direction < 0) {
               { currentHeaderPosition >= 0 }
          } else {
               { currentHeaderPosition < chatElements.size }
          }
          while (continuePredicate()) {
               if (isHeader(currentHeaderPosition)) {
                    return currentHeaderPosition
               } else {
                    currentHeaderPosition += direction
               }
          }
          return NotFound
     }

     /**
      * Every header uses the same layout, whatever its position.
      */
     override fun getHeaderLayoutId(headerPosition: Int): Int {
          return datestampHeaderLayout
     }

     /**
      * After the base bind, a header element's content is set to the text its view shows, or to an
      * empty string when there is none. addElement compares this content.
      */
     override fun onBindViewHolder(holder: ChatComponentViewHolder, position: Int) {
          super.onBindViewHolder(holder, position)
          (holder as? DatestampHeaderViewHolder)?.also { viewHolder ->
               chatElements[position].also { datestamp ->
                    datestamp.content = viewHolder.text?.toString() ?: ""
               }
          }
     }

     /**
      * Out-of-range positions return false instead of throwing, which lets the header walks step
      * past the list edges.
      */
     override fun isHeader(position: Int): Boolean {
          return position in chatElements.indices && chatElements[position]?.let { element ->
               element.elementType() == ChatElement.DatestampElement
          } ?: false
     }

     /**
      * Header views need no extra binding here.
      */
     override fun bindHeader(header: View, headerPosition: Int) {
          // nothing to do
     }

}

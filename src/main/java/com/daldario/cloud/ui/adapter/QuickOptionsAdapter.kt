package com.daldario.cloud.ui.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.core.utils.weakRef
import com.daldario.cloud.integration.bot.models.QuickOption
import com.daldario.cloud.integration.core.IncomingElementEvent
import com.daldario.cloud.ui.structure.configuration.QuickOptionUIProvider
import com.daldario.cloud.ui.views.OptionActionListener

import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Quick Options adapter.
 *
 * Adapter is used for serving quick option items.
 *
 * @param quickOptions list of quick options.
 * @param chatStatement QuickOption's host statement.
 * @param quickOptionUIProvider view factory interface.
 * @param eventListener Default event listener
 */
class QuickOptionsAdapter(
    protected var quickOptions: List<QuickOption>?,
    protected var chatStatement: ChatStatement,
    protected val quickOptionUIProvider: QuickOptionUIProvider,
    private val eventListener: EventListener
) :
    RecyclerView.Adapter<OptionItemViewHolder>() {

  // collection of listeners
  private var actionListeners: ArrayList<WeakReference<OptionActionListener>>? = null

  /**
   * Default listener of option actions.
   */
  val optionActionListener: OptionActionListener = object : OptionActionListener {

    /**
     * Selection action handler.
     * Refreshes the options, reports the selection to the event listener and passes it on to
     * the registered listeners.
     *
     * @param option QuickOption data.
     * @param position item index of selected option.
     */
    override fun onSelected(option: QuickOption, position: Int) {
      // A range change, unlike a data set change, keeps the holders' positions known for a tap
      // that comes before the next layout pass.
      notifyItemRangeChanged(0, itemCount)
      // The default event listener gets a "user_action" event with the host statement and option
      // before any registered listeners are called.
      eventListener.handleEvent(
          "user_action",
          IncomingElementEvent(
              hostStatement = chatStatement,
              action = "quick_option_selection",
              hostElement = option
          )
      )
      // dispatch event
      actionListeners?.forEach { it.get()?.onSelected(option, position) }
    }
  }

  /**
   * Inflates incoming chat view items for chat view.
   * Incoming item is based on incoming chat view holder
   *
   * @param parent parent view.
   * @param viewType channel type of the option.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionItemViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    val factory = quickOptionUIProvider.overrideFactory
    val optionItemView = inflater.inflate(factory.info().layoutRes, parent, false)
    val actionResId = factory.info().innerActiveViewId
    // viewType is the channel type from getItemViewType, or 0 if none, so each holder is built for
    // one channel type.
    val viewHolder = OptionItemViewHolder(
        optionItemView,
        actionResId,
        viewType,
        factory::getDrawable)
    // Every holder sends its clicks to the default listener, which then reaches the registered
    // listeners.
    viewHolder.listener(optionActionListener)
    return viewHolder
  }

  /**
   * Adds a listener to the list.
   *
   * @param listener instance.
   */
  fun addOptionSelectedListener(listener: OptionActionListener) {
    // The list is created on the first registration.
    if (actionListeners == null) {
      actionListeners = arrayListOf()
    }
    // Held weakly, so the adapter does not keep listeners alive. Listeners that have been
    // collected are skipped when an event is sent.
    actionListeners?.add(weakRef(listener))
  }

  /**
   * Serves data for surface view.
   *
   * First option has margin at start position. Other items have margin at the middle to distinct
   * surface items.
   *
   * @param holder view holder.
   * @param position view item index.
   */
  override fun onBindViewHolder(holder: OptionItemViewHolder, position: Int) {
    // With a null list, nothing is bound and no margin is set.
    if (quickOptions == null) {
      Log.e("QuickOptionsAdapter", "onBindViewHolder: quickOptions list is null")
      return
    }
    // An out-of-range position is not bound, so the holder keeps its previous content, but its
    // margin is still set below.
    if (position < 0 || position >= quickOptions!!.size) {
      Log.e("QuickOptionsAdapter", "onBindViewHolder: position is outOfRange ($position/${quickOptions!!.size})")
    } else {
      holder.bind(quickOptions!![position], getItemViewType(position))
    }
    holder.itemView.layoutParams.let { lp ->
      if (lp is ViewGroup.MarginLayoutParams) {
        // Applies only when the params support margins. Position 0 gets the start margin;
        // positions 1, 2, and so on get the options margin.
        lp.leftMargin = when (position) {
          0 -> quickOptionUIProvider.startMargin
          else -> quickOptionUIProvider.optionsMargin
        }
      }
    }
  }

  /**
   * Get size of options.
   *
   * @return number of options in the adapter.
   */
  override fun getItemCount(): Int {
    // A null or empty list counts as 0 items.
    return if (quickOptions != null && quickOptions!!.isNotEmpty()) {
      quickOptions!!.size
    } else {
      0
    }
  }

  override fun getItemViewType(position: Int): Int {
    // 0 if the list is null or the option has no nRchannel.
    val quickOption = quickOptions?.get(position) ?: return 0
    val channel = quickOption.nRchannel ?: return 0
    return channel.getChannelType()
  }

  /**
   * Initializes the whole model content of current adapter.
   *
   * @param quickOptions options to apply as new adapter data source.
   * @param chatStatement QuickOption's host statement.
   */
  fun setItems(quickOptions: List<QuickOption>?, chatStatement: ChatStatement? = null) {
    // A null argument becomes an empty list.
    this.quickOptions = quickOptions ?: arrayListOf()
    // A null statement keeps the current one.
    if (chatStatement != null) this.chatStatement = chatStatement
    notifyDataSetChanged()
  }

  /**
   * Cleans up options and chat statement.
   */
  fun clear() {
    // Unlike setItems, no change notification is sent here.
    this.quickOptions = arrayListOf()
    this.chatStatement = ChatStatement()
  }
}

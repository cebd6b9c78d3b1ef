package com.daldario.cloud.ui.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView

import com.daldario.cloud.integration.bot.models.QuickOption
import com.daldario.cloud.ui.views.OptionActionListener

/**
 * Quick Option view holder.
 *
 * @param itemView option view.
 * @param optionActionId resource identifier of the clickable text view inside the option view.
 */
class OptionItemViewHolder(itemView: View, optionActionId: Int) : OptionBaseViewHolder(itemView) {

  val textView: TextView = itemView.findViewById(optionActionId)!!
  private var listener: OptionActionListener? = null
  private var option: QuickOption? = null
  private var getDrawableFun: ((Context, Int) -> Drawable?)? = null
  //0 if not an OptionWithChannel
  private var optionChannelType: Int = 0

  init {
    // Set once per holder. The listener and option are read at click time, so a click before
    // bind() or with no listener does nothing.
    textView.setOnClickListener {
      listener?.let { optionListener ->
        option?.let {
          // adapterPosition is the holder's current index in the adapter, not the index it had
          // when bound.
          optionListener.onSelected(it, adapterPosition)
        }
      }
    }
  }

  /**
   * Option listener
   */
  fun listener(): OptionActionListener? {
    return listener
  }

  /**
   * Option listener
   */
  fun listener(listener: OptionActionListener?) {
    this.listener = listener
  }

  /**
   * Constructor
   *
   * @param itemView option view
   * @param optionActionId resource identifier of action item
   * @param optionChannelType channel type of the option, 0 if none
   * @param getDrawable Lambda for creating Drawable based on Channel Type
   */
  constructor(itemView: View, optionActionId: Int, optionChannelType: Int, getDrawable : ((Context, Int) -> Drawable?)? = null) : this(itemView, optionActionId) {
    // The primary constructor has already found textView and set the click handler; these fields
    // are set after that.
    getDrawableFun = getDrawable
    this.optionChannelType = optionChannelType
  }

  /**
   * Set option data to holder view.
   *
   * @param quickOption stored option
   */
  fun bind(quickOption: QuickOption, optionChannelType: Int) {
    this.option = quickOption
    textView.text = quickOption.text ?: ""
    // Uses the channel type passed to bind(), not the constructor field. 0 means no channel, so no
    // icon is applied.
    if(optionChannelType != 0) {
      applyOptionIcon(
          getDrawableFun,
          optionChannelType,
          quickOption.nRchannel?.icon,
          textView
      )
    }
  }

  override fun clear() {
    clear(textView)
  }
}

/*
 * Holds typed references to the eight views of the chat_fragment layout so callers need no lookups
 * of their own. inflate builds the layout without attaching it, adds it to the parent if asked,
 * then hands the root to bind. bind looks up each required child by id in a fixed order and builds
 * the binding only when all are found. The first id not found is reported by resource name in a
 * NullPointerException.
 */
package com.daldario.cloud.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldario.cloud.ui.views.ChatbarView;

import com.daldario.cloud.ui.R;

/**
 * Binds chat_fragment: the chat bar, the strip over the list, the uploads line, the list with its loading and scroll-down views, the typing line and the frame of the input bar.
 */
public final class ChatFragmentBinding implements ViewBinding {
  /**
   * The layout's own root, returned by getRoot; bind fills it by casting the view it is given.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ChatbarView chatBar;

  @NonNull
  public final FrameLayout chatStrip;

  @NonNull
  public final TextView chatUploads;

  @NonNull
  public final RecyclerView chatList;

  @NonNull
  public final ProgressBar chatLoading;

  @NonNull
  public final View chatScrollDown;

  @NonNull
  public final TextView chatTyping;

  @NonNull
  public final FrameLayout chatInputBar;

  /**
   * Private, so instances come only from bind after every lookup has succeeded, which is what
   * keeps each field non-null.
   */
  private ChatFragmentBinding(@NonNull LinearLayout rootView, @NonNull ChatbarView chatBar, @NonNull FrameLayout chatStrip, @NonNull TextView chatUploads, @NonNull RecyclerView chatList, @NonNull ProgressBar chatLoading, @NonNull View chatScrollDown, @NonNull TextView chatTyping, @NonNull FrameLayout chatInputBar) {
    this.rootView = rootView;
    this.chatBar = chatBar;
    this.chatStrip = chatStrip;
    this.chatUploads = chatUploads;
    this.chatList = chatList;
    this.chatLoading = chatLoading;
    this.chatScrollDown = chatScrollDown;
    this.chatTyping = chatTyping;
    this.chatInputBar = chatInputBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build the root's layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's root rather than the parent, so the
    // view added below and the view bound are the same one; parent still supplies the layout
    // params.
    View root = inflater.inflate(R.layout.chat_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatFragmentBinding bind(@NonNull View rootView) {
    int id;
    // A labelled block serves as an early exit: each failed lookup breaks out to the error path
    // with id still holding the missing view, and only a full set reaches the return inside.
    missingId: {
      id = R.id.chat_bar;
      ChatbarView chatBar = ViewBindings.findChildViewById(rootView, id);
      if (chatBar == null) {
        break missingId;
      }

      id = R.id.chat_strip;
      FrameLayout chatStrip = ViewBindings.findChildViewById(rootView, id);
      if (chatStrip == null) {
        break missingId;
      }

      id = R.id.chat_uploads;
      TextView chatUploads = ViewBindings.findChildViewById(rootView, id);
      if (chatUploads == null) {
        break missingId;
      }

      id = R.id.chat_list;
      RecyclerView chatList = ViewBindings.findChildViewById(rootView, id);
      if (chatList == null) {
        break missingId;
      }

      id = R.id.chat_loading;
      ProgressBar chatLoading = ViewBindings.findChildViewById(rootView, id);
      if (chatLoading == null) {
        break missingId;
      }

      id = R.id.chat_scroll_down;
      View chatScrollDown = ViewBindings.findChildViewById(rootView, id);
      if (chatScrollDown == null) {
        break missingId;
      }

      id = R.id.chat_typing;
      TextView chatTyping = ViewBindings.findChildViewById(rootView, id);
      if (chatTyping == null) {
        break missingId;
      }

      id = R.id.chat_input_bar;
      FrameLayout chatInputBar = ViewBindings.findChildViewById(rootView, id);
      if (chatInputBar == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, as chat_fragment's root is, or the cast throws
      // ClassCastException.
      return new ChatFragmentBinding((LinearLayout) rootView, chatBar, chatStrip, chatUploads, chatList, chatLoading, chatScrollDown, chatTyping, chatInputBar);
    }
    // Reached only after a break; later ids are not checked, so only the first missing view is
    // named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

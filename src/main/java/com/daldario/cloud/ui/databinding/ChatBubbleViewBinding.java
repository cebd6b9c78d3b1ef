/*
 * Binds the chat_bubble_view merge layout, which fills a chat bubble, into a caller-supplied
 * parent that becomes the root. Its views are the avatar, a content container with the text, and a
 * status bar with the time and the delivery status. inflate merges the views into the parent, then
 * binds against it. bind finds the six views by ID in order and throws a NullPointerException
 * naming the first one missing.
 */
package com.daldario.cloud.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldario.cloud.ui.R;

/**
 * Binds chat_bubble_view, a merge into a bubble: the avatar, the text, and the status bar with the time and the delivery status.
 */
public final class ChatBubbleViewBinding implements ViewBinding {
  @NonNull
  private final ViewGroup rootView;

  @NonNull
  public final ImageView bubbleAvatar;

  @NonNull
  public final LinearLayout bubbleContent;

  @NonNull
  public final TextView bubbleText;

  @NonNull
  public final LinearLayout bubbleStatusbar;

  @NonNull
  public final TextView bubbleTime;

  @NonNull
  public final TextView bubbleStatus;

  /**
   * Private: instances come only from bind, with every view present.
   */
  private ChatBubbleViewBinding(@NonNull ViewGroup rootView, @NonNull ImageView bubbleAvatar, @NonNull LinearLayout bubbleContent, @NonNull TextView bubbleText, @NonNull LinearLayout bubbleStatusbar, @NonNull TextView bubbleTime, @NonNull TextView bubbleStatus) {
    this.rootView = rootView;
    this.bubbleAvatar = bubbleAvatar;
    this.bubbleContent = bubbleContent;
    this.bubbleText = bubbleText;
    this.bubbleStatusbar = bubbleStatusbar;
    this.bubbleTime = bubbleTime;
    this.bubbleStatus = bubbleStatus;
  }

  @Override
  @NonNull
  public ViewGroup getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatBubbleViewBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // The layout is a <merge>: its views go straight into parent, which is the root.
    inflater.inflate(R.layout.chat_bubble_view, parent);
    // The binding's root is the parent itself, so getRoot returns the bubble's container.
    return bind(parent);
  }

  @NonNull
  public static ChatBubbleViewBinding bind(@NonNull View rootView) {
    // Remembers the ID looked up last, for the error message.
    int id;
    // A break on any missing view skips the return and falls through to the exception.
    missingId: {
      id = R.id.bubble_avatar;
      ImageView bubbleAvatar = ViewBindings.findChildViewById(rootView, id);
      if (bubbleAvatar == null) {
        break missingId;
      }

      id = R.id.bubble_content;
      LinearLayout bubbleContent = ViewBindings.findChildViewById(rootView, id);
      if (bubbleContent == null) {
        break missingId;
      }

      id = R.id.bubble_text;
      TextView bubbleText = ViewBindings.findChildViewById(rootView, id);
      if (bubbleText == null) {
        break missingId;
      }

      id = R.id.bubble_statusbar;
      LinearLayout bubbleStatusbar = ViewBindings.findChildViewById(rootView, id);
      if (bubbleStatusbar == null) {
        break missingId;
      }

      id = R.id.bubble_time;
      TextView bubbleTime = ViewBindings.findChildViewById(rootView, id);
      if (bubbleTime == null) {
        break missingId;
      }

      id = R.id.bubble_status;
      TextView bubbleStatus = ViewBindings.findChildViewById(rootView, id);
      if (bubbleStatus == null) {
        break missingId;
      }

      // The cast requires bind's argument to be a ViewGroup.
      return new ChatBubbleViewBinding((ViewGroup) rootView, bubbleAvatar, bubbleContent, bubbleText, bubbleStatusbar, bubbleTime, bubbleStatus);
    }
    // Names the missing view's resource in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

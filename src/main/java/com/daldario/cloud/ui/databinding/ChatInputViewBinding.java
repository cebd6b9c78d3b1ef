/*
 * Gives typed access to the upload button, text field and send view of chat_input_view, whose
 * views go directly into a host ViewGroup rather than under a root of their own. inflate fills the
 * given parent and then binds against it. bind can also be called on a host that already holds the
 * views. Lookups run in order, and the first missing id ends binding with a NullPointerException
 * naming it.
 */
package com.daldario.cloud.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldario.cloud.ui.views.SendView;

import com.daldario.cloud.ui.R;

/**
 * Binds chat_input_view, a merge into the input bar: the upload button, the text field and the send view.
 */
public final class ChatInputViewBinding implements ViewBinding {
  /**
   * The host that received the merged views, not a view of the layout itself.
   */
  @NonNull
  private final ViewGroup rootView;

  @NonNull
  public final ImageView chatUpload;

  @NonNull
  public final EditText chatInputText;

  @NonNull
  public final SendView chatSend;

  private ChatInputViewBinding(@NonNull ViewGroup rootView, @NonNull ImageView chatUpload, @NonNull EditText chatInputText, @NonNull SendView chatSend) {
    this.rootView = rootView;
    this.chatUpload = chatUpload;
    this.chatInputText = chatInputText;
    this.chatSend = chatSend;
  }

  @Override
  @NonNull
  public ViewGroup getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatInputViewBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // The layout is a <merge>: its views go straight into parent, which is the root.
    inflater.inflate(R.layout.chat_input_view, parent);
    // The lookups search parent because the merged views are now its children.
    return bind(parent);
  }

  @NonNull
  public static ChatInputViewBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out here, skipping the constructor, with id left at the view not
    // found.
    missingId: {
      id = R.id.chat_upload;
      ImageView chatUpload = ViewBindings.findChildViewById(rootView, id);
      if (chatUpload == null) {
        break missingId;
      }

      id = R.id.chat_input_text;
      EditText chatInputText = ViewBindings.findChildViewById(rootView, id);
      if (chatInputText == null) {
        break missingId;
      }

      id = R.id.chat_send;
      SendView chatSend = ViewBindings.findChildViewById(rootView, id);
      if (chatSend == null) {
        break missingId;
      }

      // When reached through inflate, rootView is the parent ViewGroup, so the cast holds; a View
      // passed directly to bind must be a ViewGroup too.
      return new ChatInputViewBinding((ViewGroup) rootView, chatUpload, chatInputText, chatSend);
    }
    // Only the first missing id is named; the ones after it are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the three text views that chatbar_view merges into a host view group.
 * inflate adds the layout's views to the parent and binds against that parent. bind alone works on
 * a host that already has them. Each id is checked in turn, and the first one absent stops binding
 * with a NullPointerException carrying its resource name.
 */
package com.daldario.cloud.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldario.cloud.ui.R;

/**
 * Binds chatbar_view, a merge into the chat bar: the agent, the transcript and the end-chat actions.
 */
public final class ChatbarViewBinding implements ViewBinding {
  /**
   * The host group that owns the merged views; chatbar_view supplies no root of its own.
   */
  @NonNull
  private final ViewGroup rootView;

  @NonNull
  public final TextView chatbarAgent;

  @NonNull
  public final TextView chatbarTranscript;

  @NonNull
  public final TextView chatbarEnd;

  private ChatbarViewBinding(@NonNull ViewGroup rootView, @NonNull TextView chatbarAgent,
      @NonNull TextView chatbarTranscript, @NonNull TextView chatbarEnd) {
    this.rootView = rootView;
    this.chatbarAgent = chatbarAgent;
    this.chatbarTranscript = chatbarTranscript;
    this.chatbarEnd = chatbarEnd;
  }

  @Override
  @NonNull
  public ViewGroup getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatbarViewBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // The layout is a <merge>: its views go straight into parent, which is the root.
    inflater.inflate(R.layout.chatbar_view, parent);
    // Binding against parent works because, after the merge, the text views are its children.
    return bind(parent);
  }

  @NonNull
  public static ChatbarViewBinding bind(@NonNull View rootView) {
    int id;
    // A break from this block skips the constructor call and leaves id at the view that was not
    // found.
    missingId: {
      id = R.id.chatbar_agent;
      TextView chatbarAgent = ViewBindings.findChildViewById(rootView, id);
      if (chatbarAgent == null) {
        break missingId;
      }

      id = R.id.chatbar_transcript;
      TextView chatbarTranscript = ViewBindings.findChildViewById(rootView, id);
      if (chatbarTranscript == null) {
        break missingId;
      }

      id = R.id.chatbar_end;
      TextView chatbarEnd = ViewBindings.findChildViewById(rootView, id);
      if (chatbarEnd == null) {
        break missingId;
      }

      // A view passed directly to bind must be a ViewGroup, or this cast throws
      // ClassCastException.
      return new ChatbarViewBinding((ViewGroup) rootView, chatbarAgent, chatbarTranscript, chatbarEnd);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

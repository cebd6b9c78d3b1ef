/*
 * Binds the bot_complete_view layout, whose root must be a FrameLayout, to its single autocomplete
 * input. inflate builds the tree and calls bind. bind finds the input by ID, or throws a
 * NullPointerException naming the missing ID.
 */
package com.daldario.cloud.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldario.cloud.ui.views.autocomplete.ChatAutocompleteView;

import com.daldario.cloud.ui.R;

/**
 * Binds bot_complete_view: the bot's input with suggestions.
 */
public final class BotCompleteViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ChatAutocompleteView completionInput;

  private BotCompleteViewBinding(@NonNull FrameLayout rootView, @NonNull ChatAutocompleteView completionInput) {
    this.rootView = rootView;
    this.completionInput = completionInput;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BotCompleteViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; it is attached below when attachToParent is
    // true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.bot_complete_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BotCompleteViewBinding bind(@NonNull View rootView) {
    // Keeps the ID being looked up, for the error message.
    int id;
    missingId: {
      id = R.id.completion_input;
      ChatAutocompleteView completionInput = ViewBindings.findChildViewById(rootView, id);
      if (completionInput == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; any other root type fails here.
      return new BotCompleteViewBinding((FrameLayout) rootView, completionInput);
    }
    // Reached only through the break, when completion_input is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

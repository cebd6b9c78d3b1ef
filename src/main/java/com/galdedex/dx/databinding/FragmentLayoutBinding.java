/*
 * Typed view binding for the fragment_layout resource. It holds the LinearLayout root and three
 * required children: the chat container, the chat toolbar and a progress bar. Both inflate
 * overloads inflate the layout and pass its root to bind. bind looks up each child by id and
 * throws if any is absent, so a built binding always has all four views non-null.
 */
package com.galdedex.dx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galdedex.dx.R;

public final class FragmentLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout chatContainer;

  @NonNull
  public final Toolbar chatToolbar;

  @NonNull
  public final ProgressBar waiting;

  private FragmentLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout chatContainer, @NonNull Toolbar chatToolbar,
      @NonNull ProgressBar waiting) {
    this.rootView = rootView;
    this.chatContainer = chatContainer;
    this.chatToolbar = chatToolbar;
    this.waiting = waiting;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here, and the root is added by hand below. Passing
    // attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLayoutBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the last id looked up, so breaking out of this labeled block reports exactly
    // the missing child. Children are checked container, toolbar, progress bar, and the first
    // absent one is reported.
    missingId: {
      id = R.id.chat_container;
      FrameLayout chatContainer = ViewBindings.findChildViewById(rootView, id);
      if (chatContainer == null) {
        break missingId;
      }

      id = R.id.chat_toolbar;
      Toolbar chatToolbar = ViewBindings.findChildViewById(rootView, id);
      if (chatToolbar == null) {
        break missingId;
      }

      id = R.id.waiting;
      ProgressBar waiting = ViewBindings.findChildViewById(rootView, id);
      if (waiting == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new FragmentLayoutBinding((LinearLayout) rootView, chatContainer, chatToolbar,
          waiting);
    }
    // The name has the form "package:type/entry", e.g. "com.galdedex.dx:id/waiting".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

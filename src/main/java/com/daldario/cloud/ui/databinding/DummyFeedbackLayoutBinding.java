/*
 * Gives typed access to the label and two answer views that dummy_feedback_layout merges into a
 * host view group. inflate puts the views into the parent and binds against it. bind alone serves
 * a host that already holds them. The first id not found ends binding with a NullPointerException
 * that names it.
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
 * Binds dummy_feedback_layout, a merge into the feedback view: the question and the two answers.
 */
public final class DummyFeedbackLayoutBinding implements ViewBinding {
  /**
   * The host group; the merged layout has no root view of its own.
   */
  @NonNull
  private final ViewGroup rootView;

  @NonNull
  public final TextView fbLabel;

  @NonNull
  public final TextView fbYes;

  @NonNull
  public final TextView fbNo;

  private DummyFeedbackLayoutBinding(@NonNull ViewGroup rootView, @NonNull TextView fbLabel, @NonNull TextView fbYes, @NonNull TextView fbNo) {
    this.rootView = rootView;
    this.fbLabel = fbLabel;
    this.fbYes = fbYes;
    this.fbNo = fbNo;
  }

  @Override
  @NonNull
  public ViewGroup getRoot() {
    return rootView;
  }

  @NonNull
  public static DummyFeedbackLayoutBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // The layout is a <merge>: its views go straight into parent, which is the root.
    inflater.inflate(R.layout.dummy_feedback_layout, parent);
    // parent is bound, since it now holds the merged views.
    return bind(parent);
  }

  @NonNull
  public static DummyFeedbackLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out with id still set, so the code after the block can name the
    // missing view.
    missingId: {
      id = R.id.fb_label;
      TextView fbLabel = ViewBindings.findChildViewById(rootView, id);
      if (fbLabel == null) {
        break missingId;
      }

      id = R.id.fb_yes;
      TextView fbYes = ViewBindings.findChildViewById(rootView, id);
      if (fbYes == null) {
        break missingId;
      }

      id = R.id.fb_no;
      TextView fbNo = ViewBindings.findChildViewById(rootView, id);
      if (fbNo == null) {
        break missingId;
      }

      // A view given straight to bind must be a ViewGroup for this cast to succeed.
      return new DummyFeedbackLayoutBinding((ViewGroup) rootView, fbLabel, fbYes, fbNo);
    }
    // Resolves the id to its resource name for the message; lookups after the failed one are not
    // made.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

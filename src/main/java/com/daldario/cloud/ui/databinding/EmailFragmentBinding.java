/*
 * Holds typed references to the label, text field and two buttons of email_fragment. Unlike the
 * chat screen's binding, there is only the three-argument inflate: it builds the layout
 * unattached, adds it to the parent when asked, and binds the root. bind checks the four ids in
 * order and throws a NullPointerException naming the first one missing.
 */
package com.daldario.cloud.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldario.cloud.ui.R;

/**
 * Binds email_fragment: the question, the email input, and the OK and cancel buttons.
 */
public final class EmailFragmentBinding implements ViewBinding {
  /**
   * The layout's root, a LinearLayout, returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emailLabel;

  @NonNull
  public final EditText emailEdit;

  @NonNull
  public final Button okBtn;

  @NonNull
  public final Button cancelBtn;

  /**
   * Private, so a binding only ever comes from bind once all four views have been found.
   */
  private EmailFragmentBinding(@NonNull LinearLayout rootView, @NonNull TextView emailLabel, @NonNull EditText emailEdit,
      @NonNull Button okBtn, @NonNull Button cancelBtn) {
    this.rootView = rootView;
    this.emailLabel = emailLabel;
    this.emailEdit = emailEdit;
    this.okBtn = okBtn;
    this.cancelBtn = cancelBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EmailFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false, the inflater returns the layout's own root, which is what gets
    // added and bound; parent only shapes its layout params.
    View root = inflater.inflate(R.layout.email_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EmailFragmentBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any failed lookup jump past the return to the error path, with id
    // set to the missing view.
    missingId: {
      id = R.id.email_label;
      TextView emailLabel = ViewBindings.findChildViewById(rootView, id);
      if (emailLabel == null) {
        break missingId;
      }

      id = R.id.email_edit;
      EditText emailEdit = ViewBindings.findChildViewById(rootView, id);
      if (emailEdit == null) {
        break missingId;
      }

      id = R.id.ok_btn;
      Button okBtn = ViewBindings.findChildViewById(rootView, id);
      if (okBtn == null) {
        break missingId;
      }

      id = R.id.cancel_btn;
      Button cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, as email_fragment's root is, or the cast throws
      // ClassCastException.
      return new EmailFragmentBinding((LinearLayout) rootView, emailLabel, emailEdit, okBtn, cancelBtn);
    }
    // Only the first absent id is reported; later ones are not looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

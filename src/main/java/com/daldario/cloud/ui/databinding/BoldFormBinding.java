/*
 * Binds the bold_form layout to typed fields: the form title, the fields container, the submit
 * button and a progress bar. inflate builds the view tree and hands it to bind. bind looks up each
 * required child by ID in a fixed order. If any child is missing, it breaks out of the labeled
 * block and throws a NullPointerException naming the missing ID.
 */
package com.daldario.cloud.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldario.cloud.ui.R;

/**
 * Binds bold_form: the form's title, its fields' container, the submit button and the progress
 * shown while a choice is verified.
 */
public final class BoldFormBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView formTitle;

  @NonNull
  public final LinearLayout formFieldsContainer;

  @NonNull
  public final Button formSubmitButton;

  @NonNull
  public final ProgressBar inProgress;

  /**
   * Private: instances come only from bind, after every view has been found.
   */
  private BoldFormBinding(@NonNull View rootView, @NonNull TextView formTitle, @NonNull LinearLayout formFieldsContainer,
      @NonNull Button formSubmitButton, @NonNull ProgressBar inProgress) {
    this.rootView = rootView;
    this.formTitle = formTitle;
    this.formFieldsContainer = formFieldsContainer;
    this.formSubmitButton = formSubmitButton;
    this.inProgress = inProgress;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static BoldFormBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the parent supply layout params without
    // attaching the view yet.
    View root = inflater.inflate(R.layout.bold_form, parent, false);
    // With attachToParent true, parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BoldFormBinding bind(@NonNull View rootView) {
    // Holds the ID looked up last, so the error after the block can name the view that was
    // missing.
    int id;
    // A break jumps past the return to the error, so reaching the return means all four views were
    // found.
    missingId: {
      id = R.id.form_title;
      // The search covers the root's children and their descendants, not the root itself.
      TextView formTitle = ViewBindings.findChildViewById(rootView, id);
      if (formTitle == null) {
        break missingId;
      }

      id = R.id.form_fields_container;
      LinearLayout formFieldsContainer = ViewBindings.findChildViewById(rootView, id);
      if (formFieldsContainer == null) {
        break missingId;
      }

      id = R.id.form_submit_button;
      Button formSubmitButton = ViewBindings.findChildViewById(rootView, id);
      if (formSubmitButton == null) {
        break missingId;
      }

      id = R.id.in_progress;
      ProgressBar inProgress = ViewBindings.findChildViewById(rootView, id);
      if (inProgress == null) {
        break missingId;
      }

      return new BoldFormBinding(rootView, formTitle, formFieldsContainer, formSubmitButton, inProgress);
    }
    // Turns the ID into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

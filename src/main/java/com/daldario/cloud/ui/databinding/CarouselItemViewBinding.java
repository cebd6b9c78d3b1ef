/*
 * Binds the carousel_item_view merge layout, which makes up a carousel item's card, into a
 * caller-supplied parent. That parent becomes the root. The card holds a constraint layout, a
 * rounded thumbnail, a text container with title and description, and an options container.
 * inflate merges the views into the parent and binds against it. bind looks up the six views by ID
 * in layout order and throws a NullPointerException naming the first one missing.
 */
package com.daldario.cloud.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldario.cloud.ui.views.carousel.RoundedImageView;

import com.daldario.cloud.ui.R;

/**
 * Binds carousel_item_view, a merge into a carousel item's card: its thumbnail, title, description and options.
 */
public final class CarouselItemViewBinding implements ViewBinding {
  @NonNull
  private final ViewGroup rootView;

  @NonNull
  public final ConstraintLayout cItemConstraint;

  @NonNull
  public final RoundedImageView cItemThumb;

  @NonNull
  public final LinearLayout cItemTextContainer;

  @NonNull
  public final TextView cItemTitle;

  @NonNull
  public final TextView cItemDescription;

  @NonNull
  public final LinearLayout cItemOptionsContainer;

  /**
   * Private: built only by bind once all six views are found.
   */
  private CarouselItemViewBinding(@NonNull ViewGroup rootView, @NonNull ConstraintLayout cItemConstraint, @NonNull RoundedImageView cItemThumb, @NonNull LinearLayout cItemTextContainer, @NonNull TextView cItemTitle, @NonNull TextView cItemDescription, @NonNull LinearLayout cItemOptionsContainer) {
    this.rootView = rootView;
    this.cItemConstraint = cItemConstraint;
    this.cItemThumb = cItemThumb;
    this.cItemTextContainer = cItemTextContainer;
    this.cItemTitle = cItemTitle;
    this.cItemDescription = cItemDescription;
    this.cItemOptionsContainer = cItemOptionsContainer;
  }

  @Override
  @NonNull
  public ViewGroup getRoot() {
    return rootView;
  }

  @NonNull
  public static CarouselItemViewBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // The layout is a <merge>: its views go straight into parent, which is the root.
    inflater.inflate(R.layout.carousel_item_view, parent);
    // The lookups run over the parent's children, so earlier children with the same IDs could be
    // found first.
    return bind(parent);
  }

  @NonNull
  public static CarouselItemViewBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up, so the error after the block can name it.
    int id;
    // Each missing view breaks out to the error; falling through to the return means all six were
    // found.
    missingId: {
      id = R.id.c_item_constraint;
      ConstraintLayout cItemConstraint = ViewBindings.findChildViewById(rootView, id);
      if (cItemConstraint == null) {
        break missingId;
      }

      id = R.id.c_item_thumb;
      RoundedImageView cItemThumb = ViewBindings.findChildViewById(rootView, id);
      if (cItemThumb == null) {
        break missingId;
      }

      id = R.id.c_item_text_container;
      LinearLayout cItemTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (cItemTextContainer == null) {
        break missingId;
      }

      id = R.id.c_item_title;
      TextView cItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (cItemTitle == null) {
        break missingId;
      }

      id = R.id.c_item_description;
      TextView cItemDescription = ViewBindings.findChildViewById(rootView, id);
      if (cItemDescription == null) {
        break missingId;
      }

      id = R.id.c_item_options_container;
      LinearLayout cItemOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (cItemOptionsContainer == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a ViewGroup.
      return new CarouselItemViewBinding((ViewGroup) rootView, cItemConstraint, cItemThumb, cItemTextContainer, cItemTitle, cItemDescription, cItemOptionsContainer);
    }
    // Resolves the missing ID to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

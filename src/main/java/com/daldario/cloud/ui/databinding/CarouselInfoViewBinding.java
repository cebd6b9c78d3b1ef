/*
 * Binds the carousel_info_view merge layout, made of an icon and a text view, into a
 * caller-supplied parent. That parent becomes the binding's root. inflate adds the merged views
 * straight into the parent and then binds against it. bind finds both views by ID, or throws a
 * NullPointerException naming the first one missing.
 */
package com.daldario.cloud.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daldario.cloud.ui.R;
import com.daldario.cloud.ui.views.chatelement.BubbleContentView;

/**
 * Binds carousel_info_view, a merge into the carousel info view: the icon and the text.
 */
public final class CarouselInfoViewBinding implements ViewBinding {
  @NonNull
  private final ViewGroup rootView;

  @NonNull
  public final ImageView crInfoIcon;

  @NonNull
  public final BubbleContentView crInfoText;

  private CarouselInfoViewBinding(@NonNull ViewGroup rootView, @NonNull ImageView crInfoIcon, @NonNull BubbleContentView crInfoText) {
    this.rootView = rootView;
    this.crInfoIcon = crInfoIcon;
    this.crInfoText = crInfoText;
  }

  @Override
  @NonNull
  public ViewGroup getRoot() {
    return rootView;
  }

  @NonNull
  public static CarouselInfoViewBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // The layout is a <merge>: its views go straight into parent, which is the root.
    inflater.inflate(R.layout.carousel_info_view, parent);
    // The lookups search all of parent's children, including any it held before this inflate.
    return bind(parent);
  }

  @NonNull
  public static CarouselInfoViewBinding bind(@NonNull View rootView) {
    // Keeps the ID being looked up, for the error message.
    int id;
    missingId: {
      id = R.id.cr_info_icon;
      ImageView crInfoIcon = ViewBindings.findChildViewById(rootView, id);
      if (crInfoIcon == null) {
        break missingId;
      }

      id = R.id.cr_info_text;
      BubbleContentView crInfoText = ViewBindings.findChildViewById(rootView, id);
      if (crInfoText == null) {
        break missingId;
      }

      // The cast requires bind's argument to be a ViewGroup.
      return new CarouselInfoViewBinding((ViewGroup) rootView, crInfoIcon, crInfoText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

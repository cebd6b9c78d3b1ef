package com.daldario.cloud.ui.views.adapters;

import android.view.View;

import androidx.annotation.Nullable;

/**
 * A part of an element that is shown by a view: by default the part is the view itself.
 */
public interface ViewContainer {
    @Nullable
    default View getView() {
        return this instanceof View ? (View) this : null;
    }

    /** Resets the part before it shows something else. */
    default void clear() {
    }
}

/*
 * Binds the views of the wearable confirmation dialog layout. inflate expands the layout and
 * passes its root to bind, which looks up the two image buttons and the two text views by id and
 * holds them, with the root, in final fields. Attaching to a parent, when requested, is a separate
 * addView after inflation. A missing view makes bind throw a NullPointerException that names the
 * first absent id.
 */
package com.sytezo.frameworks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.wear.widget.BoxInsetLayout;

import com.sytezo.frameworks.R;

public final class WearableConfirmationDialogBinding implements ViewBinding {
  @NonNull
  private final BoxInsetLayout rootView;

  @NonNull
  public final ImageButton btnCancel;

  @NonNull
  public final ImageButton btnOk;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView title;

  private WearableConfirmationDialogBinding(@NonNull BoxInsetLayout rootView,
      @NonNull ImageButton btnCancel, @NonNull ImageButton btnOk, @NonNull TextView description,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.description = description;
    this.title = title;
  }

  @Override
  @NonNull
  public BoxInsetLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WearableConfirmationDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WearableConfirmationDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout root itself rather than the parent, while
    // the parent still supplies the root's layout parameters.
    View root = inflater.inflate(R.layout.wearable_confirmation_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WearableConfirmationDialogBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so after breaking out of this labelled block, id
    // names the view that was missing.
    missingId: {
      id = R.id.btn_cancel;
      ImageButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      ImageButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a BoxInsetLayout.
      return new WearableConfirmationDialogBinding((BoxInsetLayout) rootView, btnCancel, btnOk,
          description, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * An integer preference edited in a dialog that shows a large value label above a seek bar. The
 * seek bar runs from 0 to max - min, and adding min to the progress gives the value, so with min
 * 10 and max 50, progress 0 to 40 maps to 10 to 50. Dragging updates value and the label once the
 * change listener accepts. OK persists value, and Cancel restores the value the dialog opened
 * with. Title, message, suffix and bounds come from XML attributes given either as literals or as
 * resource references.
 */
package com.sytezo.frameworks.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.sytezo.frameworks.R;

public class SliderDialogPreference extends Preference {
  private final Context context;
  private final String title;
  private final String dialogMessage;
  private final String suffix;
  private final int max;
  private final int min;
  // Guards against reentrant handling of progress changes made while handling one.
  private boolean ignoreProgressChangedEvent = false;
  private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  private int value;
  private int initialValue;

  public SliderDialogPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    this.context = context;

    this.title = this.getAttributeString(context, attrs, ANDROID_NS, "title");
    this.dialogMessage = this.getAttributeString(context, attrs, ANDROID_NS, "summary");
    this.suffix = this.getAttributeString(context, attrs, ANDROID_NS, "text");
    this.max = this.getAttributeInt(context, attrs, ANDROID_NS, "max", 100);
    // min is read with no namespace, unlike the other attributes, which use the android namespace.
    this.min = this.getAttributeInt(context, attrs, null, "min", 0);

    // Starts at the XML default or min. onSetInitialValue may later replace it with the persisted
    // value.
    this.value = this.getAttributeInt(context, attrs, ANDROID_NS, "defaultValue", this.min);
  }

  private String getAttributeString(Context context, AttributeSet attrs, String namespace, String name) {
    // A value of -1 means the attribute is not a resource reference, so the literal string is
    // returned, or null when the attribute is absent.
    int resourceId = attrs.getAttributeResourceValue(namespace, name, -1);
    if (resourceId == -1)
      return attrs.getAttributeValue(namespace, name);
    else
      return context.getString(resourceId);
  }

  private int getAttributeInt(Context context, AttributeSet attrs, String namespace, String name, int defaultValue) {
    int resourceId = attrs.getAttributeResourceValue(namespace, name, -1);
    if (resourceId == -1)
      return attrs.getAttributeIntValue(namespace, name, defaultValue);
    else
      return context.getResources().getInteger(resourceId);
  }

  @Override
  protected void onClick() {
    (new AlertDialog.Builder(this.context) //
      .setTitle(this.title) //
      .setMessage(this.dialogMessage) //
      .setPositiveButton(context.getString(R.string.ok), (dialog, which) -> persistInt(value)) //
      .setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> value = initialValue) //
      .setView(this.onCreateView())) //
      .create() //
      .show();
  }

  public View onCreateView() {
    LinearLayout.LayoutParams params = null;
    LinearLayout layout = new LinearLayout(this.context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(6, 6, 6, 6);

    final TextView statusText = new TextView(this.context);
    statusText.setGravity(Gravity.CENTER_HORIZONTAL);
    statusText.setTextSize(32);

    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layout.addView(statusText, params);

    final SeekBar seekBar = new SeekBar(this.context);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int newValue, boolean fromTouch) {
        // See #ignoreProgressChangedEvent declaration for an explanation of its use.
        if (ignoreProgressChangedEvent || !fromTouch)
          return;

        ignoreProgressChangedEvent = true;

        try {
          int newSelectedValue = getValueFromProgress(newValue);

          // Clamp to the allowed range.
          if (newSelectedValue > max)
            newSelectedValue = max;
          else if (newSelectedValue < min)
            newSelectedValue = min;

          // When the listener vetoes, value stays unchanged and the thumb moves back to match it.
          if (!callChangeListener(newSelectedValue)) {
            seekBar.setProgress(getProgressFromValue(value));
            return;
          }

          value = newSelectedValue;

          setStatusText(statusText, value);
        } finally {
          ignoreProgressChangedEvent = false;
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layout.addView(seekBar, params);

    // The dialog opens on the persisted value when persistence is on, falling back to the
    // in-memory value, and keeps it for Cancel.
    this.initialValue = this.value;

    if (this.shouldPersist())
      this.initialValue = this.getPersistedInt(this.value);

    this.value = this.initialValue;

    // Progress is zero-based, so the bar needs max - min steps to cover min to max.
    seekBar.setMax(this.max - this.min);
    seekBar.setProgress(getProgressFromValue(this.value));

    setStatusText(statusText, this.value);

    return layout;
  }

  private void setStatusText(TextView statusText, int value) {
    // The suffix is appended with no space, so 42 with suffix "%" shows "42%".
    statusText.setText(suffix == null ? String.valueOf(value) : String.valueOf(value).concat(this.suffix));
  }

  @Override
  protected void onSetInitialValue(Object defaultValue) {
    // Uses the persisted int, falling back to the given default or to min when none was given.
    this.value = this.getPersistedInt(defaultValue == null ? this.min : (Integer) defaultValue);
  }

  public int getValue() {
    return this.value;
  }

  private int getValueFromProgress(int progress) {
    return progress + this.min;
  }

  private int getProgressFromValue(int value) {
    return value - this.min;
  }
}

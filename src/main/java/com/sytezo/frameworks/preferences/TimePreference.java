/*
 * A time-of-day preference stored as an int count of seconds. Opening the dialog creates a
 * TimePicker and loads it from the persisted value. On a positive close, the picker's hour and
 * minute are turned into seconds through TimeSpan, offered to the change listener, and then
 * persisted. The summary shows the seconds as a clock time in the device's time format.
 */
package com.sytezo.frameworks.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.sytezo.frameworks.common.TimeSpan;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimePreference extends DialogPreference {
  protected static final String TAG = TimePreference.class.getName();

  private int totalSeconds = 0;

  private TimePicker picker = null;

  public TimePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected View onCreateDialogView() {
    picker=new TimePicker(getContext());
    // picker is created first because updateControls fills the picker only when it is non-null.
    setTotalSeconds(shouldPersist() ? getPersistedInt(totalSeconds) : totalSeconds);
    return picker;
  }

  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);
    updateControls();
  }

  @Override
  protected void onDialogClosed(boolean isStateSaved) {
    super.onDialogClosed(isStateSaved);
    if (isStateSaved) {
      int newTotalSeconds = (int)(new TimeSpan(picker.getCurrentHour(), picker.getCurrentMinute()).getTotalSeconds());
      if (callChangeListener(newTotalSeconds)) {
        totalSeconds = newTotalSeconds;
        setSummary(getSummary());
        persistInt(totalSeconds);
        notifyChanged();
      }
    }
  }

  @Override
  protected Object onGetDefaultValue(TypedArray attribs, int index) {
    // The XML default is read as a whole number of seconds, with the current field value as the
    // fallback.
    return(attribs.getInteger(index, this.totalSeconds));
  }

  @Override
  protected void onSetInitialValue(boolean restore, Object defaultValue) {
    // When restoring, the persisted int is used. Otherwise the XML default is used, or the current
    // totalSeconds when no default is given.
    totalSeconds = (restore ? getPersistedInt((Integer) (defaultValue == null ? totalSeconds : defaultValue)) : (Integer) (defaultValue == null ? totalSeconds : defaultValue));
  }

  @Override
  public CharSequence getSummary() {
    DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(getContext());
    // Formatting in GMT treats the seconds as time since midnight with no zone shift, so 27000
    // seconds shows as 7:30.
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return dateFormat.format(new Date(totalSeconds * TimeSpan.MILLISECONDS_IN_SECOND));
  }

  private void setTotalSeconds(int totalSeconds) {
    this.totalSeconds = totalSeconds;
    updateControls();
  }

  private void updateControls() {
    if (picker != null) {
      TimeSpan ts = new TimeSpan(totalSeconds * TimeSpan.MILLISECONDS_IN_SECOND);
      picker.setCurrentHour(ts.getHours());
      picker.setCurrentMinute(ts.getMinutes());
    }

    setSummary(getSummary());
  }
}

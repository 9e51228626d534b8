/*
 * A checkbox preference whose title can wrap over several lines. Each constructor hands its
 * arguments unchanged to the superclass, and binding turns off single-line mode on the title view
 * after the standard binding has run.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
  public CustomCheckboxPreference(Context context) {
    super(context);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                  int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    TextView title = (TextView) holder.findViewById(android.R.id.title);
    // If the bound layout has no view with the platform title ID, nothing is changed and the title
    // keeps its default line mode.
    if (title != null) {
      title.setSingleLine(false);
    }
  }
}

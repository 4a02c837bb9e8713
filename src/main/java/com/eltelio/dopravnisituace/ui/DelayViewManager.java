/*
 * Wraps a delay panel view and fills its text and tints its clock icon from a section's delay
 * data. The constructor looks up the text and icon children once. setData, setVisibility and
 * setOnClickListener then act on those views and on the panel.
 */
package com.eltelio.dopravnisituace.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.eltelio.dopravnisituace.R;
import com.eltelio.dopravnisituace.dto.HighwaySectionDelayTime;

public class DelayViewManager {
    RelativeLayout rlDelayViewPanel;
    TextView tvDelayTime;
    ImageView ivClockIcon;

    public DelayViewManager(RelativeLayout rlDelayViewPanel) {
        this.rlDelayViewPanel = rlDelayViewPanel;

        tvDelayTime = rlDelayViewPanel.findViewById(R.id.tvDelayTime);
        ivClockIcon = rlDelayViewPanel.findViewById(R.id.ivClockIcon);
    }

    public void setVisibility(int visibility){
        rlDelayViewPanel.setVisibility(visibility);
    }

    public void setData(HighwaySectionDelayTime highwaySectionDelayTime) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
        // colour must be in a form such as "#RRGGBB".
        int color = Color.parseColor(highwaySectionDelayTime.getColor());
        tvDelayTime.setText(getSSForDelayTime(highwaySectionDelayTime.getDescription(), highwaySectionDelayTime.getTime(), color));

        Drawable clockIcon = ivClockIcon.getDrawable();
        DrawableCompat.setTint(clockIcon, color);
    }

    private SpannableString getSSForDelayTime(String desc, String time, int color) {
        // The whole text is bold and only the time part is coloured. Example: "Delay" and "15 min"
        // give "Delay 15 min", bold over 0 to 12 and coloured over 6 to 12.
        SpannableString ss = new SpannableString(desc + " " + time);
        ss.setSpan(new StyleSpan(Typeface.BOLD),0, desc.length() + time.length() +1,0);
        ss.setSpan(new ForegroundColorSpan(color), desc.length() + 1, desc.length() + 1 + time.length() , 0);

        return ss;
    }

    public void setOnClickListener(View.OnClickListener onClickListener){
        rlDelayViewPanel.setOnClickListener(onClickListener);
    }
}

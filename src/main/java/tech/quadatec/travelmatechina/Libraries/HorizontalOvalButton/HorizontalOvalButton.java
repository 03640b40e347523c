/*
 * The one-argument constructor delegates to the two-argument one, so buttons made in code and from
 * XML get the same rounded primary background and white text.
 */
package tech.quadatec.travelmatechina.Libraries.HorizontalOvalButton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import tech.quadatec.travelmatechina.R;

/**
 * A wide button with fully rounded ends in the app's primary colour, such as the call buttons.
 */
public class HorizontalOvalButton extends AppCompatButton {

    public HorizontalOvalButton(Context context) {
        this(context, null);
    }

    public HorizontalOvalButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        GradientDrawable oval = new GradientDrawable();
        oval.setColor(ContextCompat.getColor(context, R.color.primary));
        // Far more than half of any usual button height; GradientDrawable clamps it, so the ends
        // become full semicircles whatever the height.
        oval.setCornerRadius(1000);
        setBackground(oval);
        setTextColor(Color.WHITE);
    }
}

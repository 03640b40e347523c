// Stand-in for the unserved library numberpicker (com.travijuu.numberpicker.library): written from this app's calls.
package com.travijuu.numberpicker.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.travijuu.numberpicker.library.Enums.ActionEnum;
import com.travijuu.numberpicker.library.Interface.ValueChangedListener;

/**
 * A value between 1 and a maximum, shown between a minus and a plus button.
 */
public class NumberPicker extends LinearLayout {
    private static final int MIN = 1;

    private final TextView valueView;
    private int max = Integer.MAX_VALUE;
    private int value = MIN;
    private ValueChangedListener valueChangedListener;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        Button minusButton = new Button(context);
        minusButton.setText("-");
        minusButton.setOnClickListener(v -> change(value - 1, ActionEnum.DECREMENT));

        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER);
        valueView.setMinEms(2);
        valueView.setText(String.valueOf(value));

        Button plusButton = new Button(context);
        plusButton.setText("+");
        plusButton.setOnClickListener(v -> change(value + 1, ActionEnum.INCREMENT));

        addView(minusButton);
        addView(valueView);
        addView(plusButton);
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setValue(int value) {
        this.value = value;
        valueView.setText(String.valueOf(value));
    }

    public void setValueChangedListener(ValueChangedListener valueChangedListener) {
        this.valueChangedListener = valueChangedListener;
    }

    private void change(int newValue, ActionEnum action) {
        if (newValue < MIN || newValue > max) {
            return;
        }
        setValue(newValue);
        if (valueChangedListener != null) {
            valueChangedListener.valueChanged(newValue, action);
        }
    }
}

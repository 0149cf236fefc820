package com.zalnelia.components.material_widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * Radio button tinted from the app theme (used in layouts by its full name).
 */
public class RadioButton extends AppCompatRadioButton {

    /**
     * These mirror the View constructors; layout inflation calls the two-argument one.
     */
    public RadioButton(Context context) {
        super(context);
    }

    public RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

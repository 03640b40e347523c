// Stand-in for the unserved pre-AndroidX support class android.support.v7.widget.AppCompatEditText,
// the superclass MaterialEditText 2.1.4 extends: it hands everything to the AndroidX class.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's AppCompatEditText, as the AndroidX one.
 */
public class AppCompatEditText extends androidx.appcompat.widget.AppCompatEditText {

    public AppCompatEditText(Context context) {
        super(context);
    }

    public AppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

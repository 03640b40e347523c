// Stand-in for the unserved library fancybuttons (mehdi.sakout.fancybuttons): written from this app's calls.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import tech.quadatec.travelmatechina.R;

/**
 * A clickable button showing the text of its fb_text layout attribute.
 */
public class FancyButton extends LinearLayout {

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);

        TextView textView = new TextView(context);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FancyButton);
        textView.setText(attributes.getString(R.styleable.FancyButton_fb_text));
        attributes.recycle();
        addView(textView);
    }
}

package tech.quadatec.travelmatechina.Libraries;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

/**
 * A button that shows the progress of the request it started: a waiting state, then success or
 * failure, each in its own colour. The listener hears when the success or failure state has been
 * shown for a moment; a failure then turns back into the plain button.
 */
public class LoadingButton extends AppCompatButton {

    public enum AnimationType {
        SUCCESSFUL,
        FAILED
    }

    public interface AnimationEndListener {
        void onAnimationEnd(AnimationType type);
    }

    private static final long ANIMATION_DURATION = 400;

    private final CharSequence label;
    private AnimationEndListener animationEndListener;

    public LoadingButton(Context context) {
        this(context, null);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = getText();
    }

    public void setAnimationEndListener(AnimationEndListener animationEndListener) {
        this.animationEndListener = animationEndListener;
    }

    public void startLoading() {
        setEnabled(false);
        showState("…", Color.GRAY);
    }

    public void loadingSuccessful() {
        showState("✓", Color.rgb(46, 125, 50));
        endAnimation(AnimationType.SUCCESSFUL);
    }

    public void loadingFailed() {
        showState("✗", Color.rgb(198, 40, 40));
        endAnimation(AnimationType.FAILED);
    }

    public void reset() {
        setText(label);
        ViewCompat.setBackgroundTintList(this, null);
        setEnabled(true);
    }

    private void showState(String text, int color) {
        setText(text);
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color));
    }

    private void endAnimation(final AnimationType type) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (type == AnimationType.FAILED) {
                    reset();
                }
                if (animationEndListener != null) {
                    animationEndListener.onAnimationEnd(type);
                }
            }
        }, ANIMATION_DURATION);
    }
}

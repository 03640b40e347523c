// Stand-in for the unserved library circularprogressindicator (antonkozyriatskyi.circularprogressindicator):
// written from this app's calls.
package antonkozyriatskyi.circularprogressindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top for progress against max, with the progress as text inside.
 */
public class CircularProgressIndicator extends View {

    /**
     * Turns the progress into the text shown inside the ring.
     */
    public interface ProgressTextAdapter {
        String formatText(double currentProgress);
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private final float strokeWidth;
    private double progress;
    private double maxProgress = 100;
    private ProgressTextAdapter progressTextAdapter;

    public CircularProgressIndicator(Context context) {
        this(context, null);
    }

    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        // The attributes go only to View here; the library's own XML attributes, such as
        // progressColor, textSize and direction, are never read, so colours and sizes stay fixed.
        super(context, attrs);
        strokeWidth = 6 * context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(double current, double max) {
        progress = current;
        maxProgress = max;
        // Redraws at once, without the change animation the library runs by default.
        invalidate();
    }

    public double getProgress() {
        return progress;
    }

    public void setMaxProgress(double max) {
        maxProgress = max;
        invalidate();
    }

    public double getMaxProgress() {
        return maxProgress;
    }

    public void setProgressTextAdapter(ProgressTextAdapter progressTextAdapter) {
        this.progressTextAdapter = progressTextAdapter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height) - strokeWidth;
        float centerX = getPaddingLeft() + width / 2;
        float centerY = getPaddingTop() + height / 2;
        ringBounds.set(centerX - size / 2, centerY - size / 2, centerX + size / 2, centerY + size / 2);

        ringPaint.setColor(Color.LTGRAY);
        canvas.drawOval(ringBounds, ringPaint);
        ringPaint.setColor(Color.rgb(0x30, 0x7F, 0xE0));
        canvas.drawArc(ringBounds, -90, (float) (360 * progress / maxProgress), false, ringPaint);

        String text = progressTextAdapter != null ? progressTextAdapter.formatText(progress) : String.valueOf((int) progress);
        textPaint.setTextSize(size / 4);
        canvas.drawText(text, centerX, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}

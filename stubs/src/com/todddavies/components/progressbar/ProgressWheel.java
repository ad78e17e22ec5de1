// Stand-in for Todd Davies' ProgressWheel (com.github.Todd-Davies:ProgressWheel, JitPack, not on Maven Central).
// A circular progress view: a bar of barLength degrees spins, or shows progress in degrees (0-360), with a centred text.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {
    private static final int SPIN_STEP = 10;
    private static final long FRAME_DELAY_MS = 16;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private int barLength = 60;
    private int progress = 0;
    private boolean spinning = false;
    private String text = "";

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // XML attributes are not read, so colours and sizes keep init's fixed values; the real
        // view parses its ProgressWheel styleable attributes here.
        init();
    }

    private void init() {
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(8f);
        barPaint.setColor(0xFFFFFFFF);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(24f);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBarLength(int barLength) {
        this.barLength = barLength;
    }

    /** Progress in degrees; stops spinning. */
    public void setProgress(int progress) {
        spinning = false;
        this.progress = progress;
        invalidate();
    }

    public void setText(String text) {
        // The text is drawn as one line here; the real view splits it on newlines and draws each
        // line.
        this.text = text == null ? "" : text;
        invalidate();
    }

    public void startSpinning() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        progress = 0;
        invalidate();
    }

    public boolean isSpinning() {
        return spinning;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = barPaint.getStrokeWidth() / 2f;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        if (spinning) {
            canvas.drawArc(bounds, progress - 90, barLength, false, barPaint);
            progress = (progress + SPIN_STEP) % 360;
            postInvalidateDelayed(FRAME_DELAY_MS);
        } else {
            canvas.drawArc(bounds, -90, progress, false, barPaint);
        }
        float textY = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.centerX(), textY, textPaint);
    }
}

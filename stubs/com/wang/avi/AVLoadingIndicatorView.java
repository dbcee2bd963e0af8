// Stand-in for com.wang.avi.AVLoadingIndicatorView (not served): a small View that shows it is busy
// with three dots pulsing in turn while it is visible.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    private static final long FRAME_MS = 150;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mFrame = 0;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mFrame = (mFrame + 1) % 3;
            invalidate();
            if (getVisibility() == VISIBLE && isAttachedToWindow()) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    /**
     * The attributes reach only View: this stub ignores any indicator name or color set in XML and
     * always draws white dots, whereas the library reads its own attributes.
     */
    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restart();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mTick);
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        restart();
    }

    private void restart() {
        removeCallbacks(mTick);
        if (getVisibility() == VISIBLE && isAttachedToWindow()) {
            postDelayed(mTick, FRAME_MS);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float step = getWidth() / 3f;
        float radius = Math.min(step, getHeight()) / 4f;
        for (int i = 0; i < 3; i++) {
            mPaint.setAlpha(i == mFrame ? 255 : 90);
            canvas.drawCircle(step * i + step / 2f, getHeight() / 2f, radius, mPaint);
        }
    }
}

// Stand-in for the DottedProgressBar library (not served by the registries here): a row of
// dots, one of them lit, the lit dot moving on while the bar is started.
package com.trncic.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DottedProgressBar extends View {
    private static final int DOTS = 5;
    private static final long STEP_MS = 300;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int active = 0;
    private boolean running = false;
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            active = (active + 1) % DOTS;
            invalidate();
            if (running) postDelayed(this, STEP_MS);
        }
    };

    public DottedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startProgress() {
        if (!running) {
            running = true;
            postDelayed(step, STEP_MS);
        }
    }

    public void stopProgress() {
        running = false;
        removeCallbacks(step);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) DOTS;
        float radius = Math.min(cell, getHeight()) / 4f;
        for (int i = 0; i < DOTS; i++) {
            paint.setColor(i == active ? 0xFFE07A10 : 0xFF5A6A7C);
            canvas.drawCircle(cell * i + cell / 2f, getHeight() / 2f, radius, paint);
        }
    }
}

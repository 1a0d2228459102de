/*
 * Draws a ring gauge: a 300-degree track arc in mColor, a progress arc in mPercentColor over it
 * whose length follows the percentage, a centred main text, and a tip string from resources below
 * it. Callers drive it through setPercentage and setText, each of which only stores the value and
 * calls invalidate so onDraw repaints from the fields.
 */
package com.zalleto.thinkark.audiohelper.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.zalleto.thinkark.audiohelper.R;

public class CircleView extends View {
    private static final String TAG = "CircleView";

    private Paint mPaint;
    private Paint mTextPaint;
    /**
     * On a 0 to 100 scale and 0 at construction, so only the track shows until setPercentage is
     * called.
     */
    private float mPercent;
    private int mPercentColor;
    private int mColor;
    /**
     * Null until setText, in which case onDraw skips it and draws only the tip.
     */
    private String mText;
    private String mTextTip;

    public CircleView(Context context) {
        super(context);
        init(context);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = 0;
        int measuredHeight = 0;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        switch (widthMode) {
            case MeasureSpec.AT_MOST:
                measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
                break;

            // With no parent constraint the view falls back to 300 pixels; AT_MOST and EXACTLY
            // both take the spec size.
            case MeasureSpec.UNSPECIFIED:
                measuredWidth = 300;
                break;

            case MeasureSpec.EXACTLY:
                measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
                break;

            default:
                return;
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
                break;

            case MeasureSpec.UNSPECIFIED:
                measuredHeight = 300;
                Log.e(TAG, "MeasureSpec.UNSPECIFIED, measuredheight: " + MeasureSpec.getSize(heightMeasureSpec));
                break;

            case MeasureSpec.EXACTLY:
                measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
                break;

            default:
                return;
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth(); //width of view control
        int height = getHeight();

        // Canvas angles run clockwise from three o'clock, so starting at -240 and sweeping 300
        // leaves a 60-degree gap centred at the bottom.
        int startAngle = -240;
        int sweepAngle = 300;

        mPaint.setShader(null);
        mPaint.setStrokeWidth(20);

        mPaint.setColor(mColor);
        // With a 20-pixel stroke, half the stroke lies outside the rectangle, so the 10-pixel left
        // and top inset puts the stroke's outer edge on the view border.
        RectF rectF = new RectF(10, 10, width - 20, height - 20);
        canvas.drawArc(rectF, startAngle, sweepAngle, false, mPaint);

        mPaint.setColor(mPercentColor);
        // Progress scales the full sweep, e.g. mPercent 50 gives 300 * 50 / 100 = 150 degrees
        // drawn from the same start angle.
        float progressSweepAngle = sweepAngle * mPercent / 100;
        canvas.drawArc(rectF, startAngle, progressSweepAngle, false, mPaint);

        if (mText != null) {
            mTextPaint.setTextSize(45);
            float textWidth = mTextPaint.measureText(mText);
            // x centres the measured width; the baseline sits at half the height using integer
            // division, e.g. 301 gives 150, and the tip below uses two thirds.
            canvas.drawText(mText, (width - textWidth) / 2, height * 1 / 2, mTextPaint);
        }

        if (mTextTip != null) {
            mTextPaint.setTextSize(35);
            float textTipWidth = mTextPaint.measureText(mTextTip);
            canvas.drawText(mTextTip, (width - textTipWidth) / 2, height * 2 / 3, mTextPaint);
        }
    }

    private void init(Context context) {
        mPercentColor = context.getResources().getColor(R.color.text_color_yellow);
        mColor = context.getResources().getColor(R.color.text_color_white);
        mTextTip = context.getResources().getString(R.string.remain_data);
        mPercent = 0;

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);

        mTextPaint = new Paint();
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStrokeWidth(2);
        mTextPaint.setColor(mColor);
    }

    /**
     * Percent is not clamped; 100 fills the whole 300-degree track.
     */
    public void setPercentage(float percent) {
        mPercent = percent;

        invalidate();
    }

    public void setText(String text) {
        mText = text;

        invalidate();
    }
}

/*
 * Draws a filled box with up to three horizontally centred lines stacked downward: a title in
 * mTextColor, then a price and an expiry line in black. setText measures the strings once, caches
 * each line's width and bounds height, and derives the preferred size from them plus fixed
 * paddings and gaps before requesting layout and a redraw. onMeasure reports that cached size
 * unless the parent fixes the size exactly. onDraw reuses the cached widths to centre each line
 * and a running y position to stack them.
 */
package com.zalleto.thinkark.audiohelper.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.zalleto.thinkark.audiohelper.R;

public class RoundTextView extends View {
    private static final String TAG = "RoundTextView";

    private Paint mPaint;
    private Paint mTextPaint;
    private int mBkColor;
    private int mTextColor;
    private String mText;   //show text top
    private String mTextPrice;  //show text price
    private String mTextExpire;  //show text expire
    private int mTextSize;
    private int mTextPriceSize;
    private int mTextExpireSize;
    private int mWidth;         //view width: widest text + mPaddingLeft + mPaddingRight
    private int mHeight;        //view height: text heights + paddings + gaps
    private int mTextWidth;
    private int mTextPriceWidth;
    private int mTextExpireWidth;
    private int mTextHeight;
    private int mTextPriceHeight;
    private int mTextExpireHeight;
    /**
     * Extra vertical space above the price line; mTextExpireGap does the same above the expiry
     * line, and both count toward mHeight.
     */
    private int mTextPriceGap;
    private int mTextExpireGap;

    private int mPaddingTop;        //view padding top
    private int mPaddingBottom;     //view padding bottom
    private int mPaddingLeft;       //view padding left
    private int mPaddingRight;      //view padding right

    public RoundTextView(Context context) {
        super(context);
        init(context);
    }

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoundTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.e(TAG, "onMeasure, widthMeasureSpec: " + widthMeasureSpec + ", heightMeasureSpec: " + heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // mWidth and mHeight stay 0 until setText runs, so before that a view not given an exact
        // size measures as 0 by 0.
        int measuredWidth = mWidth;
        switch (widthMode) {
            // AT_MOST and UNSPECIFIED both report the size computed in setText; only EXACTLY uses
            // the spec size.
            case MeasureSpec.AT_MOST:
                measuredWidth = mWidth;
                Log.e(TAG, "MeasureSpec.AT_MOST, measuredWidth: " + measuredWidth);
                break;

            case MeasureSpec.UNSPECIFIED:
                measuredWidth = mWidth;
                Log.e(TAG, "MeasureSpec.UNSPECIFIED, measuredWidth: " + MeasureSpec.getSize(widthMeasureSpec));
                break;

            case MeasureSpec.EXACTLY:
                measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
                Log.e(TAG, "MeasureSpec.EXACTLY, measuredWidth: " + measuredWidth);
                break;

            default:
                return;

        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measuredHeight = mHeight;
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                measuredHeight = mHeight;
                break;

            case MeasureSpec.UNSPECIFIED:
                measuredHeight = mHeight;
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
        // Running y position that starts at the top padding and moves down past each drawn line,
        // so a null line takes no space.
        int paddingTop = mPaddingTop;
        Log.e(TAG, "width: " + width + ", height: " + height);

        //draw background
        canvas.drawColor(mBkColor);

        // Stopping at width-1 and height-1 keeps the right and bottom edges of the outline inside
        // the canvas.
        RectF rect = new RectF(0, 0, width - 1, height - 1);
        canvas.drawRoundRect(rect, 1, 1, mPaint);

        //draw text top
        if (mText != null) {
            mTextPaint.setTextSize(mTextSize);
            mTextPaint.setColor(mTextColor);
            // Metrics are read after this line's text size is set, since ascent and descent scale
            // with it.
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            // Ascent is negative, so (descent - ascent) / 2 - descent is the offset from a line's
            // vertical centre to its baseline, centring the text on the current y; e.g. ascent -74
            // and descent 20 give 47 - 20 = 27.
            float baseline_top = paddingTop + ((fm.descent - fm.ascent) / 2 - fm.descent);
            // mTextWidth was measured in setText at the same mTextSize, so subtracting it centres
            // the line; changing the size in only one place would break the centring.
            canvas.drawText(mText, (width - mTextWidth) / 2, baseline_top, mTextPaint);
            // paddingTop is an int, so this compound assignment drops the fractional part of each
            // advance.
            paddingTop += ((fm.descent - fm.ascent) / 2  - fm.descent) + mTextHeight;
        }

        //draw text price
        if (mTextPrice != null) {
            mTextPaint.setTextSize(mTextPriceSize);
            mTextPaint.setColor(0xFF000000);
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            float baseline_priece = paddingTop + (fm.descent - fm.ascent) / 2 - fm.descent;
            // The price is drawn mTextPriceGap below its centred baseline, and the advance below
            // includes that gap so the expiry line starts under it.
            canvas.drawText(mTextPrice, (width - mTextPriceWidth) / 2, baseline_priece + mTextPriceGap, mTextPaint);

            Log.e(TAG, "draw text price, x: " + ((width - mTextPriceWidth) / 2) + ", y: " + (paddingTop + mTextExpireGap));
            paddingTop += (fm.descent - fm.ascent) / 2 - fm.descent + mTextPriceHeight + mTextPriceGap;
        }

        //draw text expire
        if (mTextExpire != null) {
            mTextPaint.setTextSize(mTextExpireSize);
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            mTextPaint.setColor(0xFF000000);
            float baseline = paddingTop + (fm.descent - fm.ascent) / 2 - fm.descent;
            // Expiry is the last line, so y is not advanced after it.
            canvas.drawText(mTextExpire, (width - mTextExpireWidth) / 2, baseline + mTextExpireGap, mTextPaint);

            Log.e(TAG, "draw text expire, x: " + ((width - mTextPriceWidth) / 2) + ", y: " + (paddingTop + mTextExpireGap));
        }
    }

    private void init(Context context) {
        mBkColor = context.getResources().getColor(R.color.text_color_green);
        mTextColor = context.getResources().getColor(R.color.bk1);

        mTextSize = 80;
        mTextPriceSize = 55;
        mTextExpireSize = 55;
        mTextWidth = 0;
        mTextPriceWidth = 0;
        mTextExpireWidth = 0;
        mTextHeight = 0;
        mTextPriceHeight = 0;
        mTextExpireHeight = 0;
        mTextPriceGap = 20;
        mTextExpireGap = 20;

        mPaddingTop = 50;
        mPaddingBottom = 50;
        mPaddingLeft = 50;
        mPaddingRight = 50;

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);

        mTextPaint = new Paint();
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStrokeWidth(2);
        mTextPaint.setColor(mTextColor);
    }

    /**
     * All three strings must be non-null, because each one's length is read below.
     */
    public void setText(String text, String price, String expire) {
        mText = text;
        mTextPrice = price;
        mTextExpire = expire;

        Log.e(TAG, "text: " + text + ", price: " + price + ", expire: " + expire);
        Rect textBounds = new Rect();
        // mPaint serves as the measuring paint at each line's draw size: getTextBounds gives the
        // glyph height, and measureText gives the advance width.
        mPaint.setTextSize(mTextSize);
        mPaint.getTextBounds(mText, 0, mText.length(), textBounds);
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 199.6 becomes 200.
        mTextWidth = (int)(mPaint.measureText(mText) + 0.5);
        int width = (mTextWidth > 0) ? mTextWidth : 0;
        mTextHeight = textBounds.height();

        mPaint.setTextSize(mTextPriceSize);
        mPaint.getTextBounds(mTextPrice, 0, mTextPrice.length(), textBounds);
        mTextPriceWidth = (int)(mPaint.measureText(mTextPrice) + 0.5);
        width = (width < mTextPriceWidth) ? mTextPriceWidth : width;
        mTextPriceHeight = textBounds.height();
        mPaint.setTextSize(mTextExpireSize);
        mPaint.getTextBounds(mTextExpire, 0, mTextExpire.length(), textBounds);
        mTextExpireWidth = (int)(mPaint.measureText(mTextExpire) + 0.5);
        width = (width < mTextExpireWidth) ? mTextExpireWidth : width;
        mTextExpireHeight = textBounds.height();

        Log.e(TAG, "mTextHeight: " + mTextHeight + ", mTextPriceHeight: " + mTextPriceHeight + ", mTextExpireHeight: " + mTextExpireHeight);

        // E.g. line widths 200, 150 and 180 give 200 + 50 + 50 = 300, and heights 60, 40 and 40
        // give 60 + 40 + 40 + 50 + 50 + 20 + 20 = 280.
        mWidth = width + mPaddingLeft + mPaddingRight;
        mHeight = mTextHeight + mTextPriceHeight + mTextExpireHeight + mPaddingTop + mPaddingBottom + mTextPriceGap + mTextExpireGap;
        // requestLayout makes onMeasure pick up the new mWidth and mHeight; invalidate alone would
        // redraw at the old size.
        requestLayout();
        invalidate();
    }
}

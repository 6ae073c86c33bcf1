package com.evdenex.btphone.waterwave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 水波纹进度条: 圆形, 按百分比从底部填充, 中间显示百分比
 */
public class WaterWaveProgress extends View {
	private int mProgress = 0;
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mWaterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mCircle = new Path();

	public WaterWaveProgress(Context context) {
		this(context, null);
	}

	public WaterWaveProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setColor(0xFF1E88E5);
		mWaterPaint.setColor(0xFF64B5F6);
		mTextPaint.setColor(0xFF0D47A1);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** 百分比 0-100 */
	public void setProgress(int progress) {
		mProgress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		float r = Math.min(w, h) / 2 - 4;
		float cx = w / 2, cy = h / 2;
		mCircle.reset();
		mCircle.addCircle(cx, cy, r, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mCircle);
		canvas.drawRect(cx - r, cy + r - 2 * r * mProgress / 100, cx + r, cy + r, mWaterPaint);
		canvas.restore();
		mRingPaint.setStrokeWidth(4);
		canvas.drawCircle(cx, cy, r, mRingPaint);
		mTextPaint.setTextSize(r / 2);
		canvas.drawText(mProgress + "%", cx, cy + r / 6, mTextPaint);
	}
}

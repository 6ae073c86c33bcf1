package com.evdenex.btphone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 点击时从按下处扩散一圈水波纹的容器, 点击事件照常交给 OnClickListener
 */
public class RippleView extends RelativeLayout {
	private static final int DURATION = 300;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float touchX, touchY;
	private long startTime = -1;

	public RippleView(Context context) {
		this(context, null);
	}

	public RippleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0x33000000);
		setWillNotDraw(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchX = event.getX();
			touchY = event.getY();
			startTime = System.currentTimeMillis();
			invalidate();
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (startTime < 0) return;
		long elapsed = System.currentTimeMillis() - startTime;
		if (elapsed >= DURATION) {
			startTime = -1;
			return;
		}
		float radius = Math.max(getWidth(), getHeight()) * elapsed / (float) DURATION;
		canvas.drawCircle(touchX, touchY, radius, paint);
		postInvalidateDelayed(16);
	}
}

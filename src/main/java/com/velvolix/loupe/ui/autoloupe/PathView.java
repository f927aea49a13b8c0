/*
 * Draws a magnified crop of the screen capture. setBitmap takes a crop and the touch point, and
 * onDraw scales the crop by factor, clips it to a circle unless square mode is set, and lays the
 * chosen loupe frame over it. The geometry comes from the static RADIUS and MARGIN, which are
 * fixed in pixels when the class loads.
 */
package com.velvolix.loupe.ui.autoloupe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velvolix.loupe.Myapp;
import com.velvolix.loupe.R;
import com.velvolix.loupe.fragment.MarketFragment;
import com.velvolix.loupe.util.UiUtil;

public class PathView extends View {

	/**
	 * 100 dp in pixels. GBData crops RADIUS-sized squares with it, and ControlBean sizes the zoom
	 * view from it.
	 */
	public static int RADIUS = UiUtil.dp2px(Myapp.mContext, 100);
	public static final int MARGIN = UiUtil.dp2px(Myapp.mContext, 5);
	/**
	 * Zoom scale: a crop RADIUS wide is drawn twice as wide.
	 */
	public static float factor = 2f;
	private int centerX;
	private int centerY;
	private final Path mPath = new Path();
	private final Matrix matrix = new Matrix();
	private Paint mPaint;
	private Bitmap mBitmap;
	private Bitmap bitmap;
	Rect srcRect;
	RectF destRectf;
	private boolean isSquare = false;
	float dx, dy;
	private int touchX;
	private int touchY;

	public PathView(Context context) {
		super(context);
		common(context);
	}

	public PathView(Context context, AttributeSet attrs) {
		super(context, attrs);
		common(context);
	}

	public void setBitmap(Bitmap bitmap, int x, int y) {
		// The view owns each crop it receives and passes the previous one to UiUtil.clearBmp
		// before replacing it.
		UiUtil.clearBmp(this.bitmap);
		this.bitmap = bitmap;
		centerX = (RADIUS) / 2;
		centerY = (RADIUS) / 2;
		touchX = x;
		touchY = y;
		invalidate();
	}

	private void common(Context context) {
		// Read only once here, so a change to the square setting shows only in a newly built view.
		isSquare = Myapp.mSettings.getBoolean(AutoLoupeScreenActivity.IS_SQUARE, false);
		Log.i("xcf", "------common--------RADIUS:" + RADIUS);
		// Circle centred at (RADIUS, RADIUS) and inset by MARGIN; the magnified crop is clipped to
		// it.
		mPath.addCircle(RADIUS, RADIUS, RADIUS - MARGIN, Path.Direction.CW);
		matrix.setScale(factor, factor);
		mPaint = new Paint();
		mPaint.setDither(true);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setFilterBitmap(true);
		// Any exception while picking or decoding the selected frame falls back to
		// screen_pick_bg1.
		try {
			mBitmap = BitmapFactory.decodeResource(getResources(), MarketFragment.LOUPE_MARKET[MarketFragment.getSelectPos()]);
		} catch (Exception e) {
			mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.screen_pick_bg1);
			e.printStackTrace();
		}
		srcRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		destRectf = new RectF();
		float line = RADIUS / 3f;
		// The frame bitmap overhangs the 2 × RADIUS circle area by RADIUS / 3 on every side.
		destRectf.set(-line, -line, RADIUS * 2 + line, RADIUS * 2 + line);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn before the first setBitmap.
		if (bitmap != null) {
			canvas.drawColor(Color.TRANSPARENT);
			canvas.save();
			// After setBitmap, centerX and centerY both equal RADIUS / 2, so this translate is
			// zero when RADIUS is even.
			canvas.translate(centerX - RADIUS / 2, centerY - RADIUS / 2);
			if (!isSquare) canvas.clipPath(mPath);
			// A crop cut short at the left or top border is narrower than RADIUS, so the shift
			// adds the missing size times factor. For example, RADIUS 300 and crop width 250 give
			// dx = 100, which moves the scaled touch point from 200 to 300 and keeps it at the
			// circle centre.
			if (touchX > RADIUS)
				dx = RADIUS - centerX * factor;
			else
				dx = RADIUS - centerX * factor + (RADIUS - bitmap.getWidth()) * factor;
			if (touchY > RADIUS)
				dy = RADIUS - centerY * factor;
			else
				dy = RADIUS - centerY * factor + (RADIUS - bitmap.getHeight()) * factor;
			canvas.translate(dx, dy);
			canvas.drawBitmap(bitmap, matrix, null);
			canvas.restore();

			if (!isSquare) canvas.drawBitmap(mBitmap, srcRect, destRectf, mPaint);
		}
	}
}

/*
 * Draws a row of equal-width, full-height colored bars, one per entry of mGradeColor, separated by
 * a gap of about one density-independent pixel. Bar width and gap are computed in onSizeChanged
 * from the view width and the array length at that moment. setStyle swaps in a color array from
 * resources for the given measurement type and schedules a redraw.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.fennolor.Health.R;

/**
 * 仪器等级
 */
public class MeasureGradelRect extends View {
	public static final int SPO2_TYPE = 0;
	public static final int NIBP_TYPE = 1;
	public static final int TEMP_TYPE = 2;
	public static final int GLU_TYPE = 3;
	public static final int UA_TYPE = 4;
	public static final int CHOL_TYPE = 5;
	public static final int WEIGHT_TYPE = 6;

	private Paint mPaint = new Paint();
	private int width;
	private int height;
	/**
	 * Six colors until setStyle replaces the array; getResources() is usable here because field
	 * initializers run after the View super-constructor.
	 */
	private int[] mGradeColor = {
			getResources().getColor(R.color.color_main_histogram1),
			getResources().getColor(R.color.color_main_histogram2),
			getResources().getColor(R.color.color_main_histogram3),
			 getResources().getColor(R.color.color_main_histogram4),
			getResources().getColor(R.color.color_main_histogram5),
			 getResources().getColor(R.color.color_main_histogram6),
			 };
	private int stepx = 0;
	private int rectW = 0;
	private float scaleNIBP = 0;
	private DisplayMetrics dm;

	public MeasureGradelRect(Context context) {
		super(context);
		init(context);
	}

	public MeasureGradelRect(Context context, AttributeSet attrs) {
		super(context,attrs);
		init(context);

	}

	public MeasureGradelRect(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			dm = new DisplayMetrics();
			// Display metrics are read once; only density is used, as the gap between bars.
			wm.getDefaultDisplay().getMetrics(dm);


		mPaint.setAntiAlias(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		height = h;
		width = w;
		// Truncated to whole pixels, e.g. density 2.75 gives a 2 px gap.
		stepx =  (int) ( dm.density);
		// Bar width after removing one gap per bar, e.g. width 600, 6 bars, gap 2 gives (600 - 12)
		// / 6 = 98. setStyle does not recompute it, so widths keep the bar count from the last
		// size change.
		rectW = (width-stepx*mGradeColor.length)/mGradeColor.length;
		scaleNIBP = rectW/50f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBG(canvas);
	}

	/*
	 * draw grade rects
	 */
	private void drawBG(Canvas canvas) {
		for (int i = 0; i < mGradeColor.length; i++) {
			Rect myRect = new Rect(0, 0, 0, height);
			// Bar i starts at (rectW + gap) * i, e.g. bar 2 with the numbers above spans 200 to
			// 298.
			myRect.left = (rectW + stepx) * i;
			myRect.right = myRect.left + rectW;
			mPaint.setColor(mGradeColor[i]);
			canvas.drawRect(myRect, mPaint);
		}
	}

	public void setStyle(int index) {
		switch (index) {
		case SPO2_TYPE:
			mGradeColor = getResources().getIntArray(R.array.color_spo2_rank_colors);
			break;
		case NIBP_TYPE:
			mGradeColor = getResources().getIntArray(R.array.color_nibp_rank_colors);
			break;
		case TEMP_TYPE:
			mGradeColor = getResources().getIntArray(R.array.color_temp_rank_colors);
			break;
		case GLU_TYPE:
			mGradeColor = getResources().getIntArray(R.array.color_glu_rank_colors);
			break;
		case UA_TYPE:
			// UA and any unknown index both use the "other" color set.
			mGradeColor = getResources().getIntArray(R.array.color_other_rank_colors);
			break;
		case CHOL_TYPE:
			mGradeColor = getResources().getIntArray(R.array.color_chol_rank_colors);
			break;
		case WEIGHT_TYPE:
			mGradeColor = getResources().getIntArray(R.array.color_bmi_rank_colors);
			break;
		default:
			// 默认颜色
			mGradeColor = getResources().getIntArray(R.array.color_other_rank_colors);
			break;
		}
		// postInvalidate may be called from any thread.
		postInvalidate();
	}

}

/*
 * Maps values linearly onto a plot of height mHeight, with mMax at y 0 and mMin at y mHeight,
 * using a scale and offset fixed in the constructor.
 */
package com.fennolor.playback;

/**
 * 
 * <p>ClassName: ComputeSpo_CData</p>
 * <p>Description:计算spo仓波数据</p>
 */
public class ComputeSpo_CData implements IComputeCoords{
	private float mMax = 0.0f;
	private float mMin = 0.0f;
	private float scale = 0.0f;
	private float mHeight = 0.0f;
	private float height = 0.0f;
	public ComputeSpo_CData(float max, float min, float height) {
		this.mMax = max;
		this.mMin = min;
		this.mHeight = height;
		// For example, max 100, min 0 and mHeight 200 give scale 2 and height 200.
		this.scale = mHeight / (mMax - mMin);
		this.height = scale * mMax;
	}

	/* (non-Javadoc)
	 * @see com.fennolor.playback.IComputeCoords#computeY(float)
	 */
	@Override
	public float computeY(float value) {
		// Out-of-range values are clamped, so the result stays within 0..mHeight; value 50 in the
		// example above gives 200 - 100 = 100.
		if(value > mMax){
			value = mMax;
		} else if(value < mMin){
			value = mMin;
		}
		return (height - value * scale);
	}

	/**
	 * @return mMax
	 */
	public float getmMax() {
		return mMax;
	}

	/**
	 * @param mMax Y轴最大值
	 */
	public void setmMax(float mMax) {
		// The setters change only the stored fields; scale and height keep their constructor
		// values.
		this.mMax = mMax;
	}

	/**
	 * @return mMin
	 */
	public float getmMin() {
		return mMin;
	}

	/**
	 * @param mMin Y轴最小值
	 */
	public void setmMin(float mMin) {
		this.mMin = mMin;
	}

	/**
	 * @return scale
	 */
	public float getScale() {
		return scale;
	}

	/**
	 * @return mHeight
	 */
	public float getmHeight() {
		return mHeight;
	}

	/**
	 * @param mHeight Y轴宽
	 */
	public void setmHeight(float mHeight) {
		this.mHeight = mHeight;
	}

	/**
	 * @return height
	 */
	public float getHeight() {
		return height;
	}

}

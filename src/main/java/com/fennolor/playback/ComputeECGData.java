/*
 * Maps raw ECG sample values to vertical pixel positions for a waveform plot. The constructor
 * converts the pixel height to millimetres and derives a per-unit scale from it. computeY then
 * works in millimetres around the baseline 2048 and converts the result back to pixels.
 */
package com.fennolor.playback;

import android.content.Context;

import com.fennolor.draw.ScreenTools;

/**
 * 
 * <p>ClassName: ComputeECGData</p>
 * <p>Description:计算ECG类</p>
 */
public class ComputeECGData implements IComputeCoords{
	private float mMax = 0.0f;
	private float mMin = 0.0f;
	private float scale = 0.0f;
	private float mHeight = 0.0f;
	private int gain = 0;
	private ScreenTools tools;

	public ComputeECGData(Context context,float max , float min , float height ,int gain){
		tools = new ScreenTools(context);
		this.mMax = max;
		this.mMin = min;
		this.gain = gain;
		this.mHeight = tools.getMMByPX(height);
		// Millimetres per sample unit is a sixth of the height spread over 416 units, so 416 units
		// at gain 1 span one sixth of the plot.
		this.scale = mHeight /6 /416;
	}
	
	/* (non-Javadoc)
	 * @see com.fennolor.playback.IComputeCoords#computeY(float)
	 */
	@Override
	public float computeY(float value) {
		// With height 60 mm, gain 1 and value 2464, the offset is 416 * 10/416 = 10 mm, so y is 30
		// - 10 = 20 mm, above the middle since y grows downward.
		return tools.getPXByMM((mHeight / 2 - (value - 2048) * gain * scale));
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
	 * @return gain
	 */
	public int getGain() {
		return gain;
	}

	/**
	 * @param gain 增益系数
	 */
	public void setGain(int gain) {
		this.gain = gain;
	}

}

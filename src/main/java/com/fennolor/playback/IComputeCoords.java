/*
 * Maps an x coordinate to the y of the matching point.
 */
package com.fennolor.playback;

/**
 * 描述: 根据x坐标计算对应point的y坐标
 */
public interface IComputeCoords {
    float computeY(float x);
}

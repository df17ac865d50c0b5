/*
 * Holds one detected face: a bounding box and landmark points, each also kept as first detected,
 * plus a confidence score; toString shows only the bounding box.
 */
package com.cyvero.pinpai.utils;

import android.graphics.Point;
import android.graphics.Rect;

public class FaceRect {
    /**
     * 标定框
     */
    public Rect bound = new Rect();

    /**
     * 原始检测到的标定框
     */
    public Rect raw_bound = new Rect();

    public Point[] point;//标注点
    public Point[] raw_point;//标注点，原始检测到的标定点
    /**
     * 支持识别的置信度
     */
    public float score;

    @Override
    public String toString() {
        return bound.toString();
    }
}

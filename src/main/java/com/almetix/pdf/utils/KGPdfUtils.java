package com.almetix.pdf.utils;

import java.util.HashMap;
import java.util.Map;

public class KGPdfUtils {

    /**
     * 页面未旋转坐标系中的点换算为按页面旋转后（PdfStamper.getOverContent所用）坐标系中的点
     *
     * @return "x"、"y"
     */
    public static Map<String, Float> RotationXY(float x, float y, float width, float height, int rotation) {
        float newX = x;
        float newY = y;
        switch (rotation % 360) {
            case 90:
                newX = y;
                newY = width - x;
                break;
            case 180:
                newX = width - x;
                newY = height - y;
                break;
            case 270:
                newX = height - y;
                newY = x;
                break;
            default:
                break;
        }
        Map<String, Float> map = new HashMap<String, Float>();
        map.put("x", newX);
        map.put("y", newY);
        return map;
    }
}

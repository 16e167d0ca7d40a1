/*
 * Turns the centre of a tracking box, given in image pixels, into an offset from the image centre
 * and scales it into a fixed -2000..2000 range. The offset is rotated to match the camera
 * rotation. transfromPoint builds the offset and passes it to getFormatPoint, which uses the same
 * rotation value to decide which ratio scales which axis. A separate helper keeps a dialog's
 * navigation bar hidden.
 */
package com.jason.atom2.utils;

import android.app.Dialog;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

public class UtilsTool {

    /**
     * Hides only the navigation bar at first. After that, every system UI visibility change
     * reapplies the full sticky immersive set, so the bars hide again after the user swipes them
     * in. A null dialog is ignored, and the listener keeps a reference to the dialog.
     */
    public static void dialogSetHideBottomUIMenu(final Dialog dialog) {
        if (dialog == null) return;
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        dialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            }
        });
    }


    public static Point transfromPoint(RectF tagRegion, int imageWidth, int imageHeight, int rotation, boolean reverse) {
        PointF tagCollect = new PointF();
        tagCollect.x = (tagRegion.right - tagRegion.left) / 2 + tagRegion.left;
        tagCollect.y = (tagRegion.bottom - tagRegion.top) / 2 + tagRegion.top;//跟踪框中心点

        PointF frameCollect = new PointF(imageWidth / 2, imageHeight / 2);
        PointF current = new PointF();
        //oneway 0 180  w/h     1 90 270 h/w
        switch (rotation) {
            // A rotation other than 0, 90, 180 or 270 matches no case, so current stays (0,0) and
            // the result is the origin. Example for case 0: a 1000x500 image with box centre
            // (750,125) has its frame centre at (500,250), so current = (250,125); y is flipped so
            // that up is positive.
            case 0:
                current.x = tagCollect.x - frameCollect.x;
                current.y = frameCollect.y - tagCollect.y;
                break;
            case 180:
                current.x = frameCollect.x - tagCollect.x;
                current.y = tagCollect.y - frameCollect.y;
                break;
            // For 90 and 270 the axes swap: the vertical offset in the image becomes output x, and
            // the horizontal offset becomes output y.
            case 270:
                current.x = tagCollect.y - frameCollect.y;
                current.y = tagCollect.x - frameCollect.x;

                break;
            case 90:
                current.x = frameCollect.y - tagCollect.y;
                current.y = frameCollect.x - tagCollect.x;
                break;
        }
        // Continuing the example: at rotation 0 x is scaled by 4000/1000 = 4 and y by 4000/500 =
        // 8, giving (1000,1000).
        Point point = getFormatPoint(current, new Rect(0, 0, imageWidth, imageHeight), new Rect(-2000, -2000, 2000, 2000), rotation);
        // Negation happens after scaling, so it mirrors the point through the origin of the
        // -2000..2000 range.
        if (reverse) {
            point.x = -point.x;
            point.y = -point.y;
        }
        return point;
    }

    /**
     * Scales each component by the size of the second region divided by the size of the first. The
     * int casts truncate toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
     */
    private static Point getFormatPoint(PointF point1, Rect pointRegion1, Rect pointRegion2, int rotation) {
        int tagHeight, frameHeight, tagWidth, frameWidth;
        float ratioWidth, ratioHeight;
        Log.d("TAG", "getFormatPoint: pointF =" + point1);
        tagHeight = pointRegion1.height();
        tagWidth = pointRegion1.width();
        frameHeight = pointRegion2.height();
        frameWidth = pointRegion2.width();
        // x scales with ratioHeight and y with ratioWidth; the ratios swap with the orientation
        if (rotation != 180 && rotation != 0) {
            ratioWidth = frameWidth * 1.0f / tagWidth;
            ratioHeight = frameHeight * 1.0f / tagHeight;
        } else {
            ratioHeight = frameWidth * 1.0f / tagWidth;
            ratioWidth = frameHeight * 1.0f / tagHeight;
        }
        int x = (int) (point1.x * ratioHeight);
        int y = (int) (point1.y * ratioWidth);
        return new Point(x, y);
    }
}

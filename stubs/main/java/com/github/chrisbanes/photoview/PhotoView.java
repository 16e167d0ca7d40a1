// Stand-in for com.github.chrisbanes:PhotoView (PhotoView), which no registry here serves.
// A small replacement written from the app's calls (MediaPagerAdapter shows album photos in it):
// a plain ImageView that shows the whole picture, without the pinch-zoom of the library.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public PhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }
}

package com.dorreza.sp2pd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

// the video surface: keeps the aspect ratio of the media inside the space it is given
public class GStreamerSurfaceView extends SurfaceView {
    public int media_width = 0;
    public int media_height = 0;

    public GStreamerSurfaceView(Context context) {
        super(context);
    }

    public GStreamerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GStreamerSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (media_width <= 0 || media_height <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // take the largest size with the media's aspect ratio that fits in width x height
        if ((long) width * media_height > (long) height * media_width) {
            width = (int) ((long) height * media_width / media_height);
        } else {
            height = (int) ((long) width * media_height / media_width);
        }
        setMeasuredDimension(width, height);
    }
}

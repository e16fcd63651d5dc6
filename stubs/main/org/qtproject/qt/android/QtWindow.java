// Stand-in for Qt for Android's QtWindow: a layout of the size Qt gave it, holding the surface.
package org.qtproject.qt.android;

import android.content.Context;
import android.widget.FrameLayout;

public class QtWindow extends FrameLayout {
    public QtWindow(Context context, int width, int height) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    void resize(int width, int height) {
        getLayoutParams().width = width;
        getLayoutParams().height = height;
        requestLayout();
    }
}

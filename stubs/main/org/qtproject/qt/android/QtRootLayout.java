// Stand-in for Qt for Android's root layout: lays its children out at their own sizes.
package org.qtproject.qt.android;

import android.content.Context;
import android.widget.FrameLayout;

public class QtRootLayout extends FrameLayout {
    public QtRootLayout(Context context) {
        super(context);
    }
}

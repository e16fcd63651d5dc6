// Stand-in for Qt for Android's QtSurface: the SurfaceView Qt renders into; nothing draws here.
package org.qtproject.qt.android;

import android.content.Context;
import android.view.SurfaceView;

public class QtSurface extends SurfaceView {
    public QtSurface(Context context) {
        super(context);
    }
}

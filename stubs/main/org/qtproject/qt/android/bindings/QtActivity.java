// Stand-in for Qt for Android's QtActivity: no Qt is loaded. onCreate sets the content view that
// Qt would, a QtRootLayout holding a QtWindow holding a QtSurface.
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;

import org.qtproject.qt.android.QtDisplayManager;
import org.qtproject.qt.android.QtRootLayout;
import org.qtproject.qt.android.QtSurface;
import org.qtproject.qt.android.QtWindow;

public class QtActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QtRootLayout root = new QtRootLayout(this);
        // Qt gives its window the size of the screen at start and keeps it until it is told of
        // another one through QtDisplayManager.
        Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
        QtWindow window = new QtWindow(this, bounds.width(), bounds.height());
        window.addView(new QtSurface(this));
        root.addView(window);
        QtDisplayManager.attach(window);
        setContentView(root);
    }
}

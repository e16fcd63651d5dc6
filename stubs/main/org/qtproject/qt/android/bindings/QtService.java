// Stand-in for Qt for Android's QtService: a plain Service; no Qt is loaded.
package org.qtproject.qt.android.bindings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QtService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

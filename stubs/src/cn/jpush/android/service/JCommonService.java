// Stand-in for JPush's JCommonService (JPush's SDK is not served): a plain service.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for JPush's common service (JPush's SDK is not served here): a plain service that lets
 * GybCommonService be declared and started. It pushes nothing.
 */
public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

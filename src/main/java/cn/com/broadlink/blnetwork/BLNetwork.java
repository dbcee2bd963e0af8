/*
 * Wraps a native library, loaded when the class is first initialized, behind one lazily created
 * instance. The first getInstanceBLNetwork call captures the device ID from TelephonyManager and
 * the device model, and every later requestDispatch passes its request string to the native
 * dispatcher together with those two values.
 */
package cn.com.broadlink.blnetwork;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class BLNetwork {
    static {
        System.loadLibrary("BLNetwork");
    }

    private BLNetwork() {
    }

    private static String mIMEIString;
    private static String mNameString;
    private static Context mContext;

    private static volatile BLNetwork singleton = null;

    public native String getServerTime();
    
    public String requestDispatch(String request) {
        return broadlink_request_dispatch(request,mIMEIString,mNameString);
    }
  

    private native String broadlink_request_dispatch(String request,String id,String name);

    /**
     * single BLNetwork instance
     */
    public static BLNetwork getInstanceBLNetwork(Object context){
            // Double-checked locking on the volatile singleton, so the context is read only on the
            // call that creates the instance and is ignored on all later calls.
            if (singleton == null) {
                synchronized (BLNetwork.class) {
                    if (singleton == null) {
                        mContext =(Context)context;
                        TelephonyManager telephonyManager = (TelephonyManager)((Context) context).getSystemService(Context.TELEPHONY_SERVICE);
                        mIMEIString = telephonyManager.getDeviceId();
                        mNameString = android.os.Build.MODEL;
                        singleton = new BLNetwork();
                    }
                }
            }
        return singleton;
    }
    
}

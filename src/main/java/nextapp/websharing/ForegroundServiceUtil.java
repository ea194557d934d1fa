/*
 * Promotes an Android service to foreground status through reflection. A static initializer looks
 * up Service.startForeground(int, Notification) once, when the class loads. If that lookup fails,
 * it looks up Service.setForeground(boolean) instead. startForeground then calls whichever method
 * was found. On the fallback path it also posts the notification itself through
 * NotificationManager, because setForeground takes no notification. Exceptions from the reflective
 * calls are logged at debug level and otherwise ignored.
 */
package nextapp.websharing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Uses reflection to promote a service to a foreground service, calling
 * startForeground(int, Notification) where it is available and falling back
 * to Service.setForeground() otherwise.
 *
 */
public class ForegroundServiceUtil {

    /**
     * True only when the startForeground lookup succeeded. It is public so callers can tell which
     * path startForeground will take.
     */
    public static boolean START_FOREGROUND_SUPPORT;
    
    private static Method START_FOREGROUND_METHOD;
    private static Method SET_FOREGROUND_METHOD;
    
    static {
        Method method = null;
        boolean success = false;
        try {
            method = Service.class.getMethod("startForeground", Integer.TYPE, Notification.class);
            success = true;
        } catch (IllegalArgumentException ex) {
            
        } catch (SecurityException ex) {
            
        } catch (NoSuchMethodException ex) {
            
        }
        
        if (success) {
            START_FOREGROUND_SUPPORT = true;
            START_FOREGROUND_METHOD = method;
            SET_FOREGROUND_METHOD = null;
        } else {
            START_FOREGROUND_SUPPORT = false;
            START_FOREGROUND_METHOD = null;
            
            // The second lookup runs only when the first failed. If it also fails,
            // SET_FOREGROUND_METHOD stays null and startForeground only posts the notification.
            method = null;
            try {
                method = Service.class.getMethod("setForeground", Boolean.TYPE);
            } catch (IllegalArgumentException ex) {
                
            } catch (SecurityException ex) {
                
            } catch (NoSuchMethodException ex) {
                
            }
            
            SET_FOREGROUND_METHOD = method;
        }
    }
    
    
    public static void startForeground(Service service, int notificationId, Notification notification) {
        if (START_FOREGROUND_SUPPORT) {
            try {
                // notificationId is autoboxed to an Integer for Method.invoke, which matches the
                // int parameter found by the lookup.
                START_FOREGROUND_METHOD.invoke(service, notificationId, notification);
            } catch (IllegalArgumentException ex) {
                Log.d("WebSharing", "Reflection exception, should not occur.", ex);
            } catch (IllegalAccessException ex) {
                Log.d("WebSharing", "Reflection exception, should not occur.", ex);
            } catch (InvocationTargetException ex) {
                Log.d("WebSharing", "Reflection exception, should not occur.", ex);
            }
        } else {
            
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // The null check is needed because neither lookup may have found a method.
            if (null != SET_FOREGROUND_METHOD) {
                try {
                    SET_FOREGROUND_METHOD.invoke(service, Boolean.TRUE);
                } catch (IllegalArgumentException ex) {
                    Log.d("WebSharing", "Reflection exception, should not occur.", ex);
                } catch (IllegalAccessException ex) {
                    Log.d("WebSharing", "Reflection exception, should not occur.", ex);
                } catch (InvocationTargetException ex) {
                    Log.d("WebSharing", "Reflection exception, should not occur.", ex);
                }                
            }
            
            // The notification is posted whether or not setForeground was found or succeeded.
            notificationManager.notify(notificationId, notification);
        }
    }
    
}

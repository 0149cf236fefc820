/*
 * Pins a host name to one chosen address by writing straight into the private static address cache
 * of InetAddress through reflection. initDNSResolverHook must run first: it fetches the cache
 * object and looks up one of two put signatures, and if neither is found the set and clear methods
 * do nothing. setDNSResolver stores an entry holding just the given address, and clearDNSResolver
 * writes a null entry for a host. getAllByName clears the entry and then resolves, so it gets a
 * fresh lookup rather than a pinned one.
 */
package com.lanvilor.sdk.client;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@Deprecated
public class ApiDNSResolver {
    private static final String TAG = "ApiDNSResolver";
    private static Object addressCacheValue;
    private static Method putMethod1;
    private static Method putMethod2;
    
    // Guards access to the shared addressCache
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock ();
    
    public static void initDNSResolverHook () {
        // Once the cache object has been read, later calls skip the whole lookup, even if neither
        // put method was found.
        if (addressCacheValue == null) {
            try {
                // Make "InetAddress.addressCache" field accessible
                Field field = InetAddress.class.getDeclaredField ("addressCache");
                field.setAccessible (true);
                
                // The field is static, so it is read with a null receiver.
                addressCacheValue = field.get (null);
                Class<?> cls = field.getType ();
                // Try to find "put(String, InetAddress[])" method
                try {
                    // The two-argument put is tried first, and the three-argument form only when
                    // this lookup throws NoSuchMethodException.
                    putMethod1 = cls.getDeclaredMethod ("put", String.class, InetAddress[].class);
                    putMethod1.setAccessible (true);
                    Log.d (TAG, "initDNSResolverHook (method 1) - OK");                    
                } catch (NoSuchMethodException e) {
                    // Try to find "put(String, int, InetAddress[])" method
                    putMethod2 = cls.getDeclaredMethod ("put", String.class, int.class, InetAddress[].class);
                    putMethod2.setAccessible (true);
                    Log.d (TAG, "initDNSResolverHook (method 2) - OK");
                }
            } catch (Exception e) {
                Log.e (TAG, "initDNSResolverHook FAIL: " + e.getMessage (), e);
            }
        }
    }
    
    public static void setDNSResolver (InetAddress hostInfo) {
        // Without a located put method the call does nothing at all, not even logging.
        if (putMethod1 != null || putMethod2 != null) {
            Log.d (TAG, String.format ("Set "
                    + "DNS host info: %s [%s]",
                    hostInfo.getHostName (),
                    hostInfo.getHostAddress ()));
            
            lock.writeLock ().lock ();
            try {
                if (putMethod1 != null) {
                    // The cache key is the address's host name, and the value is an array holding
                    // only this address.
                    putMethod1.invoke (addressCacheValue, hostInfo.getHostName (),
                            new InetAddress[] { hostInfo });
                } else {
                    // This signature takes an extra int, which is always passed as 0 here.
                    putMethod2.invoke (addressCacheValue, hostInfo.getHostName (),
                            0, new InetAddress[] { hostInfo });
                }
            } catch (Exception e) {
                Log.e (TAG, e.getMessage (), e);
            } finally {
                lock.writeLock ().unlock ();
            }
        }
    }
    
    /**
     * This method takes no lock itself; getAllByName calls it while holding the write lock.
     */
    protected static void clearDNSResolver (String host) {
        if (putMethod1 != null || putMethod2 != null) {
            Log.d (TAG, String.format ("Clear "
                    + "DNS host info: %s", host));
            
            try {
                if (putMethod1 != null) {
                    // The host's entry is overwritten with a null array.
                    putMethod1.invoke (addressCacheValue, host,
                            null);
                } else {
                    putMethod2.invoke (addressCacheValue, host,
                            0, null);
                }
            } catch (Exception e) {
                Log.e (TAG, e.getMessage (), e);
            }
        }
    }
    
    /**
     * Returns null when the host cannot be resolved; other exceptions propagate after the lock is
     * released.
     */
    public static InetAddress[] getAllByName (String host) {
        InetAddress[] addressInfoList = null;
        
        lock.writeLock ().lock ();
        try {
            clearDNSResolver (host);
            
            addressInfoList = InetAddress.getAllByName (host);
        } catch (UnknownHostException e) {
            Log.e (TAG, String.format ("Cannot resolve "
                    + "host '%s': %s", host, e.getMessage ()));
        } finally {
            lock.writeLock ().unlock ();
        }
        
        return addressInfoList;
    }
}

/*
 * Finds a reachable address for a host by resolving all its addresses through DnsAdapter, trying
 * them in random order, and returning the first one whose HTTPS ping answers with a body starting
 * "PONG". Before each ping the host name is pinned to the address under test, so the request goes
 * to that address. Requests go through the shared SpringTemplateRestClient instance selected by
 * the static test flag.
 */
package com.lanvilor.sdk.client;

import android.net.Uri;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class ApiPinger {
    private final static String TAG = "ApiPinger";
    private static final String PONG = "PONG";
    private static final String PING_SUB_URL = "dev/ping.jsp";
    private static boolean isTest = false;
    
    public static InetAddress getLiveIpByHost (String host) {
        Log.d (TAG, "getLiveIpByHost: " + host);
        
        InetAddress liveIp = null;
        // Returns null straight away, with no error log, when this yields null or an empty array.
        InetAddress[] hostInfoList = DnsAdapter.getAllByName (host);
        
        if (hostInfoList != null && hostInfoList.length > 0) {
            // Shuffle addresses list
            List<InetAddress> addresses = Arrays.asList(hostInfoList);
            Collections.shuffle(addresses);
            
            for (InetAddress hostInfo : hostInfoList) {
                if (hostInfo != null) {
                    try {
                        liveIp = hostInfo;
                        // On success the loop breaks before the reset below, so liveIp keeps the
                        // working address.
                        if (ping (liveIp)) {
                            break;
                        }
                    } catch (Exception e) {
                        Log.e (TAG, String.format ("Ping host %s by %s fail: %s", host, liveIp, e.getMessage ()), e);
                    }
                    
                    // Reached after a failed or throwing ping, so a failed candidate is never
                    // returned; if every address fails, liveIp ends as null.
                    liveIp = null;
                }
            }
            
            if (liveIp == null) {
                Log.e (TAG, String.format ("Ping host %s fail: network is disconnected", host));
            }
        }
        
        return liveIp;
    }
    
    public static boolean ping (InetAddress hostInfo) {
        Log.d (TAG, String.format ("Ping: %s [%s]", hostInfo.getHostName (), hostInfo.getHostAddress ()));
        
        boolean live = false;
        
        try {
            // The URL uses the host name, not the numeric address; the pin set just before the
            // request steers it to this address.
            Uri uri = getPingUrlByHost (hostInfo.getHostName ());

            Request.Builder httpRequestBuilder = new Request.Builder ();
            httpRequestBuilder.url(uri.toString());
            httpRequestBuilder.get();

            DnsAdapter.setDNSResolver (hostInfo);
            Response httpResponse = SpringTemplateRestClient.getInstance(isTest).execute(httpRequestBuilder.build(), false);
            
            // A non-200 status counts as not live and is not logged; only a 200 whose body lacks
            // the "PONG" prefix is logged.
            if (httpResponse.code() == HttpURLConnection.HTTP_OK) {
                String answer = httpResponse.body().string();
                live = answer.startsWith (PONG);
                
                if (!live) {
                    Log.e (TAG, "Ping did not return PONG, but: " + answer);
                }
            }
            
        } catch(Exception e) {            
            Log.e (TAG, e.getMessage (), e);  
            
            live = false;
        }
        
        return live;
    }

    /**
     * Picks which client instance later pings use; it only affects calls made after it is set.
     */
    public static void forTest (boolean isTest) {
        ApiPinger.isTest = isTest;
    }
    
    private static Uri getPingUrlByHost (String host) {
        return 
            Uri.EMPTY.buildUpon()
                .scheme("https")
                .authority(host)
                .appendEncodedPath(PING_SUB_URL)
                .build()
                ;
    }
}

package com.lanvilor.sdk.client;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

/**
 * Name resolution of the SDK's OkHttp clients. A host pinned with {@link #setDNSResolver} resolves
 * to that one address (the live address ApiPinger found for it); other hosts use the system
 * resolver. Replaces ApiDNSResolver, which pinned through the platform DNS cache.
 */
public class DnsAdapter implements Dns {

    private static final String TAG = "DnsAdapter";

    /**
     * The pins are shared by all instances. There is one pin per host name, and the last one set
     * wins.
     */
    private static final Map<String, InetAddress> sPinnedHosts = new ConcurrentHashMap<>();

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        final InetAddress pinned = sPinnedHosts.get(hostname);
        if (pinned != null) {
            // A pinned host never falls back to the system resolver. Only getAllByName removes the
            // pin.
            return Collections.singletonList(pinned);
        }
        return Dns.SYSTEM.lookup(hostname);
    }

    /**
     * Pins the host name of the address to the address.
     */
    public static void setDNSResolver(InetAddress hostInfo) {
        Log.d(TAG, String.format("Set DNS host info: %s [%s]",
                hostInfo.getHostName(), hostInfo.getHostAddress()));
        // The key is whatever getHostName returns. For an address created without a name, that may
        // be a reverse lookup.
        sPinnedHosts.put(hostInfo.getHostName(), hostInfo);
    }

    /**
     * Drops any pin first, so the result is the host's real address set rather than the pinned
     * address. Returns null when the host cannot be resolved.
     */
    public static InetAddress[] getAllByName(String host) {
        // The pin is removed before the lookup and stays removed even when the lookup fails.
        sPinnedHosts.remove(host);
        try {
            return InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            Log.e(TAG, String.format("Cannot resolve host '%s': %s", host, e.getMessage()));
            return null;
        }
    }
}

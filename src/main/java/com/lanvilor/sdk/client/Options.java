/*
 * Holds client connection settings (SSL, gzip, proxy, client version, connection type) and
 * rewrites request hosts onto an alternative domain. The per-instance domain and the class-wide
 * base domain work together: isDomainChanged compares them, and prepareApiHost uses that result
 * when prepareUri rebuilds a URI. Changing the load connection type asks the download service, on
 * a background thread, to recheck its tasks.
 */
package com.lanvilor.sdk.client;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanvilor.sdk.download.DownloadService;
import com.lanvilor.sdk.models.Sdk4Object;
import com.lanvilor.sdk.utils.BackgroundExecutor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public class Options extends Sdk4Object {
    private static final String TAG = "Options";
    private static final String BASE_DOMAIN_DEFAULT = "4shared.com";
    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTPS = "https";
    public static final String DEFAULT_API_SUBDOMAIN = "api";
    public static final String DATA_CENTER_PREFIX = "dc";
    public static final String SEARCH_API_SUBDOMAIN = "search";
    public static final String SUGGESTIONS_API_SUBDOMAIN = "suggestions";
    public static final String UPLOAD_API_SUBDOMAIN = "upload";

    /**
     * Each Options owns one ProxySettings; callers change it through the getter, since there is no
     * setter.
     */
    private ProxySettings mProxySettings = new ProxySettings();
    private boolean useSSL = true;
    private boolean useGZip = true;
    private boolean useClientID = false;
    private long keepAliveDuration = 0;
    private String clientVersion = "";
    private boolean allowAbusiveContent = false;
    private LoadConnectionType loadConnectionType = LoadConnectionType.ALL;
    private boolean authPublicRequests = true;

    public boolean isUseProxy() {
        return mProxySettings.isUseProxy();
    }

    public ProxySettings getProxySettings() {
        return mProxySettings;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public boolean isUseGZip() {
        return useGZip;
    }

    public boolean isUseClientID() {
        return useClientID;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(final String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setKeepAliveDuration(final long keepAliveDuration) {
        this.keepAliveDuration = keepAliveDuration;
    }

    public long getKeepAliveDuration() {
        return keepAliveDuration;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public void setUseGZip(boolean useGZip) {
        this.useGZip = useGZip;
    }

    public void setUseClientID(boolean useClientID) {
        this.useClientID = useClientID;
    }

    public boolean isAllowAbusiveContent() {
        return allowAbusiveContent;
    }

    public void setAllowAbusiveContent(boolean allowAbusiveContent) {
        this.allowAbusiveContent = allowAbusiveContent;
    }

    public boolean isAuthPublicRequests() {
        return authPublicRequests;
    }

    public void setAuthPublicRequests(boolean authPublicRequests) {
        this.authPublicRequests = authPublicRequests;
    }

    /**
     * Rebuilds the URI from its scheme, possibly rewritten host and path; because the constructor
     * used takes no port, user info or query, only those three parts and the raw query survive.
     */
    public String prepareUri(final Uri uri) {
        try {
            // The fragment is passed as null, so any fragment of the source is dropped.
            URI uiModeUri = new URI(
                    uri.getScheme(),
                    prepareApiHost(uri),
                    uri.getPath(),
                    null
            );

            String result = uiModeUri.toString();
            String query = uri.getQuery();

            // The query is appended as it stands rather than passed to the URI constructor, so its
            // existing encoding is kept unchanged.
            if(!TextUtils.isEmpty(query)){
                result += "?" + query;
            }

            return result;

        } catch (URISyntaxException e) {
            Log.e(TAG, e.getMessage(), e);
            // A URI that cannot be rebuilt is logged and rethrown unchecked, so callers get no
            // string back.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * With base domain "4shared.com" and alternative domain "example.org", "api.4shared.com"
     * becomes "api.example.org", while "dc3.4shared.com" stays as it is because of the data-centre
     * prefix check.
     */
    public String prepareApiHost(final Uri uri) {

        // When an alternative domain is set, the host must be non-null, because endsWith is called
        // on it.
        String host = uri.getHost();
        // Prevent processing special cases
        if (isDomainChanged() // Alternative domain is set
                && host.endsWith(getBaseDomain()) // Host matched to Base API domain
                && !host.startsWith(DATA_CENTER_PREFIX)) { // Host is not a DataCenter service

            final String domain = getDomain();
            if (!TextUtils.isEmpty(domain)) {

                // String.replace swaps every occurrence of the base domain in the host, not just
                // the suffix.
                host = host.replace(getBaseDomain(), domain);
            }
        }

        return host;
    }
    /**
     * Null means no alternative domain; it is read and written under this instance's lock.
     */
    private String domain;
    public synchronized String getDomain() {
        return domain;
    }

    public synchronized void setDomain(final String domain) {
        Log.d(TAG, "Set Alt domain: " + domain);
        this.domain = domain;
    }
    /**
     * Static, so every Options instance shares the same base domain.
     */
    private static String baseDomain = BASE_DOMAIN_DEFAULT;
    public static synchronized String getBaseDomain() {

        return baseDomain;
    }

    public static String getDefaultApiHost() {

        return getApiHost(DEFAULT_API_SUBDOMAIN);
    }

    public static String getApiHost(final String apiName) {

        return apiName + '.' + getBaseDomain();
    }

    /**
     * @return the host without its leading api subdomain, or the given value unchanged
     */
    public static String extractHostName(final String hostOrUri) {

        final String result;
        // The first four characters are cut whenever the value starts with "api", so
        // "api.example.org" becomes "example.org"; other values are returned unchanged.
        if (hostOrUri.startsWith(DEFAULT_API_SUBDOMAIN)) {

            result = hostOrUri.substring(DEFAULT_API_SUBDOMAIN.length() + 1);
        } else {

            result = hostOrUri;
        }

        return result;
    }

    public static synchronized void setBaseDomain(final String baseDomain) {
        // A null or empty value is ignored and the previous base domain stays in effect.
        if(!TextUtils.isEmpty(baseDomain)) {

            Options.baseDomain = baseDomain;
        }
    }

    public synchronized boolean isDomainChanged() {
        // The comparison ignores case, so an alternative domain that differs from the base domain
        // only in letter case counts as unchanged.
        return domain != null && !baseDomain.equalsIgnoreCase(domain);
    }

    public static String getCurrentLocale(final Context context) {

        final Locale locale = context.getResources().getConfiguration().locale;

        final String language = locale.getLanguage();
        // An empty or blank country gives just the language, for example "en"; otherwise the
        // result is joined with a hyphen, as in "en-US".
        final String country = locale.getCountry().trim();

        final String result;
        if (!TextUtils.isEmpty(country)) {

            result = language + "-" + country;
        } else {

            result = language;
        }

        return result;
    }

    public LoadConnectionType getLoadConnectionType() {
        return loadConnectionType;
    }

    public void setLoadConnectionType(final LoadConnectionType loadConnectionType) {
        // Setting the current value again does nothing, so the download check runs only on a real
        // change.
        if (this.loadConnectionType != loadConnectionType) {

            this.loadConnectionType = loadConnectionType;
            // The check runs off the caller's thread, so the setter returns without waiting for
            // it.
            BackgroundExecutor.runInBackground(new Runnable() {
                @Override
                public void run() {

                    DownloadService.getInstance().checkConnectionForDownloadTasks();
                }
            });
        }
    }

    /**
     * An inner class that is not static, so each instance is tied to the Options that created it.
     */
    public class ProxySettings extends Sdk4Object {
        private boolean useProxy = false;
        private String server;
        /**
         * The port defaults to 8888 until setPort is called.
         */
        private int port = 8888;
        private boolean useAuth = false;
        private String user;
        private String password;

        public boolean isUseProxy() {
            // The flag alone is not enough: a null or empty server turns proxy use off.
            return useProxy && !TextUtils.isEmpty(server);
        }

        public String getServer() {
            return server;
        }

        public int getPort() {
            return port;
        }

        public String getUser() {
            return user;
        }

        public String getPassword() {
            return password;
        }

        public void setUseProxy(boolean useProxy) {
            this.useProxy = useProxy;
        }

        public void setServer(String server) {
            this.server = server;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public boolean isUseAuth() {
            // Authentication counts as enabled only when a non-empty user name is also set.
            return useAuth && !TextUtils.isEmpty(user);
        }

        public void setUseAuth(boolean useAuth) {
            this.useAuth = useAuth;
        }
    }
}

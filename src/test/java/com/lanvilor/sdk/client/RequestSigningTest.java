/*
 * Builds one request per HTTP method from the same two parameters, one of them null, then checks
 * the wire encoding and compares the signature made by signpost with an HMAC computed here from a
 * hand-built base string. A fixed timestamp, nonce, keys and secrets make both signatures
 * repeatable, so equal signatures prove which parameters were signed.
 */
package com.lanvilor.sdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Request;
import okio.Buffer;

/**
 * Parameters reach the wire encoded once (the GET value is encoded twice and decoded once on the
 * way), and the OAuth 1 signature covers exactly the values the server decodes: query parameters
 * of a GET, form-body parameters of a POST.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestSigningTest {

    private static final String URL = "https://api.example.test/v1_2/files";

    private static Request build(RequestExecutor.Method method) {
        Sdk4Request request = new Sdk4Request(Uri.parse(URL), method);
        request.getHttpParameters().put("query", "a b&c");
        // A null value is dropped: neither the query, the body nor either expected signature
        // contains name.
        request.getHttpParameters().put("name", null);
        return request.buildRequest(new Options());
    }

    /** HMAC-SHA1 of the OAuth base string, computed here independently of signpost. */
    private static String expectedSignature(String method, String sortedParams) throws Exception {
        // The parameter string is encoded a second time here, so a%20b appears as a%2520b inside
        // the base string.
        String base = method + "&" + enc(URL) + "&" + enc(sortedParams);
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the consumer secret and token secret joined by an ampersand, matching the cs
        // and ts set in sign.
        mac.init(new SecretKeySpec("cs&ts".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    private static String enc(String s) throws Exception {
        // Turns form encoding into OAuth percent-encoding: a b* becomes a+b* and then a%20b%2A,
        // and an encoded tilde is put back as a literal one.
        return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String sign(Request request) throws Exception {
        OkHttpOAuthConsumer consumer = new OkHttpOAuthConsumer("ck", "cs", 0) {
            @Override
            protected String generateTimestamp() {
                return "1000";
            }

            @Override
            public String generateNonce() {
                return "42";
            }
        };
        consumer.setTokenWithSecret("tok", "ts");
        Request signed = (Request) consumer.sign(request).unwrap();
        // The header holds the signature percent-encoded inside quotes, so it is decoded before
        // being compared with the Base64 text.
        Matcher m = Pattern.compile("oauth_signature=\"([^\"]+)\"").matcher(signed.header("Authorization"));
        m.find();
        return URLDecoder.decode(m.group(1), "UTF-8");
    }

    /**
     * Sorted by name, as the base string requires; query sorts after oauth_version, which is why
     * the tests append it last.
     */
    private static final String OAUTH_PARAMS = "oauth_consumer_key=ck&oauth_nonce=42"
            + "&oauth_signature_method=HMAC-SHA1&oauth_timestamp=1000&oauth_token=tok&oauth_version=1.0";

    @Test
    public void getSendsFormEncodedQueryAndSignsDecodedValues() throws Exception {
        Request request = build(RequestExecutor.Method.GET);

        // Form encoding on the wire writes the space as a plus and the ampersand as %26, while the
        // signature uses %20 for the same space.
        assertEquals("query=a+b%26c", request.url().encodedQuery());
        assertEquals(expectedSignature("GET", OAUTH_PARAMS + "&query=a%20b%26c"), sign(request));
    }

    @Test
    public void postSendsFormBodyAndSignsItsParameters() throws Exception {
        Request request = build(RequestExecutor.Method.POST);
        Buffer body = new Buffer();
        request.body().writeTo(body);

        // POST moves the parameter into the body, so the URL has no query at all.
        assertNull(request.url().encodedQuery());
        assertEquals("query=a%20b%26c", body.readUtf8());
        assertEquals(expectedSignature("POST", OAUTH_PARAMS + "&query=a%20b%26c"), sign(request));
    }
}

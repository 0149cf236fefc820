package cloud;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the cloud account service stand-in (see CloudServer): the OAuth 1.0a check of a request
 * signed the way the SDK's signpost consumer signs it (HMAC-SHA1, parameters in the Authorization
 * header). The base string covers the method, the URL without query, and every query and
 * form-body parameter together with the oauth_ ones, each percent-encoded and sorted.
 */
final class OAuth1 {

    private OAuth1() {
    }

    /**
     * The parameters of an "OAuth k="v", ..." header, decoded; null when it is not one.
     */
    static Map<String, String> parseHeader(String header) {
        if (header == null || !header.startsWith("OAuth ")) {
            return null;
        }
        final Map<String, String> result = new LinkedHashMap<>();
        for (String part : header.substring(6).split(",")) {
            final int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = part.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            result.put(part.substring(0, eq).trim(), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    static String signature(String method, String url, Map<String, List<String>> params,
                            Map<String, String> oauth, String consumerSecret, String tokenSecret) {
        final TreeMap<String, TreeSet<String>> sorted = new TreeMap<>();
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            for (String value : entry.getValue()) {
                sorted.computeIfAbsent(encode(entry.getKey()), k -> new TreeSet<>()).add(encode(value));
            }
        }
        for (Map.Entry<String, String> entry : oauth.entrySet()) {
            if (!entry.getKey().equals("oauth_signature") && !entry.getKey().equals("realm")) {
                sorted.computeIfAbsent(encode(entry.getKey()), k -> new TreeSet<>()).add(encode(entry.getValue()));
            }
        }
        final List<String> pairs = new ArrayList<>();
        sorted.forEach((key, values) -> values.forEach(value -> pairs.add(key + "=" + value)));

        final String base = method + "&" + encode(url) + "&" + encode(String.join("&", pairs));
        final String key = encode(consumerSecret) + "&" + encode(tokenSecret == null ? "" : tokenSecret);
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * RFC 3986 percent-encoding, as OAuth asks for.
     */
    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}

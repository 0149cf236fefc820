package com.lanvilor.sdk.client;

import java.util.HashMap;

/**
 * Header name to value map for custom (non-API) HTTP requests.
 */
public class HttpHeaders extends HashMap<String, String> {
}

package com.lanvilor.sdk.models;

/**
 * Base of the SDK models, which Gson fills from the API's JSON by field name.
 */
public abstract class Sdk4Object {
}

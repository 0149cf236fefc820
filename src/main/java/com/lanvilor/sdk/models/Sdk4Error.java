/*
 * Describes an error by a code string plus a message and a cause, and splits that code into two
 * integers. The constructors and setCode parse the code at once. The no-argument constructor
 * leaves statusCode at -1, so the first getStatusCode or getAdditionalCode call parses it lazily.
 * Equality and hashing rest on the code string alone.
 */
package com.lanvilor.sdk.models;

import android.text.TextUtils;

import com.lanvilor.sdk.utils.Utils;

public class Sdk4Error extends Sdk4Object {
    private String code;
    private String message;
    private String cause;
    
    /**
     * -1 marks a code not yet parsed; parseFullCode always overwrites it with 0 before parsing.
     */
    protected int statusCode = -1;
    protected int additionalCode;
    
    public Sdk4Error(){ }

    public Sdk4Error(final String code, final String message, final String cause) {
        this.code = code;
        parseFullCode(code);
        this.message = message;
        this.cause = cause;
    }
    
    public Sdk4Error(final String code, final String message) {
        this(code, message, null);
    }
    
    /**
     * Splits on a dot or a comma: "404.12" gives 404 and 12, ".5" gives 0 and 5, and null leaves
     * both at 0. A non-numeric part stops parsing, so "500.x" yields 500 and 0, and "abc" yields 0
     * and 0. Parts past the second are ignored.
     */
    private void parseFullCode(final String fullCode) {
        statusCode = 0;
        additionalCode = 0;
        if (fullCode == null) return;
        final String[] codes = fullCode.split("[\\.,]");
        if (codes.length > 0) {
            try {
                statusCode = TextUtils.isEmpty(codes[0]) ? 0 : Integer.parseInt(codes[0]);
                if (codes.length > 1) {
                    additionalCode = TextUtils.isEmpty(codes[1]) ? 0 : Integer.parseInt(codes[1]);
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    public int getStatusCode() {
        if(statusCode == -1) {
            parseFullCode(code);
        }
        return statusCode;
    }

    public int getAdditionalCode() {
        if(statusCode == -1) {
            parseFullCode(code);
        }
        return additionalCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
        parseFullCode(code);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Sdk4Error another = (Sdk4Error) o;
        return Utils.isEquals(code, another.code);
    }

    @Override
    public int hashCode() {
        return Utils.hashCode(code);
    }

    @Override
    public String toString() {
        return "Sdk4Error{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}

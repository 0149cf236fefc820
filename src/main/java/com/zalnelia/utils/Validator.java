/*
 * Form-input checks. Each treats null or whitespace-only text as empty, and an email must also
 * match the platform's EMAIL_ADDRESS pattern.
 */
package com.zalnelia.utils;

import android.text.TextUtils;
import android.util.Patterns;

public class Validator {

    public static boolean isEmpty(String text) {
	return text == null || TextUtils.getTrimmedLength(text) == 0;
    }

    public static boolean validateEmail(String email) {
	if (!isEmpty(email)) {
	    return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	return false;
    }

    public static boolean validatePassword(String password) {
	return !isEmpty(password);
    }

    public static boolean validateName(String name) {
	return !isEmpty(name);
    }
}

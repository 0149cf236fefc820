/*
 * Subclasses AccountsChangedReceiver, adding only a public no-argument constructor.
 */
package com.zalnelia.receivers;

public final class AccountsChangedReceiver_ extends AccountsChangedReceiver {

    public AccountsChangedReceiver_() {
        super();
    }
}

package com.zalnelia.utils;

/**
 * Analytics wrapper.
 */
public interface IAnalytics {

    /**
     * Log exception
     *
     * @param ex exception
     */
    void exception(Throwable ex);

}

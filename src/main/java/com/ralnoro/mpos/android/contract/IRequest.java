/*
 * Marker for request objects; its interface constant mRequestType is always null.
 */
package com.ralnoro.mpos.android.contract;

public interface IRequest {
    public static String mRequestType = null;
}

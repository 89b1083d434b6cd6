/*
 * Callback contract for device results: each response arrives as an untyped Map, and progress is
 * reported separately as a ProgressMessage plus free-form text.
 */
package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import java.util.Map;

public interface  DeviceResponseHandler {
    void onResponse(Map response);
    void onProgress(ProgressMessage msg, String extraInformation);
}

/*
 * Handles the reply to the version read that onConnected issues for Landi readers. The candidate
 * is marked connected only when its type matches the reported hardware type. Otherwise the failure
 * goes through onError so detection moves on.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;

import java.util.Map;

final class VersionReadHandler implements DeviceResponseHandler {
  private AutoDetectStatusHandler statusHandler;

  VersionReadHandler(AutoDetectStatusHandler statusHandler) {
    this.statusHandler = statusHandler;
  }

  /**
   * Progress messages play no part in confirming the reader.
   */
  public final void onProgress(ProgressMessage message, String text) {
  }

  public final void onResponse(Map response) {
    Object value = response.get(Parameter.ResponseCode);
    // An Error response leaves detection untouched; a missing response code is not Error and is
    // checked further.
    if(ResponseCode.Error != (ResponseCode)value) {
      value = response.get(Parameter.ReaderVersionInfo);
      if(value != null) {
        ReaderVersionInfo versionInfo = (ReaderVersionInfo)value;
        if(this.statusHandler.manager.currentManager.getType().matchesHardwareType(versionInfo.getHardwareType())) {
          this.statusHandler.markConnected();
        } else if(this.statusHandler.manager.statusHandler != null) {
          this.statusHandler.onError("Hardware Type Mismatch");
        }
      } else {
        this.statusHandler.onError("ReadVersionInfo tag not in response");
      }
    }

  }
}

/*
 * Outcome passed to CalibrationListener.onComplete, one of four values.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum CalibrationResult {
    Succeeded,
    Failed,
    Interrupted,
    Ignored
}

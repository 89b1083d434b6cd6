package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Outcome of a command, stored under Parameter.ResponseCode.
 */
public enum ResponseCode {
    Success,
    Error
}

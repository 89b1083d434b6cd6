/*
 * Two-value flag kept in QPOSService's volatile busyState, starting as IDLE.
 */
package com.gardazo.xpos;

enum BusyState {
    BUSY,
    IDLE
}

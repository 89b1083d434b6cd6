package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.time.Duration;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** What the reader tests share: the main looper run in step with real time, a status recorder and the EMV start command. */
final class ReaderTesting {

    private long clock = System.currentTimeMillis();

    /** Runs the main looper, its clock keeping pace with real time (the library's waits use it). */
    void tick() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
    }

    void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            tick();
        }
    }

    /** Runs the main looper until the list holds size items, failing after millis. */
    void await(List<?> list, int size, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (list.size() < size) {
            if (System.currentTimeMillis() > end) {
                fail("waiting for " + size + " in " + list);
            }
            tick();
        }
    }

    /** Records "connected", "disconnected" and each error message in the list. */
    static DeviceStatusHandler recording(final List<? super String> status) {
        return new DeviceStatusHandler() {
            public void onConnected() {
                status.add("connected");
            }

            public void onDisconnected() {
                status.add("disconnected");
            }

            public void onError(String message) {
                status.add(message);
            }
        };
    }

    /** EMVStartTransaction for a sale of 15.00 in rupees (0356) on 16 December 2026. */
    static Map emvStart() {
        Map start = new EnumMap(Parameter.class);
        start.put(Parameter.Command, Command.EMVStartTransaction);
        start.put(Parameter.TransactionCurrencyCode, "0356");
        start.put(Parameter.TransactionType, "00");
        start.put(Parameter.AmountAuthorizedNumeric, "000000001500");
        start.put(Parameter.TransactionDate, "261216");
        start.put(Parameter.TerminalCapabilities, "E0F8C8");
        start.put(Parameter.TerminalType, "22");
        start.put(Parameter.AdditionalTerminalCapabilities, "6000F0B001");
        start.put(Parameter.DefaultValueForDDOL, "9F3704");
        start.put(Parameter.AuthorizationResponseCodeList, "59315A3159325A3259335A333030303530313034");
        return start;
    }
}

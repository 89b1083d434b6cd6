package com.gardazo.xpos;

/**
 * Checks a reply without telling the listener; QPOSService.checkResult also reports the failure.
 */
final class ResultChecker {

    static boolean isResultValid(PacketReader result) {
        return result != null && result.isComplete();
    }
}

package com.gardazo.xpos;

/**
 * The jobs BusinessModeTask can run; each has its own command code.
 */
enum BusinessMode {
    BusinessMode_DO_TRADE,
    BusinessMode_GET_POS_ID,
    BusinessMode_GET_POS_INFO,
    BusinessMode_DO_TRADE_QF,
    BusinessMode_UPDATE_FIRMWARE,
    BusinessMode_SIGNATURE,
    BusinessMode_GET_PIN,
    BusinessMode_POWER_ON_ICC,
    BusinessMode_POWER_OFF_ICC,
    BusinessMode_SEND_APDU
}

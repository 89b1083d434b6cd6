package com.bbpos.swiper;

/** IDLE until a sample passes the detector's level; RECEIVING until the signal falls silent. */
enum SignalState { IDLE, RECEIVING }

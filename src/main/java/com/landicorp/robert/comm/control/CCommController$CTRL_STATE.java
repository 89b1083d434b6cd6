package com.landicorp.robert.comm.control;

/**
 * GetCurrentState returns STATE_CLOSE whenever the controller is not opened.
 */
public enum CCommController$CTRL_STATE {
	STATE_SENDING, STATE_IDLE, STATE_CLOSE;
}

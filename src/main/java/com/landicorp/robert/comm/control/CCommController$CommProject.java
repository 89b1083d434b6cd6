package com.landicorp.robert.comm.control;

/**
 * PRJ_COMM_MH selects MHCreate in init; any other value uses F2FCreate.
 */
public enum CCommController$CommProject {
	PRJ_COMM_F2F, PRJ_COMM_MH
}

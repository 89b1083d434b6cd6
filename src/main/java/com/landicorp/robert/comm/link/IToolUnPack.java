/*
 * Receive-side counterpart of IToolPack, taking packages in and handing data out.
 */
package com.landicorp.robert.comm.link;

public interface IToolUnPack {
	byte[] UnPackData();

	int AddPack(CommPackage Pack);

	int AddPack(byte[] Pack);

	boolean IsUnPack();
}

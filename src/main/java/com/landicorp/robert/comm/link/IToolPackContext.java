/*
 * Packing settings: package size and the package number, read back after packing.
 */
package com.landicorp.robert.comm.link;

public interface IToolPackContext {
	void SetPackSize(int PackSize);

	int GetPackSize();

	void ResetContext();

	void SetPackNum(short PackNum);

	short GetPackNum();
}

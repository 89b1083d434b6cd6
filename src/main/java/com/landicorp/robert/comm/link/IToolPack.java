/*
 * Splits a frame's data into a counted set of packages, each fetched afterwards by index.
 */
package com.landicorp.robert.comm.link;

public interface IToolPack {
	int PackData(byte FrameType, byte[] data);

	int GetPackCount();

	CommPackage GetPackByIndex(int PackIndex);
}

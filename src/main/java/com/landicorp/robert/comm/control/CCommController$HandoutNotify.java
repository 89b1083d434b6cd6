package com.landicorp.robert.comm.control;

/**
 * HandoutNotify
 * 
 * 
 */
public class CCommController$HandoutNotify {
	/** . 成功 . */ 
	public static final int REQ_SUCC = 0;

	/** . write失败 . */ 
	public static final int REQ_WRITE_FAIL = 1;

	/** . 读失败 . */ 
	public static final int REQ_READ_FAIL = 2;

	/** . 退出 . */ 
	public static final int REQ_EXIT = 3;

	/** . 无效参数 . */ 
	public static final int PARAM_INVALID = -1;

	/**
	 * Travels through mHandoutNotifyQueue to a waiting SendHandler. RecvThread posts completed
	 * frames; Exit, flush and RecvThread shutdown post REQ_EXIT with PARAM_INVALID type and
	 * number.
	 */
	private int reqResult;
	private int packNum;
	private int packType;
	private byte[] packData;

	/** controller 所属控制类，未被使用 */
	public CCommController$HandoutNotify(CCommController controller, int result, int type, int num, byte[] data) {
		reqResult = result;
		packType = type;
		packNum = num;
		packData = data;
	}

	public int GetPackNum() {
		return packNum;
	}

	public byte[] GetPackData() {
		return packData;
	}

	public int GetRequest() {
		return reqResult;
	}

	public int GetPackType() {
		return packType;
	}
}

/*
 * Pairs an integer result code with a text description and defines the known codes and their
 * messages; autoDespriction fills in the description for a code from those messages. The setters
 * change each field independently, so the code and the description can disagree.
 */
package com.landicorp.liu.comm.api;

/**
 * the error infomation
 *
 */
public class ResultCode {

	/**
	 * Not checked against the constants; any int is stored.
	 */
	private int code;
	private String codeDescription;
	
	/**
	 * Stores both values as given; the description may be null and can be filled in later with
	 * autoDespriction.
	 */
	public ResultCode(int code , String codeDescription){
		this.code = code;
		this.codeDescription = codeDescription;
	}
	
	/**
	 * 接收数据成功的错误码
	 */
	public final static int  TRANS_SUCCESS = 0;
	

	
	/**
	 * 数据传输过程中没有解析完波形数据,继续等待接收数据
	 */
	protected final static int TRANS_ERROR_NOT_OVER = 1;
	/**
	 * Codes 1 and 2 and their messages are protected, so only this package and subclasses refer to
	 * them by name.
	 */
	protected final static String TRANS_ERROR_NOT_OVER_MESSAGE = "Parse the wave data isn't over!";
		
	/**
	 * 数据传输完后,但依然要求接收数据
	 */
	protected final static int TRANS_ERROR_ALREADY_OVER = 2;
	protected final static String TRANS_ERROR_ALREADY_OVER_MESSAGE = "Parse the wave data is already over!";
	 
	/**
	 * 接收到的数据包有异常,如间隔距离短,缺失波形等 
	 */
	public final static int TRANS_RECV_ERROR_HAS_NOISE = 3; 
	public final static String TRANS_RECV_ERROR_HAS_NOISE_MESSAGE = "Failed to decode audio waveform, prompt send command again.";
		
	 
	/**
	 * 接收数据乘积过大,申请内存不足 
	 */
	public final static int TRANS_RECV_ERROR_MALLOC_MEMORY = 4; 
	public final static String TRANS_RECV_ERROR_MALLOC_MEMORY_MESSAGE = "Not enough memory, call closeAudioResource and open device again.";
		
	
	
	/**
	 * 执行中超时
	 */
	public final static int TRANS_ERROR_TIMEOUT = 5; 
	/**
	 * Codes 5 and 14 have identical message text, so the description alone cannot tell them apart.
	 */
	public final static String TRANS_ERROR_TIMEOUT_MESSAGE = "Timeout,prompt check the device is power on. ";
	
	
	/**
	 * 字节格式错误
	 */
	public final static int TRANS_DECODE_ERROR_BYTEFORMAT = 6;
	public final static String TRANS_DECODE_ERROR_BYTEFORMAT_MESSAGE = "Byte format error, prompt send command again.";
	
	
	/**
	 * 帧格式错误
	 */
	public final static int TRANS_DECODE_ERROR_FRAMEFORMAT = 7;
	public final static String TRANS_DECODE_ERROR_FRAMEFORMAT_MESSAGE = "Frame format error, prompt send command again.";
	
	/**
	 * 未知错误
	 */
	public final static int TRANS_ERROR_UNKNOWN = 8;
	public final static String TRANS_ERROR_UNKNOWN_MESSAGE = "Unknown Error, call closeResource and open device again.";
	

	/**
	 * Audio Track write 失败
	 */
	public final static int TRANS_ERROR_TRACK_FAILED = 9;
	public final static String TRANS_ERROR_TRACK_FAILED_MESSAGE = "AudioTrack write data error, you must call openDevice again.";
	
	/**
	 * Audio Record read 失败
	 */
	public final static int TRANS_ERROR_RECORD_FAILED = 10;
	public final static String TRANS_ERROR_RECORD_FAILED_MESSAGE = "AudioRecord read data error, you must call openDevice again.";
	

	/**
	 * 交换接口前后状态不对
	 */
	public final static int TRANS_EXCHANGE_ERROR_STATE = 11;
	public final static String TRANS_EXCHANGE_ERROR_STATE_MESSAGE = "Exchage state error,prompt send command again.";
	

	
	/**
	 * Codes 12 and 13 report the outcome of a cancel request rather than a transfer failure.
	 */
	public final static int TRANS_ERROR_USER_CANCEL_SUCCESS = 12;
	public final static String TRANS_ERROR_USER_CANCEL_SUCCESS_MESSAGE = "Cancel success.";
	
	public final static int TRANS_ERROR_USER_CANCEL_FAILED = 13;
	public final static String TRANS_ERROR_USER_CANCEL_FAILED_MESSAGE = "Cancel failed.";
	
	/**
	 * 发送后接收数据超时
	 */
	public final static int TRANS_ERROR_DATA_TIMEOUT = 14;
	public final static String TRANS_ERROR_DATA_TIMEOUT_MESSAGE = "Timeout,prompt check the device is power on. ";
	
	/**
	 * Codes 17 and 18, like TRANS_SUCCESS, have no message of their own, and autoDespriction gives
	 * them the unknown-error text.
	 */
	public final static int TRANS_ERROR_REPEAT = 17;
	
	public final static int TRANS_ERROR_SUBFRAME = 18;
	
	
	/**
	 * 蓝牙通道已断开
	 */
	public final static int TRANS_ERROR_BLUETOOTH_DISCONNECTED = 20;
	public final static String TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE = "Bluetooth channel disconnected";
	


	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getCodeDespriction() {
		return codeDescription;
	}

	public void setCodeDespriction(String codeDescription) {
		this.codeDescription = codeDescription;
	}
	
	
	/**
	 * 根据code自动生成相应描述
	 * @param code
	 */
	public void autoDespriction(int code)
	{
		// The argument shadows the field, so only the description changes and the stored code
		// stays as it was; for example, new ResultCode(5, null).autoDespriction(9) keeps code 5
		// but gets the AudioTrack message.
		switch (code) {
		case TRANS_ERROR_RECORD_FAILED:
			setCodeDespriction(TRANS_ERROR_RECORD_FAILED_MESSAGE);
			break;
		case TRANS_ERROR_TRACK_FAILED:
			setCodeDespriction(TRANS_ERROR_TRACK_FAILED_MESSAGE);
			break;
		case TRANS_EXCHANGE_ERROR_STATE:
			setCodeDespriction(TRANS_EXCHANGE_ERROR_STATE_MESSAGE);
			break;
		case TRANS_ERROR_NOT_OVER:
			setCodeDespriction(TRANS_ERROR_NOT_OVER_MESSAGE);
			break;
		case TRANS_ERROR_ALREADY_OVER:
			setCodeDespriction(TRANS_ERROR_ALREADY_OVER_MESSAGE);
			break;
		case TRANS_RECV_ERROR_HAS_NOISE:
			setCodeDespriction(TRANS_RECV_ERROR_HAS_NOISE_MESSAGE);
			break;
		case TRANS_RECV_ERROR_MALLOC_MEMORY:
			setCodeDespriction(TRANS_RECV_ERROR_MALLOC_MEMORY_MESSAGE);
			break;
		case TRANS_ERROR_TIMEOUT:
			setCodeDespriction(TRANS_ERROR_TIMEOUT_MESSAGE);
			break;
		case TRANS_DECODE_ERROR_BYTEFORMAT:
			setCodeDespriction(TRANS_DECODE_ERROR_BYTEFORMAT_MESSAGE);
			break;
		case TRANS_DECODE_ERROR_FRAMEFORMAT:
			setCodeDespriction(TRANS_DECODE_ERROR_FRAMEFORMAT_MESSAGE);
			break;
		case TRANS_ERROR_USER_CANCEL_SUCCESS:
			setCodeDespriction(TRANS_ERROR_USER_CANCEL_SUCCESS_MESSAGE);
			break;
		case TRANS_ERROR_USER_CANCEL_FAILED:
			setCodeDespriction(TRANS_ERROR_USER_CANCEL_FAILED_MESSAGE);
			break;
		case TRANS_ERROR_DATA_TIMEOUT:
			setCodeDespriction(TRANS_ERROR_DATA_TIMEOUT_MESSAGE);
			break;
		case TRANS_ERROR_BLUETOOTH_DISCONNECTED:
			setCodeDespriction(TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE);
			break;
		// Also handles any value without its own case, such as 0, 17, 18 or a negative number.
		case TRANS_ERROR_UNKNOWN:
		default:
			setCodeDespriction(TRANS_ERROR_UNKNOWN_MESSAGE);
			break;
		}
		
	}
	
}

/*
 * Turns recorded PCM samples into decoded byte frames. InitDecoder resets the state and computes
 * samples per bit. DecodeDataStream wraps each sample buffer and calls the native method a
 * repeatedly. Each call advances the wave position and fills the shared command buffer with bits.
 * Bit2Frame converts every successful bit run into bytes that are queued in mDecodeResult, and
 * GetDecodeResult hands them out one frame at a time. mFirst is 1 only for the first native call
 * after InitDecoder.
 */
package com.landicorp.robert.comm.decode;

import com.landicorp.robert.comm.setting.CSetting;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 方波解码，通过本地库解析波形数据<br>
 */
public class SquareDecode extends Decode{
	
	// /////////////////////////////////   Member Variables   /////////////////////////////////////////////////////////////
	
	/**
	 * 第一个过程的标识。<br>
	 * 在一次完整的解码中，本值，也作为一个标识，只有第一次对解码器传递波形参数时，是第一个过程（为1），后面以后响应的过程，都是后续过程（为0）。<br>
	 */
	protected int mFirst = 1;

	/**
	 * 每个Bit对应的采样点数（录音采样率 / 录音波特率）。<br>
	 */
	protected int mSamplePerBit = 0;	
	
	//使用波形结构体的指针数据：这样在解码的时候，只需要反复记录同一个对象就可以了
	protected native_WaveData mNativeWaveData = null;
	//为解码分配内存：这样在解码的时候，只需要反复记录同一个对象就可以了
	protected byte[] mCmdBuffer = new byte[10240];
    protected native_Command mNativeCommand = new native_Command(this, mCmdBuffer, mCmdBuffer.length);
	 
	/**
	 * A raw list of Byte values that is reused for every frame and cleared after each native
	 * success.
	 */
	protected List frame = new ArrayList();						// Bit2Frame时，存放过滤数据
    protected Queue mDecodeResult = new LinkedList();				// Decoded、Waiting For Handling.

	public static final int SUCCESS = 0;			// 成功
	public static final int BIT_LENGTH_ERROR = -6;	// 解码得到的Bit数据长度错误（11的倍数）
	public static final int BIT_INVAILEDCHAR_ERROR = -7;	// 解码得到的Bit数据中包含有非法字节
	public static final int BIT_STX_ERROR = -8;		// 解码得到的Bit数据中，STX位置错误
	public static final int BIT_LRC_ERROR = -9;		// 解码得到的Bit数据中，LRC检验错误
	public static final int BIT_ETX_ERROR = -10;	// 解码得到的Bit数据中，ETX位置错误
	public static final int BIT_INVALID_DATA = -11;	// 解码得到的Bit数据中，包含非法字节
	
	/**
	 * 解码返回状态码的枚举定义 <br>
	 */
	protected static final int TRANS_SUCCESS = 0;					//解码成功
	protected static final int TRANS_ERROR_NOT_OVER = -1;			//解码失败：解码过程尚未结束
	protected static final int TRANS_ERROR_ALREADY_OVER = -2;		//解码失败：解码过程已经结束
	protected static final int TRANS_ERROR_HAS_NOISE = -3;			//解码失败：有噪声
	protected static final int TRANS_ERROR_MALLOC_MEMORY = -4;		//解码失败：无法为解码分配内存
	protected static final int TRANS_ERROR_WAVDATA_EXCEED = -5;		//解码失败：解码数据指针已经超过限定的缓存区
	protected static final int TRANS_ERROR_PARAMS_INVALID = -6;		//解码失败：无效参数
	
	static{
		try {
			// A missing library is only printed. The class still loads, and the first call to a
			// then throws UnsatisfiedLinkError.
			System.loadLibrary("landimposaudio");
		}catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}	
	
	// /////////////////////////////////   Methods   /////////////////////////////////////////////////////////////
	 
	@Override
	public synchronized void InitDecoder(CSetting setting) {
		mFirst = 1;
		// Integer division truncates: for example, a rate of 44100 and 2000 baud give 22. A zero
		// baud rate throws ArithmeticException.
		mSamplePerBit = setting.getRecordSampleRate() / setting.getRecordBaudRate();
		frame.clear();
		mDecodeResult.clear();			
	}
	
	@Override
	public synchronized int DecodeDataStream(short[] waveData){
         
		int nRetCode;
         
		// Each call starts at position 0 of the whole array. The loop ends only when mDataPos
		// reaches mDataLength, so it depends on a advancing mDataPos.
		native_WaveData nativeWaveData = new native_WaveData(this, waveData, waveData.length, 0);
         
		// Frames from an earlier buffer that were never polled are discarded here.
		mDecodeResult.clear();
		while (nativeWaveData.mDataPos < nativeWaveData.mDataLength) {
			nRetCode = a(nativeWaveData, mFirst, mNativeCommand);
			// mFirst stays 0 across later DecodeDataStream calls until InitDecoder runs again.
			mFirst = 0;
			switch (nRetCode) {
			case TRANS_SUCCESS:
				// A frame that fails conversion is dropped without notice. frame is cleared either
				// way, so bytes from a partly converted run never leak into the next one.
				if (Bit2Frame(mNativeCommand.mCommand, mNativeCommand.mCmdLength, frame) == SUCCESS) {
					byte[] list = new byte[frame.size()];
					int count = 0;
					for (Object object : frame) {
						list[count++] = (Byte) object;
					}
					mDecodeResult.offer(list);
				}
				frame.clear();        			
				break;
			case TRANS_ERROR_PARAMS_INVALID:
				throw new IllegalArgumentException("SquareDecode : TRANS_ERROR_PARAMS_INVALID.");
			case TRANS_ERROR_MALLOC_MEMORY:
				throw new OutOfMemoryError("SquareDecode : TRANS_ERROR_MALLOC_MEMORY.");
			// These codes leave the queue unchanged, and the loop carries on from the current
			// position.
			case TRANS_ERROR_NOT_OVER:
			case TRANS_ERROR_ALREADY_OVER:
			case TRANS_ERROR_HAS_NOISE:				          			 
				// 解码出错（噪声或过载）
				break;
			case TRANS_ERROR_WAVDATA_EXCEED:
				throw new IllegalArgumentException("SquareDecode : TRANS_ERROR_WAVDATA_EXCEED.");
			default:				
				break;
			}          
		 }
		 // The count covers only frames decoded from this buffer.
		 return mDecodeResult.size();
	}

	@Override
	public synchronized byte[] GetDecodeResult() {
		// Returns null once the queue is empty.
		return (byte[])mDecodeResult.poll();
	}
	
	/**
	 * Each byte uses 11 bits: bit 0 must be 0, bits 1 to 8 carry data LSB first, bit 9 is parity,
	 * and bit 10 must be 1. For example, bits 1..8 = 1,0,1,0,0,0,0,0 give 0x05. summary counts
	 * the data 1s of each byte; the parity bit is 1 when that count is odd.
	 */
	public static int Bit2Frame(byte[] bit, int bitLen,  List frame){
        int errorType = SUCCESS;
        byte[] bits = new byte[11];
        // Trailing bits beyond a multiple of 11 are dropped. For example, 25 bits give 22, which
        // is two bytes, while fewer than 11 bits return BIT_LENGTH_ERROR.
        int totalLen = bitLen;
        if(bitLen%11 != 0){
        	//数据长度不是11的倍数时，截取满足条件的部分
        	totalLen = bitLen - bitLen%11;
        }
        if(totalLen == 0 || totalLen%11 != 0){
        	//返回错误，被调用者自行处理
        	return BIT_LENGTH_ERROR;
        }
        int loop = 0;
        for (;loop < totalLen;loop += 11){
        	System.arraycopy(bit, loop, bits, 0, 11);
        	byte thisFrame = 0;
        	int summary = 0;
        	for (int loopByteBits = 0;loopByteBits < 11;loopByteBits++){
        		//判断正误及校验
        		if (loopByteBits == 0 && bits[loopByteBits] != 0){		// 判定STX:11位的第一位。
        			errorType = BIT_STX_ERROR;
        			break;
        		} else if (loopByteBits == 9) {							// 判定LRC：11位的第十位。
        			// For example, data bits 1,0,1,0,0,0,0,0 make summary 2, so the parity bit
        			// must be 0.
        			if ((summary % 2 == 0 && bits[loopByteBits] != 0) || (summary % 2 == 1 && bits[loopByteBits] != 1)){
        				errorType = BIT_LRC_ERROR;
        				break;
        			}
        		} else if (loopByteBits == 10 && bits[loopByteBits] != 1){	// 判定ETX:11位的第十一位。
        			errorType = BIT_ETX_ERROR;
    				break;
        		} else {														//数据位（0-7）
        			if(bits[loopByteBits] == 1){
        				summary++;
            			thisFrame |= (0x01 << (loopByteBits - 1));
        			}
        		}
    			
        	}
        	
        	// The first bad byte ends the conversion. Bytes added before it stay in frame until
        	// the caller clears it.
        	if (errorType != SUCCESS){
        		break;
        	}
        	frame.add(thisFrame);	//正确的数据才入列
        }
        // loop stops at 11 times the index of the failing byte, so loop < 50 covers errors in the
        // first five bytes. Those errors report BIT_INVALID_DATA instead of the specific code.
        if (errorType != SUCCESS && loop < 50){
        	//出错时已处理的位数小于50，只能认为是解码错误（是个非有效帧）
        	errorType = BIT_INVALID_DATA;
        }
		return errorType;
	}
	
	/**
	 * DecodeDataStream matches its return value against the TRANS_ codes.
	 */
	private native int a(native_WaveData waveData, int first, native_Command commandData);
	
	// /////////////////////////////////   Inner Class   /////////////////////////////////////////////////////////////

	/**
	 * 封装波形（同时包含有音频的数据）<br>
	 */
	public static class native_WaveData {
		// /////////////////////////////////   Member Variables   /////////////////////////////////////////////////////////////
		public int mDataPos;
		public int mDataLength;
		public short[] mWaveData = null;

		// /////////////////////////////////   Constructors   /////////////////////////////////////////////////////////////
		public native_WaveData(SquareDecode decode, short[] waveData, int dataLength, int dataPos) {
			// Keeps a reference to the caller's array and does not copy it.
			mWaveData = waveData;
			mDataLength = dataLength;
			mDataPos = dataPos;
		}
	}	
	
	/**
	 * 解析后的指令<br>
	 */
	public static class native_Command {
		// /////////////////////////////////   Member Variables   /////////////////////////////////////////////////////////////
		public byte[] mCommand = null;
		public int mCmdLength;
		
		// /////////////////////////////////   Constructors   /////////////////////////////////////////////////////////////
		public native_Command(SquareDecode decode, byte[] command, int cmdLength) {
			mCommand = command;
			// mCmdLength starts at 0 whatever cmdLength is passed, and Bit2Frame reads it after
			// each successful call to a.
			mCmdLength = 0;
		}
	}
}

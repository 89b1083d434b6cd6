/*
 * Mutable holder of audio link parameters that CSetting.initSetting copies into a CSetting: wave
 * shape, send and receive baud, send volume, receive audio source, voltage, maximum frame length,
 * and play and record sample rates. Both constructors set the two sample rates to 44100; the other
 * fields come from constructor arguments or from the no-argument defaults. Accessors store and
 * return values without checks.
 */
package com.landicorp.robert.comm.setting;

import com.landicorp.util.Logger;

/**
 * 音频通讯需要设置的核心参数
 */
public class AudioCommParam implements Cloneable
{
	//----------------------------成员属性
	// wave参数(0:SINE 1:SQUARE)
	protected int wave;
	// 波特率
	protected short sendBaud;
	// 发送音量(0-1.0f)
	protected float sendVolume;
	// 接收波特率
	protected short recvBaud;
	// 接收Audio源:
	protected int audioSource;
	// 电压设置
	protected short voltage;
	// 最大帧长度
	protected short frameLength;
	
	
	// 设置接收数据的播放采样频率(默认为44100)
	protected int playSampleFrequency;
	// 设置接收数据的采样频率(默认为44100)
	protected int recordSampleFrequency;
	
	public int XCP_getPlaySampleFrequency() {
		return playSampleFrequency;
	}
	public int XCP_getRecordSampleFrequency() {
		return recordSampleFrequency;
	}
	public void XCP_setPlaySampleFrequency(int playSampleFrequency) {
		this.playSampleFrequency = playSampleFrequency;
	}
	/**
	 * Stored without checks; through CSetting it becomes the sample rate RecordThread uses to size
	 * and open its AudioRecord.
	 */
	public void XCP_setRecordSampleFrequency(int recordSampleFrequency) {
		this.recordSampleFrequency = recordSampleFrequency;
	}
	
	
	
	/**
	 * 波形
	 * @return
	 */
	public int XCP_getWave() 
	{
		return wave;
	}

	
	/**
	 * 设置波形
	 * @param wave
	 */
	public void XCP_setWave(int wave) 
	{
		this.wave = wave;
	}

	/**
	 * 发送波特率
	 * @return
	 */
	public short XCP_getSendBaud() {
		return sendBaud;
	}
	
	/**
	 * 设置发送波特率
	 * @param sendBaud
	 */
	public void XCP_setSendBaud(short sendBaud) {
		this.sendBaud = sendBaud;
	}
	
	/**
	 * 发送音量
	 * @return
	 */
	public float XCP_getSendVolume() {
		return sendVolume;
	}
	
	/**
	 * 设置发送音量
	 * @param sendVolume
	 */
	public void XCP_setSendVolume(float sendVolume) {
		this.sendVolume = sendVolume;
	}
	
	/**
	 * 接收波特率
	 * @return
	 */
	public short XCP_getRecvBaud() {
		return recvBaud;
	}
	
	/**
	 * 设置接收波特率
	 * @param recvBaud
	 */
	public void XCP_setRecvBaud(short recvBaud) {
		this.recvBaud = recvBaud;
		
	}

	/**
	 * 发送电压设置
	 * @return
	 */
	public short XCP_getVoltage() {
		return voltage;
	}

	/**
	 * 设置发送电压
	 * @param voltage
	 */
	public void XCP_setVoltage(short voltage) {
		this.voltage = voltage;
	}
	
	/**
	 * 接收音频来源
	 * @return
	 */

	public int XCP_getAudioSource(){
		return audioSource;
	}
	
	/**
	 * 设置接收音频来源
	 * @param newAudioSource
	 */
	
	public void XCP_setAudioSource(int newAudioSource){
		// Stored as given; RecordThread later replaces any value outside its accepted
		// MediaRecorder sources with MIC.
		this.audioSource=newAudioSource;
	}
	
	
	/**
	 * 使用中包的最大长度
	 * @return
	 */

	public short XCP_getFrameLength() {
		return frameLength;
	}

	/**
	 * 设置包的最大长度,下限为64
	 * @param sec
	 */
	
	public void XCP_setFrameLength(short sec) {
		// Any value is stored here; the lower bound of 64 is enforced later, when
		// CSetting.initSetting throws IllegalArgumentException for a length below
		// FRAME_LENGTH_MIN.
		frameLength = sec;
	}


	/**
	 * 构造函数
	 * @param waveShape       波形设置
	 * @param playBaudRate    发送波特率
	 * @param playVolume      发送音量
	 * @param recordBaudRate  接收波特率
	 * @param voltage         电压
	 * @param recordSource    接收音频源
	 * @param maxFrameLength  包最大长度
	 * @param tempDirectory   未使用
	 */
	public AudioCommParam(int waveShape,short playBaudRate,float playVolume,short recordBaudRate,short voltage,
			int recordSource,short maxFrameLength,String tempDirectory)
	{
		// Baud rates, voltage and frame length are shorts, so values above 32767 cannot be passed;
		// CSetting widens them to int.
		wave = waveShape;
		sendBaud = playBaudRate;
		sendVolume = playVolume;
		recvBaud = recordBaudRate;
		audioSource = recordSource;
		this.voltage = voltage;
		this.frameLength = maxFrameLength;
		
		// 设置接收数据的播放采样频率(默认为44100)
		playSampleFrequency = 44100;
		// 设置接收数据的采样频率(默认为44100)
		recordSampleFrequency = 44100;
		
	}
	
	
	
	/**
	 * 打印参数设置
	 */
	public String toString()
	{
		String strParams = " { wave = " + wave 
						 + " sendBaud = " + sendBaud + " sendVolume = " + sendVolume 
						 + " recvBaud = "+recvBaud 
						 + " audioSource = " + audioSource 
						 +" voltage = "+voltage+" frameLength = "+frameLength
						 	+" playSampleFrequency = " + playSampleFrequency
							+" recordSampleFrequency = " + recordSampleFrequency
						 + " } ";
		
		return super.toString() + strParams;
	}
	
	/**
	 * 实现克隆
	 */
	public AudioCommParam clone()
	{
		try {  
            // Object.clone copies each primitive field, so the copy shares no state with this
            // object; on the catch path the failure is logged and null is returned.
            return (AudioCommParam) super.clone();  
        } catch (CloneNotSupportedException e) {  
        	Logger.shareInstance().writeLog("I-AudioCommParam.txt","AudioCommParam : clone throw CloneNotSupportedException = "+e.getMessage());
            return null;  
        }  
	}
	/**
	 * 构造函数
	 */
	public AudioCommParam()
	{
		// Defaults: square wave, 3675 baud both ways, full volume, voltage 1500 and frame length
		// 256; audio source 1 matches CSetting's default recordSource.
		wave = CSetting.WAVE_SHAPE_SQUARE;
		sendBaud = 3675;
		sendVolume = (float) 1.0;
		recvBaud = 3675;
		audioSource = 1;
		
		voltage = 1500;
		frameLength = 256;
		
		playSampleFrequency = 44100;
		recordSampleFrequency = 44100;
	}

}

/*
 * Holds the send and receive parameters of the audio link and builds the encoder, decoder, play
 * thread and decode thread that share it. Values come from an AudioCommParam through initSetting,
 * which both parameterised constructors call and subclasses may override, or from another CSetting
 * through the copy constructor. Buffer rates and the routine Handler are not part of
 * AudioCommParam, so they keep their field defaults until their setters are called. Each factory
 * method creates a new object bound to this setting.
 */
package com.landicorp.robert.comm.setting;

import android.os.Handler;

import com.landicorp.robert.comm.decode.Decode;
import com.landicorp.robert.comm.decode.SquareDecode;
import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.encode.SineEncodeForProtocol;
import com.landicorp.robert.comm.encode.SquareEncodeForProtocol;
import com.landicorp.robert.comm.link.DecodeThread;
import com.landicorp.robert.comm.link.PlayThread;
import com.landicorp.robert.comm.link.PlayThreadEfficient;

/**
 *音频通讯设置类 
 */
public class CSetting 
{
	//---------------------------------发送接收基础参数
	
	/** 1.波形参数 */
	public static final int WAVE_SHAPE_SINE   = 0;
	/**
	 * Any wave value other than WAVE_SHAPE_SINE gets the square encoder in getEncode.
	 */
	public static final int WAVE_SHAPE_SQUARE = 1;
	
	
	/** 3.最小帧长度 */
	public static final int FRAME_LENGTH_MIN = 64;
	
	
	/**
	 * These field defaults apply before initSetting runs, which overwrites all of them except
	 * playBufRate, recordBufRate and the handler.
	 */
	protected int waveShape = CSetting.WAVE_SHAPE_SQUARE;
	
	// 播放波特率
	protected int playBaudRate = 3675;
	// 播放采样率
	protected int playSampleRate = 44100;
	// 播放音量
	protected float playVolume = 1.0F;

	// 录音波特率
	protected int recordBaudRate = 3675;
	// 录音采样率
	protected int recordSampleRate = 44100;
	// 设备输出电压
	protected int deviceOutputVoltage = 3300;
	// 播放Buffer缓冲倍率
	protected int playBufRate = 1;
	// 录音Buffer缓冲倍率
	protected int recordBufRate = 2;
	// 最大帧长度
	protected int frameMaxLength = 256;
	
	// 录音源
	protected int recordSource = 1;
	
	//---------------------------------后台线程使用的Handler
	protected Handler mRountineHandler = null;
	//---------------------------------构造函数
	
	/**
	 * 以默认方式初始化构造函数
	 */
	public CSetting()
	{
		// Uses AudioCommParam defaults; in a subclass the overriding initSetting runs instead.
		initSetting(null);
	}
	
	
	public CSetting(AudioCommParam param)
	{
		initSetting(param);
	}
	public CSetting(CSetting set)
	{
		// Copies every field one by one without calling initSetting, so no frame-length check
		// runs; the Handler reference is shared.
		deviceOutputVoltage = set.deviceOutputVoltage;
		frameMaxLength = set.frameMaxLength;
		mRountineHandler = set.mRountineHandler;
		playBaudRate = set.playBaudRate;
		playBufRate = set.playBufRate;
		playSampleRate = set.playSampleRate;
		playVolume = set.playVolume;
		recordBaudRate = set.recordBaudRate;
		recordSampleRate = set.recordSampleRate;
		recordSource = set.recordSource;
		recordBufRate = set.recordBufRate;
		waveShape = set.waveShape;
	}
	

	//---------------------------------属性访问函数
	
	/**
	 * 获取播放样本率
	 * @return
	 */
	public int getPlaySampleRate() {
		return playSampleRate;
	}

	/**
	 * 获取录音样本率
	 * @return
	 */
	public int getRecordSampleRate() {
		return recordSampleRate;
	}


	/**
	 * 获取录音缓冲区倍率
	 * @return
	 */
	public int getRecordBufRate() {
		return recordBufRate;
	}
	
	/**
	 * 获取播放缓冲区倍率
	 * @return
	 */
	public int getPlayBufRate() {
		return playBufRate;
	}
	
	/**
	 * 得到录音波特率
	 * @return
	 */
	public int getRecordBaudRate() {
		return recordBaudRate;
	}	
	
	/**
	 * 获取录音音频源 (默认为MediaRecorder.AudioSource.MIC)
	 * @return
	 */
	public int getRecordSource() {
		return recordSource;
	}
	
	/**
	 * 得到发送波特率
	 * @return
	 */
	public int getPlayBaudRate() {
		return playBaudRate;
	}
	
	/**
	 * 获取波形
	 */
	public int getWaveShape() {
		return waveShape;
	}
	
	/**
	 * 得到播放音量
	 * @return
	 */
	public float getPlayVolume() {
		return playVolume;
	}
	
	/**
	 * 获取设备输出电压
	 * @return
	 */
	public int getDeviceOuputVoltage() {
		return deviceOutputVoltage;
	}
	
	/**
	 * 获取最大帧长度
	 * @return
	 */
	public int getFrameMaxLength() {
		return frameMaxLength;
	}
	/**
	 * 获得完成处理过程的Handler
	 * @return
	 */
	public Handler getRoutineHandler(){
		// RecordThread reads this once in its constructor, so the handler must be set before that
		// thread is created to receive its -2 (start failed) and -3 (read error) messages.
		return mRountineHandler;
	}
	
	/**
	 * 设置播放采样率
	 * @param sampleRate 采样率
	 */
	public void setPlaySampleRate(int sampleRate) 
	{
		this.playSampleRate = sampleRate;
	}
	
	/**
	 * 设置录音采样率
	 * @param sampleRate 采样率
	 */
	public void setRecordSampleRate(int sampleRate) {
		this.recordSampleRate = sampleRate;
	}
	
	/**
	 * 设置录音buffer倍率(值越大，间隔越小，丢掉数据的风险越小)
	 * @param bufRate
	 */
	public void setRecordBufRate(int bufRate) {
		// RecordThread multiplies AudioRecord's minimum buffer size by this value; 2 with a
		// minimum of 4096 gives an 8192 buffer.
		this.recordBufRate = bufRate;
	}
	
	/**
	 * 设置播放Buffer倍率
	 * @param bufRate
	 */
	public void setPlayBufRate(int bufRate) {
		this.playBufRate = bufRate;
	}
	
	/**
	 * 设置录音波特率
	 * @param baudRate
	 */
	public void setRecordBaudRate(int baudRate) 
	{
		this.recordBaudRate = baudRate;
	}
	
	/**
	 * 设置录音音频源
	 * @param source
	 */
	public void setRecordSource(int source) {
		this.recordSource = source;
	}
	
	/**
	 * 设置发送波特率
	 * @param baudRate
	 */
	public void setPlayBaudRate(int baudRate) 
	{
		this.playBaudRate = baudRate;
	}

	/**
	 * 设置波形
	 * @param shape
	 */
	public void setWaveShape(int shape) 
	{
		this.waveShape = shape;
	}
	
	/**
	 * 设置发送播放音量
	 * @param volume
	 */
	public void setPlayVolume(float volume) 
	{
		this.playVolume = volume;
	}
	
	/**
	 * 设置电压
	 * @param outputVoltage
	 */
	public void setDeviceOuputVoltage(int outputVoltage)
	{
		this.deviceOutputVoltage = outputVoltage;
	}
	
	/**
	 * 设置最大帧长度(最大)
	 * @param frameMaxLength
	 */
	public void setFrameMaxLength(int frameMaxLength) {
		this.frameMaxLength = frameMaxLength;
	}
	/**
	 * 设置完成整过程的handler
	 * @param handler
	 */
	public void setRoutineHandler(Handler handler)
	{
		this.mRountineHandler = handler;
	}
	
	
	//---------------------------------各个模块间交流接口函数
	
	/**
	 *获取解码器 
	 */
	public Decode getDecode()
	{
		// Always a SquareDecode, whatever the wave shape.
		return new SquareDecode();
	}
	
	/**
	 * 获取编码器
	 * @return
	 */
	public Encode getEncode()
	{	
		Encode encode = null;
		
		// waveShape 0 gives SineEncodeForProtocol; 1, or an unexpected value such as 5, gives
		// SquareEncodeForProtocol.
		switch (getWaveShape()) 
		{
		case WAVE_SHAPE_SINE:
			encode = new SineEncodeForProtocol(this);	
			break;
			
		case WAVE_SHAPE_SQUARE:
			encode = new SquareEncodeForProtocol(this);
			break;
	
		default:
			encode = new SquareEncodeForProtocol(this);
			break;
		}
		
		return encode;
	}
	
	
	/**
	 * 获取播放线程
	 * @return
	 */
	public PlayThread getPlayThread()
	{
		// Default play thread; CMHSetting overrides this.
		return new PlayThreadEfficient(this);
	}
	
	/**
	 * 获取解码线程
	 * @return
	 */
	public DecodeThread getDecodeThread()
	{
		return new DecodeThread(this);
	}
	//---------------------------------其他函数
	
	/**
	 * 初始化配置
	 */
	public void initSetting(AudioCommParam param)
	{
		// A null param means AudioCommParam defaults. The frame length check runs before any field
		// is set, so a rejected param leaves every field unchanged; 63 throws, 64 is accepted.
		if(param==null)param = new AudioCommParam();
		
		if(param.XCP_getFrameLength() < CSetting.FRAME_LENGTH_MIN)
		{
			throw new IllegalArgumentException("CSetting : initSetting argument param's framelength is too small,it should be larger than 64");
		}
		// Short values widen into the int fields; buffer rates and the handler are not touched.
		this.setPlayBaudRate(param.XCP_getSendBaud());
		this.setRecordBaudRate(param.XCP_getRecvBaud());
		this.setPlayVolume(param.XCP_getSendVolume());
		this.setWaveShape(param.XCP_getWave());
		this.setDeviceOuputVoltage(param.XCP_getVoltage());
		this.setFrameMaxLength(param.XCP_getFrameLength());
		this.setRecordSource(param.XCP_getAudioSource());
		this.setPlaySampleRate(param.XCP_getPlaySampleFrequency());
		this.setRecordSampleRate(param.XCP_getRecordSampleFrequency());
	}
	
	/**
	 * 打印当前设置参数
	 */
	public String toString()
	{
		String strParams = " setting: wave = " + waveShape + "; sendBaudrate = "
				 + playBaudRate + "; sendVolume = " + playVolume + "; recvBaudrate = "+recordBaudRate
				 +"; ; voltage = "+deviceOutputVoltage+"; AudioSource = "+
				 	this.recordSource
				 	+"; FrameLength = "+frameMaxLength+"; sendSampleRate = "
				 	+this.playSampleRate+"; recvSampleRate = "+this.recordSampleRate;
		return super.toString() + strParams;
	}
	

}

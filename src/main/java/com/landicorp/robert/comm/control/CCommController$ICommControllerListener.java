package com.landicorp.robert.comm.control;

/**
 * . 监听回调 ListenerCallback
 * 
 * . 接口回调所有通过 audio jack 返回的消息
 * 
 */
public interface CCommController$ICommControllerListener {
	/**
	 * . 执行发送后回调接口Callback .
	 * 
	 * . .
	 * 
	 * @param packType
	 *            发送的command
	 */
	public void onSend(byte packType);

	/**
	 * . 读取下位机parameter后回调接口Callback .
	 * 
	 * . .
	 * 
	 * @param data
	 *            返回的参数设置数据
	 */
	public void onParameter(byte[] data);

	/**
	 * . 读取下位机数据后回调接口Callback .
	 * 
	 * . .
	 * 
	 * @param data
	 *            返回的数据.
	 */
	public void onData(byte[] data);

	/**
	 * . 读取下位机shutdown后回调接口Callback .
	 * 
	 * . .
	 * 
	 * @param data
	 *            返回的数据
	 */
	public void onShutdown(byte[] data);

	/**
	 * . 读取下位机cancel后回调接口Callback .
	 * 
	 * . .
	 * 
	 * @param data
	 *            返回的数据
	 */
	public void onCancel(byte[] data);

	/**
	 * . Callback function after receiving a message frame from the device .
	 * 
	 * . .
	 * 
	 * @param data
	 *            the received message data
	 */
	public void onMessage(byte[] data);

	/**
	 * . 操作出错后回调接口Callback .
	 * 
	 * . .
	 * 
	 * @param error
	 *            回调错误值.
	 * @param description
	 *            错误描述.
	 */
	public void onError(int error, String description);

	/**
	 * device plugged for the interface callback
	 */
	public void onDevicePlugged();

	/**
	 * device unplugged for the interface callback
	 */
	public void onDeviceUnplugged();
}

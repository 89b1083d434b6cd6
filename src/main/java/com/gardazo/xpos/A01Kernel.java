/*
 * Singleton gateway to the native library a01jni: the static block loads it when the class is
 * first initialized. Every method except getInstance is native, so all audio sending, pulling,
 * decoding and configuration work happens in that library.
 */
package com.gardazo.xpos;

// Java part of the JNI interfaces
public class A01Kernel {
   private static A01Kernel single = null;
    static {
		try {
			System.loadLibrary("a01jni");
		} catch (Throwable e) {
			// A load failure is rethrown unchecked, so class initialization fails and getInstance
			// cannot be reached.
			throw new RuntimeException(e);
		}
	}

	private A01Kernel() {};

	public static A01Kernel getInstance() {
		if (single == null) {
			single = new A01Kernel();
		}
		return single;	
	}
	
   public native  void java_mobile_send_data(byte[] send);
   public native  void java_mobile_continue_send_data();
   public native  byte[] java_mobile_pull_audio_data();
   public native  void java_set_debug(int level);

   public native  void java_mobile_init_receive();
   public native  void java_mobile_conntinue_receive();
   public native  void java_mobile_decode_audio(byte[] receive);
   public native  int java_mobile_pull_status();
   public native  byte[] java_mobile_get_string();
   public native  void java_mobile_init();
   public native  void java_mobile_para_cfg(byte[] cfg);
   public native  void java_mobile_mgr_cmd(byte[] cmd, byte sign);
}

/*
 * Static logging helpers that send text to logcat at error level or append it to a named file, and
 * that write byte arrays to files or read them back. All files live in a LogOfAudioComm directory
 * under external storage.
 */
package com.landicorp.liu.comm.api;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class LogFile
{
	private static String logDirName = new String("LogOfAudioComm");


	/**
	 * Uses the current time in locale format as the logcat tag.
	 */
	public static  void writeLog(String info){
		Date now = new Date();
		writeLog(now.toLocaleString(), info);
	}
	
	public static  void writeLog(String TAG, String info)
	{
		Log.e(TAG, info);
	}
		
	/**
	 * Appends one line "[TAG] : info" ending in CR LF. The directory and file are created only
	 * when the directory is missing; otherwise the FileWriter in append mode creates the file, and
	 * I/O errors are ignored.
	 */
	public static synchronized void writeLog(String fileName, String TAG, String info)
	{
		File destDir = Environment.getExternalStorageDirectory(); 
		File dirFile = null;
		dirFile = new File(destDir.getPath()+File.separator+logDirName);
		File myFile = new File(destDir.getPath()+File.separator+logDirName+File.separator+fileName);
		if(dirFile.exists()!=true)
		{
             dirFile.mkdirs();
             try{
            	 myFile.createNewFile();
            	 
             }catch(IOException e){
                 	
             }
		}
		try{
         	FileWriter out=new FileWriter(myFile,true);
         	try{
         	String sPrintInfo = "["+TAG+"] : "+info+"\r\n";
         	out.write(sPrintInfo);           
         	}finally{
         	out.close();
         	}
         }
         catch(IOException e){
             
         }
		return;
	}
		
	public static void writeLog(byte[] buffer)
	{
		Date now = new Date();
		// The name joins month (0-11), day of week (0-6) and hour without separators; for example,
		// March on a Tuesday at 14:00 gives "byteLog2214", so writes within the same hour append
		// to one file.
		writeLog("byteLog"+now.getMonth()+now.getDay()+now.getHours(), buffer);
		return;
	}

	public static void writeLog(String fileName, byte[] buffer)
	{
		writeLog(fileName, buffer, true);
		return;
	}

	/**
	 * With append false the file is overwritten. Any exception is swallowed, so callers cannot
	 * tell whether the bytes were written.
	 */
	public static synchronized void writeLog(String fileName, byte[] buffer, boolean append)
	{
		File destDir = Environment.getExternalStorageDirectory(); 
		File dirFile = null;
		dirFile = new File(destDir.getPath()+File.separator+logDirName);
		File myFile = new File(destDir.getPath()+File.separator+logDirName+File.separator+fileName);
		if(dirFile.exists()!=true)
		{
             dirFile.mkdirs();
             try{
            	 myFile.createNewFile();
             }catch(IOException e){
                 	
             }
		}
		try{
			DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(myFile, append)));
			try{
				dataOut.write(buffer);
			}finally{
				dataOut.close();
			}
		}
		catch (Exception e){
			
		}
		return;
	}

	/**
	 * Returns the whole file, or null when it is missing or an I/O error occurs.
	 */
	public synchronized static byte[] readLog(String fileName)
	{
		File destDir = Environment.getExternalStorageDirectory(); 
		File file = new File(destDir.getPath()+File.separator+logDirName+File.separator+fileName);
		if((null!=file) && file.exists()){
			try {
				FileInputStream fin = new FileInputStream(file);
				try{
					// The buffer is sized to the file length at call time; the loop reads until it
					// is full or read reports no more data, so a file that shrank leaves trailing
					// zeros.
					byte[] inBuffer = new byte[(int)file.length()];
					int off = 0, n;
					while(off < inBuffer.length && (n = fin.read(inBuffer, off, inBuffer.length - off)) > 0) off += n;
					return inBuffer;
				}finally{
					fin.close();
				}
			} catch (FileNotFoundException e) {
				
			}catch (IOException e){
				
			}
		}
		return null;
	}
	
}

/*
 * Holds one bluetooth parameter object and saves or loads it as XML through a CommParamLoader
 * keyed by the element name "bluetooth"; clone, toString, load and save synchronize on the
 * instance.
 */
package com.landicorp.liu.comm.api;

public class CommParameter implements Cloneable {
	

    /**
     * Null when built from a null argument; save then returns false and toString returns an empty
     * string.
     */
    private BluetoothCommParam bluetoothParam = null;


	public BluetoothCommParam  getBluetoothCommParam() {
		return bluetoothParam;
	}

	private CommParamLoader loader;
	
	public CommParameter()
    {
		loader = new CommParamLoader("bluetooth");
		bluetoothParam = new BluetoothCommParam();
    }


	public CommParameter(BluetoothCommParam bluetoothParam)
	{
		loader = new CommParamLoader("bluetooth");
		if(bluetoothParam != null)
		{
			this.bluetoothParam = bluetoothParam;
		}else
		{
			this.bluetoothParam = null;
		}
	}
	
	/**
	 * commParam must not be null; the new instance shares the same parameter object rather than a
	 * copy.
	 */
	public CommParameter(CommParameter commParam)
    {
		loader = new CommParamLoader("bluetooth");
		if(commParam.bluetoothParam != null)
		{
			this.bluetoothParam = commParam.bluetoothParam;
		}else
		{
			this.bluetoothParam = null;
		}
    }

	
	
	@Override
	public synchronized String toString()
	{
		String s="";
		if(bluetoothParam!=null)
		{
			s += bluetoothParam.toString();
		}	
		return s;
	}
	
	@Override
	public synchronized CommParameter clone()
	{
		CommParameter commParam = null;
		
		try
		{	
			// Object.clone copies field references, so the copy shares the loader, while the
			// parameter object is cloned separately below.
			commParam = (CommParameter) super.clone();
			if(bluetoothParam != null)
			{
				commParam.bluetoothParam = bluetoothParam.clone() ;
			}else
			{
				commParam.bluetoothParam = null;
			}
			return commParam;
		} 
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}
		// Reached only if cloning is refused, giving null.
		return null;
	}
	
	/**
	 * 从文件系统加载蓝牙参数
	 * 
	 * @param path 参数文件路径
	 * @return true--成功 false--失败
	 */
	public synchronized boolean load(String path)
	{
		// A failed load leaves the previous values in place.
		BluetoothCommParam loaded = (BluetoothCommParam) loader.LoadFromFileSystem(path);
		if (loaded == null)
			return false;
		
		bluetoothParam = loaded;
		return true;

	}
	
	
	/**
	 * Returns false when there is no parameter object or the loader fails to write.
	 */
	public synchronized boolean save(String path)
	{
		boolean result = false;

			
		if(bluetoothParam!=null)
			result = loader.SaveToFileSystem(path, bluetoothParam);
		
		return result;
	}
}

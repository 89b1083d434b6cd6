/*
 * Converts a parameter object to XML and back by reflection over its public methods whose names
 * start with "XCP_get" and "XCP_set". On save, SaveToFileSystem opens the file, and buildXMLStream
 * writes a params root, then an element named by commName whose class attribute holds the object's
 * class name, then a phone element carrying this device's Build values; writeParams adds one child
 * element per primitive getter. On load, LoadFromFileSystem or LoadFromResource passes a stream to
 * parseXMLStream. That method instantiates the named class and hands the first phone element
 * matching this device's model and manufacturer to readParams, which calls the setters. The Build
 * values captured per instance serve both as written attributes and as match keys.
 */
package com.landicorp.liu.comm.api;

import android.os.Build;
import android.util.Xml;

import com.landicorp.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * 参数加载类，通过参数对象的XCP_get/XCP_set方法读写XML参数
 */
public class CommParamLoader
{

	/**
	 * Device identity read from android.os.Build when the instance is created; manufacturer and
	 * model are passed explicitly into both buildXMLStream and parseXMLStream, while the other
	 * values are only written as phone attributes.
	 */
	private String manufacturer = Build.MANUFACTURER;
	private String model = Build.MODEL;
	/**
	 * Element name that wraps one saved object; parseXMLStream creates the object at its start tag
	 * and gives up at its end tag, so saving and loading must use loaders built with the same
	 * name.
	 */
	private String commName = null;
	private String brand = Build.BRAND;
	private String sdkVersion = Build.VERSION.SDK;
	private String bootloader = Build.BOOTLOADER;
	private String device = Build.DEVICE;
	private String hardware = Build.HARDWARE;
	private String product = Build.PRODUCT; 
	private String buildId = Build.ID;
	
	/**
	 * The element name is the method name after these seven characters, so a getter XCP_getRate is
	 * written as element Rate and read back through XCP_setRate.
	 */
	protected final static String PREFIX_METHOD_SET_STRING = "XCP_set";
	protected final static String PREFIX_METHOD_GET_STRING = "XCP_get";
	
	protected final static String TAG_PARAMS_STRING = "params";
	protected final static String TAG_AUDIO_STRING = "audio";
	protected final static String TAG_PHONE_STRING = "phone";
	
	protected final static String ATTR_MANUFACTURER_STRING = "manufacturer";
	protected final static String ATTR_BRAND_STRING = "brand";
	protected final static String ATTR_MODEL_STRING = "model";
	/**
	 * On each child element this attribute records int, short or float, which decides how
	 * readParams parses the text and which setter parameter type it looks up.
	 */
	protected final static String ATTR_TYPE_STRING = "type";
	protected final static String ATTR_CLASS_STRING = "class";
	protected final static String ATTR_PRODUCT_STRING = "product";
	protected final static String ATTR_ID_STRING = "id";
	protected final static String ATTR_BOOTLOADER_STRING = "bootloader";
	protected final static String ATTR_DEVICE_STRING = "device";
	protected final static String ATTR_HARDWARE_STRING = "hardware";
	protected final static String ATTR_SDK_STRING="sdk";
	
	protected final static String VAL_UNKNOWN_STRING = "unknown";
	
	public CommParamLoader(String commName)
	{
		this.commName=commName;
		// A null name is rejected with IllegalArgumentException, since every element this loader
		// writes or looks for is keyed by it.
		if(commName==null){
			throw new IllegalArgumentException("CommParamLoader : Invalid Arguments,commName = "+commName );
		}
		
	}

	/**
	 * 将参数保存到文件系统
	 * 
	 * @param file 保存的文件名
	 * @param bean 要保存的参数
	 * @return true--成功 false--失败
	 */
	public boolean SaveToFileSystem(String file, Object bean)
	{
		// Returns false when the path is null or the file cannot be opened for writing;
		// FileOutputStream replaces any existing content before writing starts.
		if (file != null)
		{
			File f = new File(file);
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(f);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			if (fos != null)
			{
				boolean	result = buildXMLStream(fos, bean, manufacturer, model);
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// The serialization result is returned even when closing the stream fails.
				return result;
			}
		}
		return false;
	}

	/**
	 * 将参数从文件系统读出
	 * 
	 * @param filePath 文件名
	 * @return 要读出的参数
	 */
	public Object LoadFromFileSystem(String filePath)
	{
		// Returns null for a null path or a file that cannot be opened; otherwise returns whatever
		// parseXMLStream produced, which is null when no wrapping element or class could be
		// loaded.
		if (filePath != null)
		{
			File f = new File(filePath);
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(f);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			if (fis != null)
			{
				Object bean = parseXMLStream(fis, manufacturer, model);
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				return bean;
			}
		}
		return null;
	}

	/**
	 * 将参数从类路径资源中读出
	 * 
	 * @param resFilePath 资源中的文件名路径
	 * @return 要读出的参数
	 */
	public Object LoadFromResource(String resFilePath)
	{
		if (resFilePath != null)
		{
			// The path is resolved by the class loader, so it is relative to the classpath root,
			// and a missing resource yields null.
			InputStream  fis=CommParamLoader.class.getClassLoader().getResourceAsStream (resFilePath);
			if (fis != null)
			{
				Object bean = parseXMLStream(fis, manufacturer, model);
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				return bean;
			}
		}
		return null;
	}

	/**
	 * Writes a document of the form params > commName(class=...) > phone(Build attributes) > one
	 * element per getter, e.g. <Rate type="int">5</Rate>. Returns false if the serializer throws
	 * or writeParams reports a failure; in the latter case the closing tags are still written.
	 */
	protected boolean buildXMLStream(OutputStream fos, Object bean, String manufacturer, String model)
	{
		boolean result = true;
		XmlSerializer serializer = Xml.newSerializer();// 实例化一个XmlSerializer对象
		try
		{
			serializer.setOutput(fos, "UTF-8");// 指定xml文件输出流
			serializer.startDocument("UTF-8", true);// 文档开始标记
			serializer.startTag(null, TAG_PARAMS_STRING);// 开始写入根标签

			serializer.startTag(null, commName);
			// The fully qualified class name lets parseXMLStream recreate the object with
			// Class.forName and its no-argument constructor.
			serializer.attribute(null, ATTR_CLASS_STRING, bean.getClass().getName());
			
			serializer.startTag(null, TAG_PHONE_STRING);// 写入二级标签头
			
		
			// Here manufacturer and model are the method parameters, which shadow the fields; the
			// remaining attributes come from the fields.
			serializer.attribute(null, ATTR_MANUFACTURER_STRING,
					manufacturer);
			serializer.attribute(null, ATTR_MODEL_STRING,model);
			serializer.attribute(null, ATTR_BRAND_STRING,brand);
			serializer.attribute(null, ATTR_BOOTLOADER_STRING,bootloader);
			serializer.attribute(null, ATTR_DEVICE_STRING,device);
			serializer.attribute(null, ATTR_HARDWARE_STRING,hardware);
			serializer.attribute(null, ATTR_ID_STRING,buildId);
			serializer.attribute(null, ATTR_PRODUCT_STRING,product);
			serializer.attribute(null, ATTR_SDK_STRING,sdkVersion);
			
			/**
			 * 在此处写入二级标签字内容
			 */
			result = writeParams(serializer, bean);
			
			serializer.endTag(null, TAG_PHONE_STRING);// 写入二级标签尾
			
			serializer.endTag(null, commName);// 写入二级标签尾
			serializer.endTag(null, TAG_PARAMS_STRING);// 写入根标签尾
			serializer.endDocument();// 文档结束标记
			// Pushes any buffered output into fos before the caller closes it.
			serializer.flush();// 清空缓冲区
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			Logger.shareInstance().writeLog("I-CommParamLoader.txt","buildXMLStream : IllegalArgumentException "+e.getMessage());
			result = false;
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			Logger.shareInstance().writeLog("I-CommParamLoader.txt","buildXMLStream : IllegalStateException "+e.getMessage());
			result = false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Logger.shareInstance().writeLog("I-CommParamLoader.txt","buildXMLStream : IOException "+e.getMessage());
			result = false;

		}
		return result;
	}

	/**
	 * Scans events until it returns the object or reaches the end of the document. With no
	 * commName element the result is null; with a commName element but no matching phone element
	 * it is a fresh object holding constructor defaults; with a match it is the object after
	 * readParams has applied the stored values. Parse errors are logged, and whatever object
	 * exists so far is returned.
	 */
	protected Object parseXMLStream(InputStream fis, String manufacturer, String model )
	{
		Object bean = null;

		// 获取到一个解析xml文件的parser
		XmlPullParser parser = Xml.newPullParser();
		// 指定xml文件的输入流
		try
		{
			parser.setInput(fis, "utf-8");
			// 获取事件类型
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:{
					String startTag = parser.getName();
					
					if(startTag.equals(commName))
					{
						//获取属性
						String className = parser.getAttributeValue(null, ATTR_CLASS_STRING);
						final Class<?> targetClazz;
						try {
							// A missing class attribute, an unknown class or a class without a
							// public no-argument constructor ends the parse and returns the object
							// from any earlier wrapping element, otherwise null.
							targetClazz = Class.forName(className);
							bean = targetClazz.newInstance();
						} catch (Exception e) {
							e.printStackTrace();
							Logger.shareInstance().writeLog("I-CommParamLoader.txt","parseXMLStream : Class.forName("+ className +") Exception = "+e.getMessage());
							return bean;
						}
					}
					
				
					else if (startTag.equals(TAG_PHONE_STRING))
					{
						String phoneManufacturer = parser.getAttributeValue(null,
								ATTR_MANUFACTURER_STRING);
						String phoneModel = parser.getAttributeValue(null, ATTR_MODEL_STRING);
						boolean match = false;
						// The model must be equal ignoring case, and the manufacturer is compared
						// only when both sides have one. For example, a device with model T1 by
						// maker A matches model="t1" manufacturer="a" and model="t1" with no
						// manufacturer, but not model="t1" manufacturer="B". A phone element
						// without a model attribute never matches.
						if (model.equalsIgnoreCase(phoneModel))
						{
							if (phoneManufacturer != null && manufacturer != null)
							{
								if (phoneManufacturer.equalsIgnoreCase(manufacturer))
								{
									match = true;
								}
							}
							else
								match = true;
						}
						else
							match = false;

						if (match)
						{
							// The parser is still on the phone start tag, which readParams
							// requires. The first matching phone element wins and later ones are
							// never read, so entry order decides which device block applies. If
							// the phone element comes before any commName element, bean is null,
							// readParams returns at once and null is returned.
							readParams(parser, bean);
							return bean;
						}

					}

					break;
				}
				case XmlPullParser.END_TAG:{
					String endTag = parser.getName();

					if(endTag.equals(commName))
					{
						// Reached only when no phone element inside matched, so the object keeps
						// its constructor defaults.
						return bean;
					}
					break;
				}
				case XmlPullParser.TEXT:
					break;
				default:
					break;
				}
				
				// 拿到下一个
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
			Logger.shareInstance().writeLog("I-CommParamLoader.txt","parseXMLStream XmlPullParserException : "+e.getMessage());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Logger.shareInstance().writeLog("I-CommParamLoader.txt","parseXMLStream IOException : "+e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.shareInstance().writeLog("I-CommParamLoader.txt","parseXMLStream exception : "+e.getMessage());
		}
		// Reached after a caught exception, possibly with some setters already applied, or at the
		// end of a document that had no commName element, giving null.
		return bean;
	}

	/**
	 * 通过参数对象的XCP_get方法将参数写入XML
	 */
	private static boolean writeParams(XmlSerializer serializer, Object bean)
	{
		// Uses getMethods, so inherited public getters count too, and their order is not defined,
		// so element order in the file may vary. A getter qualifies only with a name longer than
		// seven characters, the XCP_get prefix, no parameters and a primitive return type.
		Method[] meths;
		boolean rtnValue = true;
		try
		{
			meths = bean.getClass().getMethods();

			for (Method meth : meths)
			{	
				String methName = meth.getName();
				// Names of seven characters or fewer cannot hold the prefix plus an element name,
				// and skipping them keeps substring(0, 7) in range.
				if(methName.length() <= 7)
				{
					continue;
				}
				
				boolean isGetApiXCP = (meth.getParameterTypes().length == 0)
						&& (meth.getReturnType().isPrimitive())
						&& methName.substring(0, 7).equals(PREFIX_METHOD_GET_STRING);
							
				if (isGetApiXCP)
				{
					Class<?> returnType = meth.getReturnType();
					String elemName = meth.getName().substring(7);
					if (returnType == int.class)
					{
						serializer.startTag(null, elemName);
						serializer.attribute(null, ATTR_TYPE_STRING, "int");
						// The boxed result is turned into text by string concatenation; for
						// example, a float 2.5f is written as "2.5" and parsed back with
						// Float.parseFloat.
						serializer.text(meth.invoke(bean) + "");
						serializer.endTag(null, elemName);
					}
					else if (returnType == short.class)
					{
						serializer.startTag(null, elemName);
						serializer.attribute(null, ATTR_TYPE_STRING, "short");
						serializer.text(meth.invoke(bean) + "");
						serializer.endTag(null, elemName);
					}
					else if (returnType == float.class)
					{
						serializer.startTag(null, elemName);
						serializer.attribute(null, ATTR_TYPE_STRING, "float");
						serializer.text(meth.invoke(bean) + "");
						serializer.endTag(null, elemName);
					}

					else
					{
						// Other primitive return types, including boolean, long, double and void
						// (which isPrimitive also accepts), are logged and skipped.
						Logger.shareInstance().writeLog("I-CommParamLoader.txt","saveParams method return type unknow :" + returnType);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, such as a getter throwing, stops the loop; elements already written
			// stay in the output, and false is returned.
			e.printStackTrace();
			Logger.shareInstance().writeLog("I-CommParamLoader.txt","saveParams exception:" + e.getMessage());
			rtnValue = false;
		}

		return rtnValue;
	}

	/**
	 * 从phone标签中读取参数，并通过参数对象的XCP_set方法设置
	 */
	private void readParams(XmlPullParser parser, Object bean) throws XmlPullParserException, IOException
	{
		// Requires the parser to be on the phone start tag and otherwise does nothing. It consumes
		// events up to the matching phone end tag and leaves the parser there for parseXMLStream
		// to return.
		if (bean == null || parser == null)
			return;

		
		int eventType = parser.getEventType();
		if(eventType!=XmlPullParser.START_TAG)
			return;
		String parent = parser.getName();
		if(parent==null||!parent.equals(TAG_PHONE_STRING))
			return ;
		// Moves past the phone start tag so that the loop sees only its children.
		eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
			{
				String apiValueName = parser.getName();	
				String valueType = parser.getAttributeValue(null, ATTR_TYPE_STRING);
				// nextText reads the element's text and leaves the parser on that child's end tag,
				// so the following next() skips it and the END_TAG case below sees only the phone
				// end tag. A child holding nested elements makes nextText throw, and that
				// exception propagates to parseXMLStream, which logs it.
				String valueStr = parser.nextText();
				try
				{
					// A missing or unrecognised type attribute silently skips the element.
					if ("int".equals(valueType))
					{
						Integer value = Integer.parseInt(valueStr);
						String _methodName = PREFIX_METHOD_SET_STRING + apiValueName;
						// getMethod finds only a public setter whose single parameter is exactly
						// the primitive type, so a setter taking Integer or long is not found.
						Method meth = bean.getClass().getMethod(_methodName, int.class);
						meth.invoke(bean, value);
					}
					else if ("short".equals(valueType))
					{
						Short value = Short.parseShort(valueStr);
						String _methodName = PREFIX_METHOD_SET_STRING + apiValueName;
						Method meth = bean.getClass().getMethod(_methodName, short.class);
						meth.invoke(bean, value);
					}
					else if ("float".equals(valueType))
					{
						Float value = Float.parseFloat(valueStr);
						String methodName = PREFIX_METHOD_SET_STRING + apiValueName;
						Method meth = bean.getClass().getMethod(methodName, float.class);
						meth.invoke(bean, value);
					}
				}
				catch (Exception e)
				{
					// A malformed number or a missing setter is logged, and only that element is
					// skipped; later elements are still applied.
					e.printStackTrace();
					Logger.shareInstance().writeLog("I-CommParamLoader.txt","setParams exception:" + e.getMessage());
				}

				break;
			}
			case XmlPullParser.END_TAG:
				String endTag = parser.getName();

				if(endTag.equals(TAG_PHONE_STRING))
				{
					return ;
				}
				break;
			case XmlPullParser.TEXT:
				break;
			default:
				break;
			}
			
			// 拿到下一个
			eventType = parser.next();
		}

		return;
		
	}

}

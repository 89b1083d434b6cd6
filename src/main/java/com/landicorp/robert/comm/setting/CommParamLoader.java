/*
 * Saves a parameter object to an XML file and rebuilds one from an XML file or classpath resource,
 * using reflection over its XCP_get and XCP_set methods. Saving writes a params root, then a
 * section element named by commName that carries the object's class name, then a phone element
 * that carries this device's Build values, with one child per int, short or float getter. Loading
 * finds the commName section and creates that class through its no-argument constructor. It then
 * reads values only from a phone element whose model matches this device, and whose manufacturer
 * matches too when both sides have one. The Build values are read once, when the loader is built.
 */
package com.landicorp.robert.comm.setting;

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
 * Function:load and save a object paramAttributes to file system or from resource<br>
 *
 */
public class CommParamLoader {

    protected static final String PREFIX_METHOD_SET_STRING = "XCP_set";
    protected static final String PREFIX_METHOD_GET_STRING = "XCP_get";
    protected static final String TAG_PARAMS_STRING = "params";
    protected static final String TAG_AUDIO_STRING = "audio";
    protected static final String TAG_PHONE_STRING = "phone";
    protected static final String ATTR_MANUFACTURER_STRING = "manufacturer";
    protected static final String ATTR_BRAND_STRING = "brand";
    protected static final String ATTR_MODEL_STRING = "model";
    protected static final String ATTR_TYPE_STRING = "type";
    protected static final String ATTR_CLASS_STRING = "class";
    protected static final String ATTR_PRODUCT_STRING = "product";
    protected static final String ATTR_ID_STRING = "id";
    protected static final String ATTR_BOOTLOADER_STRING = "bootloader";
    protected static final String ATTR_DEVICE_STRING = "device";
    protected static final String ATTR_HARDWARE_STRING = "hardware";
    protected static final String ATTR_SDK_STRING = "sdk";
    protected static final String VAL_UNKNOWN_STRING = "unknown";

    /**
     * Device identity captured at construction; manufacturer and model are what loading matches
     * against, and all of these values are written as phone attributes on save.
     */
    private String manufacturer = android.os.Build.MANUFACTURER;
    private String model        = android.os.Build.MODEL;
    private String commName   = null;
    private String  brand        = android.os.Build.BRAND;
    private String  sdkVersion   = android.os.Build.VERSION.SDK;
    private String  bootloader   = android.os.Build.BOOTLOADER;
    private String  device       = android.os.Build.DEVICE;
    private String  hardware     = android.os.Build.HARDWARE;
    private String  product      = android.os.Build.PRODUCT;
    private String  buildId      = android.os.Build.ID;

    /**
     * commName names the section element both when writing and when reading, so save and load must
     * use the same name; null is rejected with IllegalArgumentException after the assignment.
     */
    public CommParamLoader( String commName) {
        this.commName = commName;
        if(commName == null) {
            throw new IllegalArgumentException("CommParamLoader : Invalid Arguments,commName = " + commName );
        }
    }

    /**
     * Opening with FileOutputStream replaces any existing file, and if it can't be opened the
     * result is false. The stream is closed after buildXMLStream runs, and that method's result is
     * returned.
     */
    public boolean SaveToFileSystem( String absPath,Object paramObj) {
        OutputStream opStream = null;
        if(absPath != null) {
            File ipFile = new File(absPath);
            try {
                opStream = new FileOutputStream(ipFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if(opStream != null) {

                    boolean re = buildXMLStream(opStream, paramObj,manufacturer,model);
                try {
                    opStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return re;
            }
        }
        return false;
    }
    /**
     * Returns the rebuilt object, or null when the path is null, the file can't be opened, or
     * parseXMLStream finds no matching phone entry.
     */
    public Object LoadFromFileSystem( String absPath){

        InputStream ipStream = null;
        if(absPath != null) {
            File ipFile = new File(absPath);
            try {
                ipStream = new FileInputStream(ipFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if(ipStream != null) {
                Object obj = parseXMLStream(ipStream,manufacturer,model);
                try {
                    ipStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return obj;
            }
        }
        return null;
    }
    public Object LoadFromResource( String resName) {

        InputStream ipStream = null;
        if(resName != null) {
            // Resolved by the class loader, so the name is a path from the classpath root without
            // a leading slash.
            ipStream = CommParamLoader.class.getClassLoader().getResourceAsStream(resName);
            if(ipStream != null) {
                Object obj = parseXMLStream(ipStream,manufacturer,model);
                try {
                    ipStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return obj;
            }
        }
        return null;
        }

    /**
     * Element order is params, then the commName section, then phone with the identity attributes,
     * then one child per value; readParams depends on the values being direct children of phone.
     * If writeParams fails part way, the open tags are still closed and false is returned, and
     * serializer errors are logged and also give false.
     */
    protected boolean buildXMLStream(OutputStream opStream,Object paramObj, String phoneManufacturer,String phoneModel){

        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(opStream,"UTF-8");
            serializer.startDocument("UTF-8",true);
            serializer.startTag(null,TAG_PARAMS_STRING);
            //make audio jack paramAttributes xml head node  - audio - class
            serializer.startTag(null, commName);
            // The fully qualified class name is stored so that loading can recreate the object
            // with Class.forName.
            serializer.attribute(null, ATTR_CLASS_STRING, paramObj.getClass().getName());
            //make phone xml head node - phone - manufacturer
            serializer.startTag(null, TAG_PHONE_STRING);
            // Manufacturer and model come from the arguments rather than the fields, and they are
            // the two attributes that loading compares.
            serializer.attribute(null, ATTR_MANUFACTURER_STRING, phoneManufacturer);

            serializer.attribute(null, ATTR_MODEL_STRING,phoneModel);

            serializer.attribute(null, ATTR_BRAND_STRING,brand);
            serializer.attribute(null, ATTR_BOOTLOADER_STRING,bootloader);
            serializer.attribute(null, ATTR_DEVICE_STRING,device);
            serializer.attribute(null,ATTR_HARDWARE_STRING,hardware);
            serializer.attribute(null,ATTR_ID_STRING,buildId);
            serializer.attribute(null,ATTR_PRODUCT_STRING,product);
            serializer.attribute(null,ATTR_SDK_STRING,sdkVersion);

            boolean paramsOk = writeParams(serializer, paramObj);

            //ender phone tag
            serializer.endTag(null, TAG_PHONE_STRING);
            //end audio jack parm xml tag
            serializer.endTag(null, commName);

            serializer.endTag(null,TAG_PARAMS_STRING);
            serializer.endDocument();
            serializer.flush();
            return paramsOk;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Logger.shareInstance().writeLog("I-CommParamLoader.txt", "buildXMLStream : IllegalArgumentException " + e.getMessage());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Logger.shareInstance().writeLog("I-CommParamLoader.txt", "buildXMLStream : IllegalStateException " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.shareInstance().writeLog("I-CommParamLoader.txt", "buildXMLStream : IOException " + e.getMessage());
        }

        return false;
    }
    /**
     * Scans events until a commName start tag, where it instantiates the class named in its class
     * attribute. For each phone element it then compares the model case-insensitively, and the
     * manufacturer only if both sides are non-null. On a match, readParams fills the object and
     * the loop stops. Reaching the end of the commName section first returns null, so only the
     * first section is searched, and parse or I/O errors are logged and give null.
     */
    protected Object parseXMLStream(InputStream ipStream,  String phoneManufacturer, String phoneModel){

        Object paramObj = null;
        // only set once the matching phone section has been read
        Object result = null;
        XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例\
        try {
            boolean bRet = false;
            parser.setInput(ipStream, "utf-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName(); //获取解析器当前指向的元素的名称
                        if (name.equals(commName)) {
                            String className = parser.getAttributeValue(null, ATTR_CLASS_STRING);
                            try {
                                // Needs an accessible no-argument constructor; any failure to load
                                // or create the class ends the parse with null.
                                Class< ? > cls = Class.forName(className);
                                paramObj = cls.newInstance();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.shareInstance().writeLog("I-CommParamLoader.txt", "parseXMLStream : Class.forName(" + className + ") Exception = " +
                                        e.getMessage());
                                return null;
                            }
                        } else if (name.equals(TAG_PHONE_STRING)) {
                            String pManufature = parser.getAttributeValue(null, ATTR_MANUFACTURER_STRING);
                            String pModel = parser.getAttributeValue(null,ATTR_MODEL_STRING);
                            // Example: a file entry with model "abc" and no manufacturer attribute
                            // matches a device whose model is "ABC", whatever its manufacturer.
                            if (  phoneModel.equalsIgnoreCase(pModel)
                                    && ( pManufature == null || phoneManufacturer == null || pManufature.equalsIgnoreCase(phoneManufacturer) ) ) {
                            }else{
                                // A non-matching phone element is skipped, and the loop then steps
                                // through its children as ordinary events.
                                break;
                            }
                            //找到本机对应的配置信息后开始读取
                            readParams(parser, paramObj);
                            result = paramObj;
                            // Setting bRet stops the loop before parser.next(), so nothing after
                            // the matched phone element is read.
                            bRet = true;
                            break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String endTag = parser.getName(); //获取解析器当前指向元素的名称
                        if (endTag.equals(commName)) {
                            //audio jack setting ends
                            return null;
                        }
                        break;
                }
                if(bRet){
                    break;
                }else{
                    eventType = parser.next(); //进入下一个元素并触发相应事件
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Logger.shareInstance().writeLog("I-CommParamLoader.txt", "parseXMLStream XmlPullParserException : " + e.getMessage());

        } catch (IOException e) {
            e.printStackTrace();
            Logger.shareInstance().writeLog("I-CommParamLoader.txt", "parseXMLStream IOException : " + e.getMessage());

        } catch (Exception e) {
            e.printStackTrace();
            Logger.shareInstance().writeLog("I-CommParamLoader.txt", "parseXMLStream exception : " + e.getMessage());

        }
        return result;
    }

    /**
     * Only public methods returned by getMethods are considered, and a method is written only if
     * it is named XCP_get plus at least one more character, takes no parameters and returns a
     * primitive. The suffix becomes the element name, and the type attribute records int, short or
     * float. Example: a public int XCP_getFoo() returning 12 writes <Foo type="int">12</Foo>.
     * Other primitive returns are logged and skipped; any exception stops writing and returns
     * false, leaving the elements already written in place.
     */
    private static boolean writeParams(XmlSerializer s, Object deviceObj){
        try {
            Method[] methods = deviceObj.getClass().getMethods();
            for (Method method : methods) {
                String methodName = method.getName();
                // Seven is the length of the XCP_get prefix, so the substring below is in range
                // and the element name is never empty.
                if (methodName.length() > 7) {
                    Class< ? >[] paraTypes = method.getParameterTypes();
                    if ((paraTypes.length == 0) && method.getReturnType().isPrimitive() &&
                            methodName.substring(0, 7).equals(PREFIX_METHOD_GET_STRING)) {
                        Class< ? > returnType = method.getReturnType();
                        String keyTag = method.getName().substring(7);

                        // The three branches differ only in the type attribute; the text is the
                        // string form of the boxed return value.
                        if (returnType == int.class) {
                            s.startTag(null, keyTag);
                            s.attribute(null, ATTR_TYPE_STRING, "int");
                            s.text("" + method.invoke(deviceObj));
                            s.endTag(null, keyTag);
                        }
                        else if (returnType == short.class) {
                            s.startTag(null, keyTag);
                            s.attribute(null, ATTR_TYPE_STRING, "short");
                            s.text("" + method.invoke(deviceObj));
                            s.endTag(null, keyTag);
                        }
                        else if (returnType == float.class) {
                            s.startTag(null, keyTag);
                            s.attribute(null, ATTR_TYPE_STRING, "float");
                            s.text("" + method.invoke(deviceObj));
                            s.endTag(null, keyTag);
                        }
                        else {
                            Logger.shareInstance().writeLog("I-CommParamLoader.txt", "saveParams method return type unknow :" +returnType);
                        }
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            Logger.shareInstance().writeLog("I-CommParamLoader.txt", "saveParams exception:" + e2.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Must be called with the parser on a phone start tag; otherwise, or with a null object, it
     * returns without reading. Each child's text is parsed according to its type attribute and
     * passed to the public XCP_set method with the same suffix and a matching primitive parameter.
     * For example, <Foo type="short">3</Foo> calls XCP_setFoo((short) 3). Unknown types are
     * ignored, and a bad number or a missing setter is logged and skipped without ending the loop.
     */
    private void readParams(XmlPullParser parser,Object deviceObj) throws XmlPullParserException, IOException {
        if (deviceObj == null || parser == null) {
            return;
        }
        int eventType = parser.getEventType();
        if (eventType != XmlPullParser.START_TAG) {
            return;
        }
        String startTag = parser.getName();
        if (startTag == null || startTag.equals(TAG_PHONE_STRING) == false) {
            return;
        }

        eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    String type = parser.getAttributeValue(null, ATTR_TYPE_STRING);
                    // nextText moves the parser to this child's end tag, so the END_TAG branch
                    // below only ends the loop at phone's own end tag. A child that contains
                    // elements throws here, outside the inner try, and ends the whole parse.
                    String text = parser.nextText();
                    try {
                        if ("int".equals(type)) {
                            Integer integerVal = Integer.parseInt(text);
                            Method iMethod = deviceObj.getClass().getMethod(PREFIX_METHOD_SET_STRING + tagName, int.class);
                            iMethod.invoke(deviceObj, integerVal);
                        } else if ("short".equals(type)) {
                            Short shortVal = Short.parseShort(text);
                            Method iMethod = deviceObj.getClass().getMethod(PREFIX_METHOD_SET_STRING + tagName, short.class);
                            iMethod.invoke(deviceObj, shortVal);
                        } else if ("float".equals(type)) {
                            Float floatVal = Float.parseFloat(text);
                            Method iMethod = deviceObj.getClass().getMethod(PREFIX_METHOD_SET_STRING + tagName, float.class);
                            iMethod.invoke(deviceObj, floatVal);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.shareInstance().writeLog("I-CommParamLoader.txt", "setParams exception:" + e.getMessage());
                    }
                    break;
                // Returns at the phone end tag, leaving the parser positioned on it for the
                // caller.
                case XmlPullParser.END_TAG:
                    String endTag = parser.getName(); // 获取解析器当前指向元素的名称
                    if (endTag.equals(TAG_PHONE_STRING)) {
                        // phone setting ends
                        return;
                    }
            }
            eventType = parser.next();
        }
        return;
    }

}

package com.ralnoro.android.usbserial.driver;

import android.util.Pair;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Interface to the set of known USB serial devices.
 */
public class ProbeTable {

    private final Map mProbeTable = new LinkedHashMap();

    public ProbeTable addProduct(int vendorId, int productId, Class driverClass) {
        mProbeTable.put(Pair.create(vendorId, productId), driverClass);
        return this;
    }

    final ProbeTable addDriver(Class driverClass) {
        // 获取 getSupportedDevices 方法
        Method method;
        try {
            method = driverClass.getMethod("getSupportedDevices");
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        // 通过反射获取 getSupportedDevices 方法返回值
        Map supportedDevices;
        try {
            supportedDevices = (Map) method.invoke(null);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        // Add one prober entry per (vid, pid) pair.
        for (Map.Entry entry : (Set<Map.Entry>)supportedDevices.entrySet()) {
            Integer vendorId = (Integer) entry.getKey();
            for (int productId : (int[]) entry.getValue()) {
                addProduct(vendorId, productId, driverClass);
            }
        }
        return this;
    }

    /**
     *
     * @param vendorId
     * @param productId
     * @return the driver class matching the (vid, pid) tuple, or null
     *         if no match found.
     */
    public Class findDriver(int vendorId, int productId) {
        Pair<Integer,Integer> id = Pair.create(vendorId, productId);
        return (Class) mProbeTable.get(id);
    }
    
}

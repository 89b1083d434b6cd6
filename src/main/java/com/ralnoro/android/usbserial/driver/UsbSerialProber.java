package com.ralnoro.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A prober for finding available drivers for USB serial devices.
 */
public class UsbSerialProber {

    private final ProbeTable mProbeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        mProbeTable = probeTable;
    }
    /**
     * Creates a prober using the default probe table.
     *
     * @return a new prober
     */
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(getDefaultProbeTable());
    }

    /**
     * @return the default driver probe table
     */
    public static ProbeTable getDefaultProbeTable() {
        final ProbeTable probeTable = new ProbeTable();
        probeTable.addDriver(CdcAcmSerialDriver.class);
        return probeTable;
    }

    public List findAllDrivers(UsbManager usbManager) {
        
        List result = new ArrayList();
        for (UsbDevice usbDevice : (Collection<UsbDevice>) usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(usbDevice);
            if (driver != null) {
                result.add(driver);
            }
        }
        return result;
    }

    /**
     * Probes a single device for a compatible driver.
     *
     * @param usbDevice the usb device to probe
     * @return a new {@link UsbSerialDriver} compatible with this device, or
     *         {@code null} if no matching driver was found
     */
    public UsbSerialDriver probeDevice(UsbDevice usbDevice) {
        final int vendorId = usbDevice.getVendorId();
        final int productId = usbDevice.getProductId();
        // 根据传入的 vendorId, productId 二元组来对mProbeTable进行匹配，找到合适的 Driver
        Class driverClass = mProbeTable.findDriver(vendorId, productId);
        if (driverClass != null) {
            UsbSerialDriver driver;
            try {
                // 得到合适的 driver 的构造函数 Constructor
                Constructor ctor =
                    driverClass.getConstructor(new Class[] {UsbDevice.class});
                // 利用构造函数生成对应的 driver
                driver = (UsbSerialDriver) ctor.newInstance(new Object[] {usbDevice});
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            return driver;
        }
        return null;
    }

}

package com.valnetia.roamreaderunifiedapi.magstripereaders;

import com.bbpos.swiper.SwiperController;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

/**
 * This class would allow any application to control and communicate with the
 * G2x Reader. <br>
 * <br>
 * <b>Access using: </b>
 * <div class="sourceCode" id="cb1">
 * <pre class="sourceCode java"><code
 * class="sourceCode java"><span id="cb1-1"><a href=""></a>DeviceManager deviceManager = G2XDeviceManager.getInstance();</span></code>
 * </pre></div>
 *
 * @see com.valnetia.roamreaderunifiedapi.magstripereaders.SwiperDeviceManager
 */
public final class G2XDeviceManager extends SwiperDeviceManager {

    private static final String logTag = G2XDeviceManager.class
            .getSimpleName();

    /**
     * Typed as DeviceManager and set only by getInstance; nothing in this class clears it, so the
     * first object built is kept for the life of the process.
     */
    private static DeviceManager instance;

    /**
     * Private constructor. Logs the BBPOS library version.
     *
     * @see com.valnetia.roamreaderunifiedapi.magstripereaders.SwiperDeviceManager
     */
    private G2XDeviceManager() {
        // Runs once per object, so with the single shared instance the BBPOS library version is
        // logged at most once.
        LogUtils.write(logTag, "BBPOS API version::"
                + SwiperController.getSwiperAPIVersion());
    }

    /**
     * Static method for returning an instance of DeviceManager, bound to
     * G2XDeviceManager<br>
     * <br>
     * <b>Call using: </b>
     * <div class="sourceCode" id="cb2">
     * <pre class="sourceCode java"><code
     * class="sourceCode java"><span id="cb2-1"><a href=""></a>DeviceManager deviceManager = G2XDeviceManager.getInstance();</span></code>
     * </pre></div>
     *
     * @return instance of the DeviceManager
     * @see com.valnetia.roamreaderunifiedapi.magstripereaders.SwiperDeviceManager
     */
    public static DeviceManager getInstance() {
        // Builds the object on the first call only; every later call returns that same object.
        if (instance == null)
            instance = new G2XDeviceManager();
        return instance;
    }

    /**
     * Enumerator representing the type of device.<br>
     * <br>
     * <b>Call using: </b>
     * <div class="sourceCode" id="cb3">
     * <pre class="sourceCode java"><code
     * class="sourceCode java"><span id="cb3-1"><a href=""></a>G2XDeviceManager deviceManager = (G2XDeviceManager) G2XDeviceManager.getInstance();</span>
     * <span id="cb3-2"><a href=""></a>deviceManager.getType().</span></code>
     * </pre></div>
     *
     * @return Type of the device
     * @see com.valnetia.roamreaderunifiedapi.constants.DeviceType
     */
    @Override
    public DeviceType getType() {
        // This constant is the only behavioural difference from G4XDeviceManager, so it alone
        // tells the two readers apart.
        return DeviceType.G2x;
    }

}

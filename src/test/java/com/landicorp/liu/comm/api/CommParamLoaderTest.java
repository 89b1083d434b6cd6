/*
 * Loads the shipped Bluetooth parameter XML through CommParamLoader and checks two of its values,
 * so a change to that resource or to the loader's parsing fails here.
 */
package com.landicorp.liu.comm.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth link's settings come from the shipped BluetoothCommParams.xml. */
@RunWith(RobolectricTestRunner.class)
public class CommParamLoaderTest {

    @Test
    public void shippedBluetoothParamsLoad() {
        // LoadFromResource returns a base type; the cast only succeeds if the loader built for the
        // "bluetooth" key yields a BluetoothCommParam.
        BluetoothCommParam param = (BluetoothCommParam) new CommParamLoader("bluetooth")
                .LoadFromResource("com/landicorp/liu/comm/api/BluetoothCommParams.xml");

        assertEquals(1000, param.XCP_getSleepTime());
        assertEquals(1, param.XCP_getNeedPair());
    }
}

/*
 * Bluetooth connection methods with no effect: open always returns true and getBluetoothList
 * returns null.
 */
package zenberel;

import java.util.ArrayList;

public class BlueToothConnection {
    public boolean open(){

        return true;
    }

    public ArrayList getBluetoothList(){
        return null;
    }

    public void close(){

    }
}

/*
 * Builds and tracks Bluetooth connections. manageConnectedSocket marks the device connected and
 * starts a ConnectedThread for the socket. It then registers that thread in ConnectionRegistry,
 * replacing any thread for the same device, and posts message code 1 with the device to the
 * handler. write, releaseConnection and closeAll look up or iterate the registry. The receivers
 * list is handed by reference to every thread, so receivers added or removed later affect all
 * existing connections at once.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.util.ArrayList;

/**
 * BT IBridge连接管理类
 */
final class ConnectionManager {

    private IBridgeHandler serialPort;
    private ArrayList receivers = new ArrayList();
    private ConnectionRegistry connections;

    public ConnectionManager(IBridgeHandler serialPort) {
        this.serialPort = serialPort;
        this.connections = new ConnectionRegistry(this);
        connections.clear();
    }

    /**
     * 添加数据接收对象
     */
    final void addDataReceiver(BluetoothIBridgeAdapter.DataReceiver receiver) {
        if (receivers == null) {
            receivers = new ArrayList();
        }
        // A duplicate registration is ignored, so a receiver gets each chunk once per connection.
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    /**
     * 移除接收对象
     */
    final void removeDataReceiver(BluetoothIBridgeAdapter.DataReceiver receiver) {
        if (receivers == null) return;
        receivers.remove(receiver);
    }

    /**
     * 释放连接
     */
    final void releaseConnection(BluetoothIBridgeDevice targetDevice) {
        // Only the thread is cancelled. Its registry entry stays until a new connection for the
        // same device replaces it or closeAll clears the list.
        ConnectedThread connectedThread = connections.findConnection(targetDevice);
        BluetoothIBridgeAdapter.log("try to release connection:" + connectedThread);
        if (connectedThread == null) {
            BluetoothIBridgeAdapter.log("The device[" + targetDevice + "] may has been closed.");
        } else {
            connectedThread.cancel();
        }
    }

    /**
     * 向蓝牙设备写时调用
     */
    final void write(BluetoothIBridgeDevice targetDevice, final byte[] target, int len) {
        connections.write(targetDevice, target, len);
    }

    /**
     * 建立连接
     *
     * @param socket 返回的蓝牙设备socket
     * @param device 蓝牙设备对象
     */
    final void manageConnectedSocket(BluetoothSocket socket, BluetoothIBridgeDevice device) {
        if (device != null) {
            device.setConnected(true);
        }
        BluetoothIBridgeAdapter.log("connected:" + device);
        ConnectedThread connectedThread = new ConnectedThread(socket, device, serialPort, receivers);
        // The thread starts before the connect message is posted, so receivers may get data before
        // the handler sees code 1.
        connectedThread.start();
        connections.addConnection(connectedThread);
        Message message = serialPort.obtainMessage(1);
        message.obj = device;
        serialPort.sendMessage(message);
        BluetoothIBridgeAdapter.log("connected, after send message.");
    }

    /**
     * 关闭所有连接
     */
    final void closeAll() {
        connections.closeAll();
    }


}

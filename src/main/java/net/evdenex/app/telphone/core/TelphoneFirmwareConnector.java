package net.evdenex.app.telphone.core;

/**
 *
 * 硬件通信结果回调
 */

public interface TelphoneFirmwareConnector {

    /**
     * 成功创建连接
     * @param dev 设备
     */
    public void onConnected(TelphoneDevice dev);

    /**
     * 连接断开
     * @param dev 设备
     *
     */
    public void onDisconnected(TelphoneDevice dev);

    /**
     * 结果：接收到的数据
     * @param dev  设备编号
     * @param data 接收到的数据
     *
     */
    public void onReceivedData(TelphoneDevice dev, byte[] data);

}

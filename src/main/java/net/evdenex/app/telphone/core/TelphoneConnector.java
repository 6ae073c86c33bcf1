package net.evdenex.app.telphone.core;

/**
 * 电话远端的中心接口
 */

public interface TelphoneConnector {

    /**
     * 发现连接设备
     */
    public void onDiscovered(TelphoneDevice device);

    /**
     * 设备连接中心
     */
    public void onConnected(TelphoneDevice device);

    /**
     * Sent for every ACL disconnect broadcast, with the device type set to SPP.
     */
    public void onDisconnected(TelphoneDevice device);   //断开连接

    /**
     * 结果：接收到的数据
     * @param device 设备编号
     * @param data 接收到的数据
     */
    public void onReceivedData(TelphoneDevice device, byte[] data);

    /**
     * 结果：发送的数据
     * @param device 设备编号
     * @param data 发送的数据
     */
    public void onReceivedWrite(TelphoneDevice device, byte[] data);

    /**
     * 成功连接一个设备
     * @return true
     */
    public boolean connect(TelphoneDevice device);
    public void disconnect();

    /**
     * 开始搜索设备
     * @return true
     */
    public boolean startDiscover();
    public void stopDiscover();

}

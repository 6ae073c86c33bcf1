package com.evdenex.btphone.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.evdenex.btphone.R;
import com.evdenex.btphone.adapter.SettingsAdapter;
import com.evdenex.btphone.ui.DeviceScanActivity;
import com.evdenex.btphone.ui.NewMainActivity;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;
import net.evdenex.app.telphone.core.TelphoneDevice;

public class NewSettingsFragment extends Fragment implements View.OnClickListener {

    public static String DEV_ADDRESS;
    public static int DEV_TYPE;
    private static SharedPreferences mShare;
    private MHandler mhandler = new MHandler();
    private Button mBtConnect;
    private MsgReceiver msgReceiver;
    private String firmWare;

    private EvdenexSmartPhone mPhone;
    private SettingsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == mPhone) mPhone = EvdenexSmartPhone.getInstance();
        mShare = getActivity().getSharedPreferences("newminetel", Context.MODE_PRIVATE);
        firmWare = mShare.getString("FirmwareVersion", "");
        DEV_ADDRESS = mShare.getString("LastLinkDevAddress", "");
        DEV_TYPE = mShare.getInt("LastLinkDevType", -1);
        DEV_TYPE = DEV_TYPE == -1 ? TelphoneDevice.TEL_DEV_TYPE_BLE : DEV_TYPE;
        mAdapter = new SettingsAdapter(getActivity());
        RegisterReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != msgReceiver) getActivity().unregisterReceiver(msgReceiver);
    }

    private void RegisterReceiver() {
        msgReceiver = new MsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evdenex.communication.RECEIVER");
        getActivity().registerReceiver(msgReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_fragment_settings, container, false);
        mBtConnect = view.findViewById(R.id.toolbar_connect);
        mBtConnect.setOnClickListener(this);
        ListView mlv = view.findViewById(R.id.list_setting);
        mlv.setAdapter(mAdapter);
        mlv.setOnItemClickListener(mAdapter.actOnItemClick);
        return view;
    }

    public void changeAdapyter() {
        mAdapter.resetDef();
        mAdapter.notifyDataSetChanged();
    }

    public void setText(String text) {
        mBtConnect.setText(text);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_connect) {
            doFindDev();
        }
    }

    @SuppressLint("HandlerLeak")
    private class MHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) return; // 已离开界面, 连接等待结束时不再更新
            switch (msg.what) {
                case 2:
                    setText(getString(R.string.connecting));
                    break;
                case 3:
                    Toast.makeText(getActivity(), getString(R.string.dev_not_discover), Toast.LENGTH_SHORT).show();
                    setText(getString(R.string.act_Btn_Connect));
                    break;
                default:
                    break;
            }
        }
    }

    private void doFindDev() {
        boolean haveDefConn = mShare.getBoolean("HaveDefConn", false);
        if (!mPhone.isConnected()) {
            if (haveDefConn) {
                if (mPhone.isInitialize()) {
                    actDiscover();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mhandler.sendEmptyMessage(2);
                            int waitmsec = 0;
                            do {
                                ThSleep(100);
                                waitmsec++;
                            } while (!NewMainActivity.DevIsDiscover && waitmsec < 60);
                            if (NewMainActivity.DevIsDiscover) {
                                doConnect(DEV_ADDRESS, DEV_TYPE);
                            } else {
                                mhandler.sendEmptyMessage(3);
                                mhandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isAdded()) return;
                                        Intent act = new Intent(getActivity(), DeviceScanActivity.class);
                                        startActivityForResult(act, REQUST_SCAN_DEVICE);
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.bluetooth_close), Toast.LENGTH_SHORT).show();
                }
            } else {
                Intent act = new Intent(getActivity(), DeviceScanActivity.class);
                startActivityForResult(act, REQUST_SCAN_DEVICE);
            }
        } else {
            NewMainActivity.doAutoConnect(false);
            mPhone.disconnect();
        }
    }

    private static final int REQUST_SCAN_DEVICE = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUST_SCAN_DEVICE:
                if (Activity.RESULT_OK == resultCode) {
                    DEV_ADDRESS = data.getStringExtra(DeviceScanActivity.EXTRA_DEVICE_ADDRESS);
                    DEV_TYPE = data.getIntExtra(DeviceScanActivity.EXTRA_DEVICE_VER, -1);
                    mhandler.sendEmptyMessage(2);
                    doConnect(DEV_ADDRESS, DEV_TYPE);
                }
                break;
            default:
                break;
        }
    }

    private class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int msgType = intent.getIntExtra("MsgType", -1);
            if (9 == msgType) {
                DEV_ADDRESS = intent.getStringExtra("SQ_Address");
                DEV_TYPE = intent.getIntExtra("SQ_Type", -1);
                mhandler.sendEmptyMessage(2);
                doConnect(DEV_ADDRESS, DEV_TYPE);
            }
        }
    }

    /**
     * 执行连接
     *
     * @param devAddress 蓝牙设备的MAC地址
     * @param devType    连接的外设类型
     */
    private void doConnect(final String devAddress, final int devType) {
        TelphoneDevice tar = new TelphoneDevice();
        switch (devType) {
            case TelphoneDevice.TEL_DEV_TYPE_BLE:
                tar.setAddr(devAddress);
                tar.setType(TelphoneDevice.TEL_DEV_TYPE_BLE);
                break;
            case TelphoneDevice.TEL_DEV_TYPE_SPP:
                tar.setAddr(devAddress);
                tar.setType(TelphoneDevice.TEL_DEV_TYPE_SPP);
                break;
            default:
                return;
        }
        mPhone.connect(tar);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int waitsec = 0;
                do {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    waitsec++;
                } while (!mPhone.isConnected() && waitsec < 60);// 6s超时
                if (!mPhone.isConnected()) {
                    mPhone.disconnect();
                    mhandler.sendEmptyMessage(3);
                }
            }
        }).start();
    }

    public void ThSleep(long msec) {
        try {
            Thread.currentThread();
            Thread.sleep(msec);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    private void actDiscover() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //如果为扫描状态，则先停止扫描
                mPhone.stopDiscover();
                //发现蓝牙设备
                mPhone.startDiscover();
            }
        }).start();
    }

}

/*
 * Stand-in for com.zbar.lib.CaptureActivity, the vendored ZBar camera QR-scan screen. The camera is a
 * device and is not rebuilt: this screen takes the scanned text (typed or pasted) in place of the camera
 * picture. The text must hold the box's Bluetooth address (e.g. "00:11:22:33:44:55"); "SPP" or a "2"
 * after it selects the SPP link (type 2), otherwise BLE (type 1). The result goes out as the broadcast the
 * settings tab listens for: com.evdenex.communication.RECEIVER with MsgType 9, SQ_Address, SQ_Type; then
 * the screen finishes. A text with no address is refused on the screen.
 */
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CaptureActivity extends Activity {

    private static final Pattern ADDRESS = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}");

    private EditText mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mText = new EditText(this);
        mText.setHint("二维码内容");
        Button done = new Button(this);
        done.setText("确定");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScanned(mText.getText().toString());
            }
        });
        root.addView(mText);
        root.addView(done);
        setContentView(root);
    }

    private void onScanned(String text) {
        Matcher m = ADDRESS.matcher(text);
        if (!m.find()) {
            mText.setError("二维码中没有设备地址");
            return;
        }
        String address = m.group().replace('-', ':').toUpperCase(Locale.US);
        String rest = text.substring(m.end()).toUpperCase(Locale.US);
        int type = rest.contains("SPP") || rest.matches("\\W*2\\W*") ? 2 : 1;
        Intent intent = new Intent("com.evdenex.communication.RECEIVER");
        intent.setPackage(getPackageName());
        intent.putExtra("MsgType", 9);
        intent.putExtra("SQ_Address", address);
        intent.putExtra("SQ_Type", type);
        sendBroadcast(intent);
        finish();
    }
}

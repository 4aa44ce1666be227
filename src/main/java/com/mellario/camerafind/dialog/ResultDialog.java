/*
 * Inflates dialog_result and keeps its three text views in the constructor, so setData works at
 * any time after construction, before or after show. The IP and MAC get a fixed label with a
 * full-width colon; the name is shown as given.
 */
package com.mellario.camerafind.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.mellario.camerafind.R;

/**
 * Shows one found device: its name, IP and MAC.
 */
public class ResultDialog extends Dialog {
    private TextView nameText, ipText, macText;

    public ResultDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_result);
        nameText = (TextView) findViewById(R.id.nameText);
        ipText = (TextView) findViewById(R.id.ipText);
        macText = (TextView) findViewById(R.id.macText);
    }

    public void setData(String name, String ip, String mac) {
        nameText.setText(name);
        ipText.setText("IP：" + ip);
        macText.setText("MAC：" + mac);
    }
}

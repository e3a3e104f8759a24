package com.dw.btime.tv;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens: a screen registers in onRegisterMessageReceiver for the API paths whose
 * answers it shows, and is unregistered when it is destroyed.
 */
public class BaseActivity extends Activity {
    private final List<String> mMessageNames = new ArrayList<String>();
    private final List<BTMessageLooper.OnMessageListener> mMessageListeners = new ArrayList<BTMessageLooper.OnMessageListener>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onRegisterMessageReceiver();
    }

    @Override
    protected void onDestroy() {
        BTMessageLooper looper = BTEngine.singleton().getMessageLooper();
        for (int i = 0; i < mMessageNames.size(); i++) {
            looper.unregisterReceiver(mMessageNames.get(i), mMessageListeners.get(i));
        }
        mMessageNames.clear();
        mMessageListeners.clear();
        super.onDestroy();
    }

    public void onRegisterMessageReceiver() {
    }

    public void registerMessageReceiver(String name, BTMessageLooper.OnMessageListener listener) {
        BTEngine.singleton().getMessageLooper().registerReceiver(name, listener);
        mMessageNames.add(name);
        mMessageListeners.add(listener);
    }

    public void unregisterMessageReceiver(BTMessageLooper.OnMessageListener listener) {
        BTEngine.singleton().getMessageLooper().unregisterReceiver(listener);
    }

    /** msg.arg1 holds the API's answer code; 0 is success. */
    public static boolean isMessageOK(Message msg) {
        return msg.arg1 == 0;
    }

    public static boolean isMessageError(Message msg) {
        return msg.arg1 != 0;
    }

    /**
     * The error text of a failed answer, for the screens that prefer it to the code. This API's
     * answers carry only their code (CommonRes.rc), so there is none and the code is shown.
     */
    public String getErrorInfo(Message msg) {
        return null;
    }

    /** The message text of an answer; as with getErrorInfo, this API's answers carry none. */
    public String getMsgInfo(Message msg) {
        return null;
    }
}

package com.dw.btime.engine;

import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 *  A message loop used to notify(multicast) message by name
 */

public class BTMessageLooper {
    /**
     * One list per message name. A listener added twice is called twice, and each remove drops
     * only one occurrence. Emptied lists stay in the map.
     */
    private Map<String, ArrayList<OnMessageListener>> listenerMap = new HashMap<String, ArrayList<OnMessageListener>>();

    private final Object lock = new Object();

    /**
     * Register the listener to listen the specified message.
     * 
     * @param messageName
     * @param listener
     */
    public void registerReceiver(String messageName, OnMessageListener listener) {
        // A null name or listener is ignored.
        if (messageName == null || listener == null) {
            return;
        }
        synchronized (lock) {
            ArrayList<OnMessageListener> listeners = listenerMap.get(messageName);
            if (listeners == null) {
                ArrayList<OnMessageListener> listeners2 = new ArrayList<OnMessageListener>();
                listeners2.add(listener);
                listenerMap.put(messageName, listeners2);
            } else {
                listeners.add(listener);
            }
        }
    }

    /**
     * Remove the listener from event listen list.
     * 
     * @param messageName
     * @param listener
     */
    public void unregisterReceiver(String messageName, OnMessageListener listener) {
        synchronized (lock) {
            ArrayList<OnMessageListener> listeners = listenerMap.get(messageName);
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Remove the listener from event listen list.
     * 
     * @param listener
     */
    public void unregisterReceiver(OnMessageListener listener) {
        // Removes the listener from every message name.
        synchronized (lock) {
            for (Map.Entry<String, ArrayList<OnMessageListener>> entry : listenerMap.entrySet()) {
                ArrayList<OnMessageListener> listeners = entry.getValue();
                listeners.remove(listener);
            }
        }
    }

    /**
     * Send a message to the specified listener.
     * 
     * @param messageName
     * @param msg
     * @return always true
     */
    public boolean sendMessage(String messageName, Message msg) {
        // Listeners run on the caller's thread while the lock is held, so other threads block
        // until all return. Dispatch walks a copy of the list, so a listener may register or
        // unregister during dispatch on the same thread without ConcurrentModificationException
        // or skipping the next listener; one unregistered during dispatch is not called, and one
        // registered during dispatch gets the next message. Every listener gets the same Message
        // instance.
        synchronized (lock) {
            ArrayList<OnMessageListener> registered = listenerMap.get(messageName);
            if (registered != null) {
                ArrayList<OnMessageListener> listeners = new ArrayList<OnMessageListener>(registered);
                for (int i = 0; i < listeners.size(); i++) {
                    OnMessageListener listener = listeners.get(i);
                    if (listener != null && registered.contains(listener)) {
                        listener.onMessage(msg);
                    }
                }
            }

            return true;
        }
    }

    public interface OnMessageListener {
        public void onMessage(Message msg);
    }
}

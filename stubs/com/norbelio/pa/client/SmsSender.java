/*
 * Stand-in for the SMS billing client (com.norbelio.pa.client.SmsSender), which is outside code
 * that this project does not have. Only the members the game calls are here. It answers unpaid:
 * getStatus() stays 0 until A2Closure reports the purchase message as sent through setState,
 * and nothing else sets it. reset() starts the purchase, A2Closure, in its own thread.
 */
package com.norbelio.pa.client;

import javax.microedition.midlet.MIDlet;

public class SmsSender {
    // the billing service's number is not known here
    private static final String NUMBER = "0000";

    private static boolean busy;

    private int status;

    public void attach(MIDlet midlet) {
    }

    public void release() {
    }

    public int getStatus() {
        return status;
    }

    // starts the purchase: one purchase message at a time
    public void reset() {
        if (!busy) {
            busy = true;
            new A2Closure(this, 0).start();
        }
    }

    static String getAddress(SmsSender sender) {
        return "sms://" + NUMBER;
    }

    static byte[] getPayload(SmsSender sender) {
        return "ROME BUY".getBytes();
    }

    public static void setState(SmsSender sender, int state) {
        sender.status = state;
    }

    static void setSending(boolean flag) {
    }

    static void setBusy(boolean flag) {
        busy = flag;
    }

    static void onSendComplete(SmsSender sender) {
    }
}

/*
 * Sends the owner's payload as one binary message over a connection opened on the owner's address,
 * run as its own thread. Success sets the owner's state to 1; afterwards the busy flag is cleared
 * and the owner is notified.
 */
package com.norbelio.pa.client;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

final class A2Closure extends Thread {
  private final SmsSender owner;

  A2Closure(SmsSender owner, int unused) {
    this.owner = owner;
  }

  @Override
public final void run() {
    try {
      String address = SmsSender.getAddress(this.owner);
      MessageConnection conn = (MessageConnection)Connector.open(address);
      BinaryMessage msg = (BinaryMessage)conn.newMessage("binary");
      msg.setAddress(address);
      byte[] payload = SmsSender.getPayload(this.owner);
      msg.setPayloadData(payload);
      try {
        SmsSender.setSending(true);
        conn.send(msg);
        String text = new String(payload);
        // Reached only when send returns without throwing.
        SmsSender.setState(this.owner, 1);
        SmsSender.setSending(false);
      } catch (SecurityException err) {
        // sending was not permitted
        SmsSender.setSending(false);
      } finally {
        // Closes the connection on success and on a permission failure alike.
        conn.close();
      }
    } catch (IOException ioErr) {
    }
    SmsSender.setBusy(false);
    SmsSender.onSendComplete(this.owner);
  }
}

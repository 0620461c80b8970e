/*
 * Abstract Android messaging endpoint: subclasses supply a Messenger, send and handle Message
 * objects, and report timestamped node events.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

abstract class MessageEndpoint
{

    abstract void sendEvent(String node, long timeStamp);

    abstract Messenger getMessenger();

    abstract void sendMessage(Message message);

    abstract void handleMessage(Message msg);

}

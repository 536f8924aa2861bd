/*
 * Callback that receives each delivered message's routing key, sender id, body, timestamp and body
 * length.
 */
package eu.cyletor.messaging;

import java.util.Date;

public interface MessageReceiver {

    public void processMessage(String key, String id, byte[] body, Date timestamp, int length);

}

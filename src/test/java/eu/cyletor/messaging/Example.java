package eu.cyletor.messaging;

/** Logs in as the user named by the first argument, messages itself, publishes on a key it follows, then leaves. */
public class Example {

    /**
     * Falls back to "alice" when no name is given, and the client subscribes to news.* so the
     * publication below comes back to it.
     */
    public static void main(String[] args) throws Exception {
        String username = (args.length > 0) ? args[0] : "alice";
        MessagingPubsub messaging = new MessagingPubsub("localhost", username, "com.example", new String[] {"news.*"});
        MessageReceiver printer = (key, id, body, timestamp, length) ->
                System.out.println("Received on " + key + " from " + id + ": " + new String(body));
        messaging.registerPrivateMessageReceiver(printer);
        messaging.registerPublicationReceiver(printer);
        messaging.sendPrivateMessage("com.example", username, "Hello, me".getBytes());
        messaging.sendPublication("news.today", "Good news".getBytes());
        // Delivery is asynchronous, so without this pause unregister and logout could run before
        // either message is printed.
        Thread.sleep(1000);
        messaging.unregister();
        messaging.logout();
    }
}

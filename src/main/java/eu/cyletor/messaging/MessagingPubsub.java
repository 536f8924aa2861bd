/*
 * Connects to a RabbitMQ broker and offers two routes over durable topic exchanges: private
 * messages on the "messaging" exchange, routed to a per-user key, and publications on the "pubSub"
 * exchange, routed by caller-chosen topic keys. The constructor fills in defaults, calls login to
 * open one connection with three channels, then calls register to declare the user's two queues
 * and bind them. Sending goes through sendMessage on the outbound channel, which stamps the
 * username and send time into the message properties. Receiving attaches a consumer on the inbound
 * channel that hands each delivery to a MessageReceiver. Lifecycle events are also published as
 * announcements on the pubsub exchange.
 */
package eu.cyletor.messaging;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeoutException;

public class MessagingPubsub {

    private String username;
    private String server;
    private String prefix;
    /**
     * The exchange names are fixed, so every instance connected to the same broker shares these
     * two exchanges.
     */
    private final String messagingExchange = "messaging";
    private final String pubsubExchange = "pubSub";
    /**
     * Both queue names are derived from the username in the constructor, e.g. "guest_messaging"
     * and "guest_pubsub", so instances with the same username read from the same queues.
     */
    private String messagingQueue;
    private String pubsubQueue;
    private Connection connection;
    /**
     * configChannel does declarations and bindings, inboundChannel hosts consumers and
     * outboundChannel publishes; all three are opened in connect and closed in disconnect.
     */
    private Channel configChannel;
    private Channel inboundChannel;
    private Channel outboundChannel;

    /**
     * Debug logging is on by default; setDebug turns it off.
     */
    private boolean DEBUG = true;

    /**
     * A null server, username or prefix falls back to "localhost", "guest" or "com.vfos"; keys are
     * the initial pubsub binding keys and must be non-null, since register iterates them.
     */
    public MessagingPubsub(String server, String username, String prefix,  String[] keys) throws IOException, TimeoutException {
        this.username = (username != null) ? username : "guest";
        this.server = (server != null) ? server : "localhost";
        this.prefix = (prefix != null) ? prefix : "com.vfos";
        this.messagingQueue = this.username + "_messaging";
        this.pubsubQueue = this.username + "_pubsub";
        login();
        try {
            register(keys);
        } catch (IOException e) {
            this.connection.close();
            throw e;
        }
    }

    public void setDebug(boolean debug) {
        DEBUG = debug;
    }

    private void logDebug(String msg) {
        if (this.DEBUG) {
            System.out.println("eu.cyletor.MessagingPubsub: " + msg);
        }
    }

    private static void errLog(String msg) {
        System.err.println("eu.cyletor.MessagingPubsub ERROR: " + msg);
    }

    private void connect(String server) throws IOException, TimeoutException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(server);
        this.connection = factory.newConnection();
        this.configChannel = this.connection.createChannel();
        this.inboundChannel = this.connection.createChannel();
        this.outboundChannel = this.connection.createChannel();
        // Both exchanges are declared on each connect; the broker accepts a redeclaration with the
        // same settings, so clients can connect in any order.
        this.configChannel.exchangeDeclare(messagingExchange, "topic", true);
        this.configChannel.exchangeDeclare(pubsubExchange, "topic", true);
    }

    /**
     * Channels are closed before the connection that owns them.
     */
    private void disconnect() throws IOException, TimeoutException {
        this.configChannel.close();
        this.inboundChannel.close();
        this.outboundChannel.close();
        this.connection.close();
    }

    private void bindQueueKey(String queue, String exchange, String key) throws IOException {
        this.configChannel.queueBind(queue, exchange, key);
        logDebug("Bound " + queue + " to " + exchange + " with " + key);
    }

    private void bindQueueMultipleKeys(String queue, String exchange , String[] keys) throws IOException {
        for(String singleKey : keys) {
            bindQueueKey(queue, exchange, singleKey);
        }
    }

    /**
     * E.g. prefix "com.vfos" and username "guest" give "com.vfos.guest"; the same format binds
     * this user's messaging queue and addresses other users in sendPrivateMessage.
     */
    private String generatePrivateKey(String prefix, String username) {
        return prefix + "." + username;
    }

    /**
     * Replaces the connection and channel fields; the login announcement can only be published
     * after connect has opened the outbound channel.
     */
    public void login() throws IOException, TimeoutException {
        connect(server);
        sendPublicationAnnouncement("login", "");
        logDebug("Logged in to the Messaging/PubSub system as " + username);
    }

    /**
     * Announces before disconnecting because publishing needs the outbound channel open; the
     * queues are not deleted, so messages routed to this user keep queuing.
     */
    public void logout() throws IOException, TimeoutException {
        sendPublicationAnnouncement("logout", "");
        disconnect();
        logDebug("Logged out off the Messaging/PubSub system");
    }

    public void register(String[] keys) throws IOException {
        // The queues are durable, not exclusive and not auto-deleted, so they outlive this
        // connection; login must have run first so that configChannel exists.
        this.configChannel.queueDeclare(this.messagingQueue, true, false, false, null);
        this.configChannel.queueDeclare(this.pubsubQueue, true, false, false, null);
        // Private messages reach this user only through this single exact key.
        this.bindQueueKey(this.messagingQueue, messagingExchange, generatePrivateKey(prefix, username));
        this.bindQueueMultipleKeys(this.pubsubQueue, pubsubExchange, keys);
        // Keys are listed via Arrays.toString, e.g. "guest has registered with: [a.b, c.#]".
        sendPublicationAnnouncement("register", Arrays.toString(keys));
    }

    public void unregister() throws IOException {
        // The announcement goes out first; deleting a queue also drops its bindings, so no
        // messages reach this user until register runs again.
        sendPublicationAnnouncement("unregister", "");
        this.configChannel.queueDelete(this.messagingQueue);
        this.configChannel.queueDelete(this.pubsubQueue);
    }

    /**
     * Adds bindings for the given keys to the pubsub queue; keys bound earlier stay bound, since
     * nothing is unbound here.
     */
    public void changeSub(String[] keys) throws IOException {
        bindQueueMultipleKeys(this.pubsubQueue, pubsubExchange, keys);
        logDebug("Changed PubSub routing keys to: " + String.join(", ", keys));
    }

    private void sendMessage(String exchange, String key, byte[] content) throws IOException {
        Date timestamp = new Date();
        // The appId carries the sender's username and the timestamp carries the send time;
        // receivers read both back from these properties.
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().appId(username).timestamp(timestamp).build();
        outboundChannel.basicPublish(exchange, key, props, content);
        logDebug("Sent Message as " + username + " on " + key + " at " + timestamp.getTime() + ": " + new String(content));
    }

    /**
     * The prefix here is the destination's prefix, not this instance's, so users under other
     * prefixes can be addressed.
     */
    public void sendPrivateMessage(String prefix, String dest, byte[] content) throws IOException {
        sendMessage(messagingExchange, generatePrivateKey(prefix, dest), content);
    }

    public void sendPublication(String key, byte[] content) throws IOException {
        sendMessage(pubsubExchange, key, content);
    }

    private void sendPublicationAnnouncement(String type, String content) throws IOException {
        // E.g. prefix "com.vfos" and type "login" give "com.vfos.announcements.login", published
        // on the pubsub exchange so any queue bound with a matching pattern such as
        // "com.vfos.announcements.#" receives it.
        String announcementKey = this.prefix + ".announcements." + type;
        String announcementMessage = username;
        // A type outside these four cases leaves the message as the bare username.
        switch(type){
            case "login": announcementMessage = announcementMessage + " has logged in";
                break;
            case "logout": announcementMessage = announcementMessage + " has logged out";
                break;
            case "register": announcementMessage = announcementMessage + " has registered with: " + content;
                break;
            case "unregister": announcementMessage = announcementMessage + " has unregistered";
                break;
        }
        sendPublication(announcementKey, announcementMessage.getBytes());
    }

    private void registerMessageReceiver(String queue, MessageReceiver msgReceiver) throws IOException {
        // The anonymous consumer captures msgReceiver and is called by the client library for each
        // delivery on the inbound channel.
        Consumer consumer = new DefaultConsumer(this.inboundChannel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                    logDebug("Message Processed: {key: "+ envelope.getRoutingKey() +
                            ", id: " + properties.getAppId() +
                            ", body: " + new String(body) +
                            ", timestamp: "+ properties.getTimestamp().getTime() +
                            ", length: " + body.length +
                            "}");
                // the sender's username is carried in the appId property (see sendMessage)
                msgReceiver.processMessage(envelope.getRoutingKey(), properties.getAppId(), body, properties.getTimestamp(), body.length);
            }
        };
        // autoAck is true, so the broker counts each message as acknowledged on delivery and does
        // not redeliver it if processMessage throws.
        inboundChannel.basicConsume(queue, true, consumer);
    }

    /**
     * Call this after register so the queue exists; each call adds another consumer on the same
     * queue.
     */
    public void registerPrivateMessageReceiver(MessageReceiver msgReceiver) throws IOException {
        registerMessageReceiver(this.messagingQueue, msgReceiver);
    }

    public void registerPublicationReceiver(MessageReceiver msgReceiver) throws IOException {
        registerMessageReceiver(this.pubsubQueue, msgReceiver);
    }

}

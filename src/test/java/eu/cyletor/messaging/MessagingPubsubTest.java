/*
 * Drives MessagingPubsub instances against a RabbitMQ broker on localhost and checks what reaches
 * Collector receivers, each of which queues deliveries as "key id body" strings for polling with a
 * timeout. Users are built through user(), which prefixes the run tag to the name and records the
 * instance in made so cleanUp unregisters and logs out each one after the test. Announcements are
 * watched by a separate user subscribed to announcement keys, and an absence is checked by a short
 * poll returning null.
 */
package eu.cyletor.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** Runs each job against the RabbitMQ broker on localhost, with names unique to the run. */
public class MessagingPubsubTest {

    /**
     * The nanoTime tag keeps usernames, queue names and routing keys apart from those of other
     * runs on the same broker.
     */
    private final String run = "t" + System.nanoTime();
    private final String prefix = this.run + ".test";
    /**
     * Matches the username that user("alice", ...) produces, since user() prepends the run tag.
     */
    private final String alice = this.run + "alice";
    /**
     * Holds every instance a test creates, including ones added directly, so cleanUp reaches them
     * all.
     */
    private final List<MessagingPubsub> made = new ArrayList<>();

    /** Collects what arrives as "key id body", to be polled with a timeout. */
    static class Collector implements MessageReceiver {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        /**
         * Volatile because the receiver writes these on a delivery thread while the test thread
         * reads them; only the latest delivery's values are kept.
         */
        volatile Date timestamp;
        volatile int length;

        public void processMessage(String key, String id, byte[] body, Date timestamp, int length) {
            this.timestamp = timestamp;
            this.length = length;
            this.messages.add(key + " " + id + " " + new String(body));
        }

        /**
         * Returns null when nothing arrives within millis, which the negative tests assert.
         */
        String next(long millis) throws InterruptedException {
            return this.messages.poll(millis, TimeUnit.MILLISECONDS);
        }
    }

    private MessagingPubsub user(String name, String prefix, String... keys) throws Exception {
        MessagingPubsub user = new MessagingPubsub("localhost", this.run + name, prefix, keys);
        this.made.add(user);
        return user;
    }

    /**
     * For type "login" and text " has logged in" this gives "<prefix>.announcements.login <alice>
     * <alice> has logged in": the key, the sender id, then a body starting with the username.
     */
    private String announced(String type, String text) {
        return this.prefix + ".announcements." + type + " " + this.alice + " " + this.alice + text;
    }

    @After
    public void cleanUp() throws Exception {
        for (MessagingPubsub user : this.made) {
            user.unregister();
            user.logout();
        }
    }

    @Test
    public void loginAnnouncesAndRegistersQueues() throws Exception {
        Collector announcements = new Collector();
        // The watcher uses prefix "w"+prefix, so its own login and register announcements fall
        // outside the prefix.announcements.* pattern it listens to.
        user("watcher", "w" + this.prefix, this.prefix + ".announcements.*").registerPublicationReceiver(announcements);
        user("alice", this.prefix, "a.b", "c.d");
        // The login announcement is expected before the register one.
        assertEquals(announced("login", " has logged in"), announcements.next(5000));
        assertEquals(announced("register", " has registered with: [a.b, c.d]"), announcements.next(5000));
        // queueDeclarePassive throws if a queue is absent, so finishing the block shows both
        // queues exist.
        try (Connection broker = new ConnectionFactory().newConnection()) {
            broker.createChannel().queueDeclarePassive(this.alice + "_messaging");
            broker.createChannel().queueDeclarePassive(this.alice + "_pubsub");
        }
    }

    @Test
    public void nullServerUsernameAndPrefixFallBack() throws Exception {
        Collector announcements = new Collector();
        user("watcher", this.prefix, "com.vfos.announcements.login").registerPublicationReceiver(announcements);
        // Added to made directly so cleanUp covers it; the expected line shows the null username
        // becoming guest and the null prefix becoming com.vfos.
        this.made.add(new MessagingPubsub(null, null, null, new String[0]));
        assertEquals("com.vfos.announcements.login guest guest has logged in", announcements.next(5000));
    }

    @Test
    public void privateMessageReachesOnlyItsAddressee() throws Exception {
        Collector bob = new Collector();
        Collector carol = new Collector();
        user("bob", this.prefix).registerPrivateMessageReceiver(bob);
        user("carol", this.prefix).registerPrivateMessageReceiver(carol);
        // Compared in whole seconds, since AMQP timestamps carry second precision.
        long before = System.currentTimeMillis() / 1000;
        user("alice", this.prefix).sendPrivateMessage(this.prefix, this.run + "bob", "hello".getBytes());
        // A private message's key is the prefix, a dot, and the addressee's username.
        assertEquals(this.prefix + "." + this.run + "bob " + this.alice + " hello", bob.next(5000));
        long sent = bob.timestamp.getTime() / 1000;
        assertTrue(before <= sent && sent <= System.currentTimeMillis() / 1000);
        // "hello" is 5 bytes, so length reports the body's byte count.
        assertEquals(5, bob.length);
        // A short poll suffices here because bob's message has already arrived by this point.
        assertNull(carol.next(500));
    }

    @Test
    public void publicationReachesOnlyMatchingSubscribers() throws Exception {
        Collector sensors = new Collector();
        Collector alarms = new Collector();
        user("sensors", this.prefix, this.prefix + ".sensors.*").registerPublicationReceiver(sensors);
        user("alarms", this.prefix, this.prefix + ".alarms").registerPublicationReceiver(alarms);
        user("alice", this.prefix).sendPublication(this.prefix + ".sensors.temp", "21".getBytes());
        assertEquals(this.prefix + ".sensors.temp " + this.alice + " 21", sensors.next(5000));
        assertNull(alarms.next(500));
    }

    @Test
    public void changeSubAddsKeys() throws Exception {
        Collector received = new Collector();
        MessagingPubsub user = user("alice", this.prefix, this.prefix + ".a");
        // Adding prefix.b must keep prefix.a, as the second assertion checks.
        user.changeSub(new String[] {this.prefix + ".b"});
        user.registerPublicationReceiver(received);
        user.sendPublication(this.prefix + ".b", "new".getBytes());
        user.sendPublication(this.prefix + ".a", "old".getBytes());
        assertEquals(this.prefix + ".b " + this.alice + " new", received.next(5000));
        assertEquals(this.prefix + ".a " + this.alice + " old", received.next(5000));
    }

    @Test
    public void unregisterAnnouncesAndDeletesQueues() throws Exception {
        Collector announcements = new Collector();
        user("watcher", this.prefix, this.prefix + ".announcements.unregister").registerPublicationReceiver(announcements);
        user("alice", this.prefix).unregister();
        assertEquals(announced("unregister", " has unregistered"), announcements.next(5000));
        try (Connection broker = new ConnectionFactory().newConnection()) {
            for (String queue : new String[] {this.alice + "_messaging", this.alice + "_pubsub"}) {
                try {
                    // Each passive declare gets a fresh channel because a failed passive declare
                    // closes the channel it ran on.
                    broker.createChannel().queueDeclarePassive(queue);
                    fail(queue + " is still there");
                } catch (IOException expected) {
                    // the broker no longer knows the queue
                }
            }
        }
    }

    @Test
    public void logoutAndLoginAgain() throws Exception {
        MessagingPubsub user = user("alice", this.prefix);
        Collector announcements = new Collector();
        user("watcher", this.prefix, this.prefix + ".announcements.logout", this.prefix + ".announcements.login")
                .registerPublicationReceiver(announcements);
        user.logout();
        // Logout then login on the same instance; the watcher must see both announcements in that
        // order.
        user.login();
        assertEquals(announced("logout", " has logged out"), announcements.next(5000));
        assertEquals(announced("login", " has logged in"), announcements.next(5000));
        Collector received = new Collector();
        user.registerPrivateMessageReceiver(received);
        // Messaging itself after the new login shows the private queue is consumed again.
        user.sendPrivateMessage(this.prefix, this.alice, "back".getBytes());
        assertEquals(this.prefix + "." + this.alice + " " + this.alice + " back", received.next(5000));
    }

    @Test
    public void setDebugSilencesAndRestoresTheLog() throws Exception {
        Collector received = new Collector();
        MessagingPubsub user = user("alice", this.prefix, this.prefix + ".debug");
        user.registerPublicationReceiver(received);
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes the printed log visible in captured as soon as it is written.
        System.setOut(new PrintStream(captured, true));
        try {
            user.setDebug(false);
            user.sendPublication(this.prefix + ".debug", "quiet".getBytes());
            // Waiting for the delivery ensures any log line for it has been printed before the
            // check.
            received.next(5000);
            // With debug off, no line carrying the class tag may appear at all.
            assertFalse(captured.toString().contains("eu.cyletor.MessagingPubsub:"));
            user.setDebug(true);
            user.sendPublication(this.prefix + ".debug", "loud".getBytes());
            received.next(5000);
            assertTrue(captured.toString().contains("eu.cyletor.MessagingPubsub: Message Processed:"));
        } finally {
            // Restores the real stream even when an assertion fails.
            System.setOut(out);
        }
    }
}

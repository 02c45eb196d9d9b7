/*
 * Starts a local redis-server without persistence and one Redisson client for the whole class,
 * then checks the Redisson types through their mixin interfaces. The run helper builds what the
 * host would create for a command: a Host.Transaction described by the command name, set on both a
 * NodeSource for the single master entry and the command's promise, and then hands both to
 * CommandAsyncService.async. Once the promise completes, the transaction should gain the server
 * address and a linked, closed Callback transaction. assertTaggedWithCallback polls for that link
 * because it may appear after get returns. A promise completed before it has a transaction asks
 * for a retry and records nothing.
 */
package mixins.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.redisson.NodeSource.INodeSource;
import java.mixins.fusionreactor.api.redisson.RedisClient.IRedisClient;
import java.mixins.fusionreactor.api.redisson.RedisConnection.IFRRedisConnection;
import java.mixins.fusionreactor.api.redisson.RedissonPromise.IFRRedissonPromise;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.client.RedisClient;
import org.redisson.client.RedisConnection;
import org.redisson.client.codec.StringCodec;
import org.redisson.client.protocol.RedisCommand;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.command.CommandAsyncService;
import org.redisson.config.Config;
import org.redisson.connection.MasterSlaveEntry;
import org.redisson.connection.NodeSource;
import org.redisson.misc.RedissonPromise;

import mixins.LocalServer;
import stubs.agent.Host;

class RedissonTest {
    private static Process server;
    private static Redisson redisson;

    @BeforeAll
    static void start() throws Exception {
        int port = LocalServer.freePort();
        // An empty --save value and --appendonly no keep Redis from writing data to disk.
        server = LocalServer.start(new ProcessBuilder("redis-server", "--port", "" + port, "--bind", "127.0.0.1", "--save", "", "--appendonly", "no"), port);
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:" + port);
        // The helpers call getConnectionManager and getCommandExecutor on this concrete Redisson
        // type.
        redisson = (Redisson) Redisson.create(config);
    }

    @AfterAll
    static void stop() {
        redisson.shutdown();
        server.destroy();
    }

    private static MasterSlaveEntry entry() {
        // Single-server mode has one master entry, so the first entry in the set is that one.
        return redisson.getConnectionManager().getEntrySet().iterator().next();
    }

    /** Runs the command as the host sees it: with a transaction on its node source and its promise. */
    private static Host.Transaction run(RedisCommand<?> command, RedissonPromise<Object> promise, Object... params) throws Exception {
        Host.Transaction txn = (Host.Transaction) Management.getTransactionFactory().createTransaction("Redis", "Request", true);
        txn.setDescription(command.getName());
        NodeSource source = new NodeSource(entry());
        ((INodeSource) source).$fr$setTransaction(txn);
        ((IFRRedissonPromise) promise).$fr$setTransaction(txn);
        CommandAsyncService executor = (CommandAsyncService) redisson.getCommandExecutor();
        executor.async(false, source, StringCodec.INSTANCE, command, params, promise, false);
        return txn;
    }

    private static void assertTaggedWithCallback(Host.Transaction txn) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, for the callback link; if none
        // arrives, get(0) throws and the test fails.
        for (int wait = 0; wait < 500 && txn.links.isEmpty(); wait++) {
            Thread.sleep(10);
        }
        Host.Transaction callback = (Host.Transaction) txn.links.get(0);
        // The address must appear both as a visible property and as the internal data-source
        // property.
        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.1"), Arrays.asList(txn.properties.get("address"), txn.internalProperties.get("__txn_data_source")));
        // The callback must be a Redis Callback transaction that is synthetic and already closed.
        assertEquals(Arrays.asList("Redis", "Callback", true, true), Arrays.asList(callback.flavour, callback.subFlavour, callback.synthetic, callback.closed));
        assertEquals("Callback: " + txn.description, callback.description);
    }

    @Test
    void clientHostAndConnectionClient() throws Exception {
        RedisClient client = entry().getClient();
        assertEquals("127.0.0.1", ((IRedisClient) (Object) client).$fr$getHost());
        RedisConnection connection = client.connect();
        assertSame(client, ((IFRRedisConnection) connection).$fr$redisClient());
        // closeAsync releases the extra connection this test opened.
        connection.closeAsync();
    }

    @Test
    void aCommandTagsItsTransactionAndCompletesWithACallback() throws Exception {
        redisson.getBucket("key", StringCodec.INSTANCE).set("value");
        RedissonPromise<Object> promise = new RedissonPromise<>();
        Host.Transaction txn = run(RedisCommands.GET, promise, "key");
        assertEquals("value", promise.get());
        assertTaggedWithCallback(txn);
    }

    @Test
    void aFailingCommandCompletesWithACallbackToo() throws Exception {
        // A non-numeric value makes INCR fail on the server, so the promise completes
        // exceptionally and get throws ExecutionException.
        redisson.getBucket("text", StringCodec.INSTANCE).set("not a number");
        RedissonPromise<Object> promise = new RedissonPromise<>();
        Host.Transaction txn = run(RedisCommands.INCR, promise, "text");
        assertThrows(ExecutionException.class, promise::get);
        assertTaggedWithCallback(txn);
    }

    @Test
    void aPromiseCompletedBeforeItHasATransactionAsksForARetry() {
        RedissonPromise<String> promise = new RedissonPromise<>();
        // Counted so the test can show that the retry path adds no record.
        int records = Host.RECORDS.size();
        assertTrue(promise.trySuccess("done"));
        // trySuccess ran before any $fr$setTransaction call, so $fr$retry reports true.
        assertTrue(((IFRRedissonPromise) promise).$fr$retry());
        assertEquals(records, Host.RECORDS.size());
    }
}

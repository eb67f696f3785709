/*
 * Covers the Redis wrapper's string, counter, expiry, hash and scan commands, batching over many
 * keys, connection retries against a closed port, and reuse of pooled connections. Each test
 * builds a JedisPool from an in-memory settings document and flushes the database first, so
 * keys("*") sees only keys the test made.
 */
package z.util.db.jedis.query;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import z.util.db.jedis.connection.JedisFactory;
import z.util.db.jedis.connection.JedisPool;
import z.util.db.jedis.query.Redis.HashEntry;
import z.util.pool.exception.CreateException;

/**
 * Runs against the redis-server that .ci/run starts on 127.0.0.1:6379; each test empties it first.
 */
public class RedisTest {

	/**
	 * The numbers carry type int so Meta stores them as Integer, not as text.
	 */
	static final String REDIS = "<property name=\"jedis.host\">localhost</property>"
			+ "<property name=\"jedis.port\" type=\"int\">6379</property>"
			+ "<property name=\"jedis.timeout\" type=\"int\">5000</property>";

	static InputStream jedisSource(String properties) throws Exception {
		return new ByteArrayInputStream(("<?xml version=\"1.0\"?>\n<!DOCTYPE JEDIS-SOURCE>\n<configuration>"
				+ properties + "</configuration>").getBytes("UTF-8"));
	}

	JedisPool pool;
	Redis redis;

	@Before
	public void flush() throws Exception {
		pool = JedisPool.valueOf(jedisSource(REDIS));
		redis = new Redis(pool);
		Jedis jedis = pool.newConnection();
		jedis.flushDB();
		pool.releaseConnection(jedis);
	}

	@Test
	public void keysAndValues() throws Exception {
		assertEquals(1, redis.set("a", "1"));
		assertEquals("1", redis.get("a"));
		// setnx writes only when the key is absent, so a keeps its value 1.
		assertFalse(redis.setnx("a", "2"));
		assertTrue(redis.setnx("b", "2"));
		// setget returns the old value 1 and stores 10; incr and decr then move it to 11 and back.
		assertEquals("1", redis.setget("a", "10"));
		assertEquals(11, redis.incr("a"));
		assertEquals(10, redis.decr("a"));
		assertEquals(15, redis.incrby("a", 5));
		assertEquals(12, redis.decrby("a", 3));
		assertEquals(1, redis.mset("c", "3", "d", "4"));
		assertEquals(2, redis.mset(new String[]{"e", "f"}, new String[]{"5", "6"}));
		// g was never set, so its slot is null, and the keys keep the order in which they were
		// asked.
		assertEquals(Arrays.asList("12", "2", "3", "4", "5", "6", null),
				redis.mget("a", "b", "c", "d", "e", "f", "g"));
		assertEquals(new HashSet<>(Arrays.asList("a", "b", "c", "d", "e", "f")), redis.keys("*"));
		assertEquals(Redis.TYPE_NONE, redis.type("g"));
		assertEquals(1, redis.setex("g", 100, "7"));
		assertTrue(redis.ttl("g") > 90);
		assertTrue(redis.expire("a", 50));
		assertTrue(redis.ttl("a") <= 50);
		assertFalse(redis.expire("none", 50));
		assertTrue(redis.del("g"));
		assertFalse(redis.del("g"));
		// Four keys are asked and three exist; only removed keys are counted.
		assertEquals(3, redis.mdel("a", "b", "c", "none"));
		assertEquals(new HashSet<>(Arrays.asList("d", "e", "f")), redis.keys("*"));
	}

	@Test
	public void hashes() throws Exception {
		assertTrue(redis.hset("h", "a", "1"));
		// hset returns true only for a new field; overwriting a gives false but still stores 2.
		assertFalse(redis.hset("h", "a", "2"));
		assertEquals("2", redis.hget("h", "a"));
		Map<String, String> map = new HashMap<>();
		map.put("b", "3");
		map.put("c", "4");
		// Two new fields are written, yet 1 is expected, so the result is a status rather than a
		// field count.
		assertEquals(1, redis.hmset("h", map));
		// b goes from 3 to 5 and then to 6; c goes from 4 to 3.
		assertEquals(5, redis.hincrby("h", "b", 2));
		assertEquals(6, redis.hincr("h", "b"));
		assertEquals(3, redis.hdecr("h", "c"));
		assertEquals(1, redis.hdel("h", "a", "none"));
		HashEntry entry = redis.hmget("h", "b", "a");
		assertEquals("6", entry.value.get("b"));
		assertNull(entry.value.get("a"));
		map.put("b", "6");
		map.put("c", "3");
		assertEquals(map, redis.hgetAll("h").value);

		assertEquals(2L, (long) redis.hinsert(Arrays.asList(new HashEntry("User:1", map), new HashEntry("User:2", map))));
		// A string key that matches User:* must be left out, because hselect returns hashes only.
		redis.set("User:s", "not a hash");
		List<HashEntry> selected = redis.hselect("User:*");
		assertEquals(2, selected.size());
		for (HashEntry e : selected) assertEquals(map, e.value);
		assertEquals(2, redis.hselect("*User*", 10).size());
	}

	@Test
	public void scanGoesOnPastPagesWithoutMatch() throws Exception {
		redis.hset("User:1", "id", "1");
		redis.hset("User:2", "id", "2");
		redis.set("User:s", "s");
		assertEquals(new HashSet<>(Arrays.asList("User:1", "User:2", "User:s")), new HashSet<>(redis.scan("*User*")));

		String[] keys = new String[5000];
		for (int i = 0; i < keys.length; i++) keys[i] = "other:" + i;
		// 5000 unrelated keys fill many scan pages with no match, so the scan must keep going
		// through pages that return nothing.
		redis.mset(keys, keys);
		assertEquals(new HashSet<>(Arrays.asList("User:1", "User:2")),
				new HashSet<>(redis.scan("*User*", 100, Redis.TYPE_HASH)));
	}

	@Test
	public void batchesOverSeveralGroups() {
		String[] keys = new String[2500], values = new String[2500];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = "k" + i;
			values[i] = "v" + i;
		}
		assertEquals(2500, redis.mset(keys, values));
		// The probes k999 and k1000 sit on either side of the thousand-key mark.
		assertEquals(Arrays.asList("v0", "v999", "v1000", "v2499"), redis.mget("k0", "k999", "k1000", "k2499"));
		assertEquals(2500, redis.mdel(keys));
		assertTrue(redis.keys("*").isEmpty());
	}

	@Test
	public void createRetriesThenFails() throws Exception {
		int port;
		// Port 0 asks the system for any free port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort(); // nothing listens there once closed
		}
		JedisFactory factory = JedisFactory.valueOf(jedisSource("<property name=\"jedis.host\">localhost</property>"
				+ "<property name=\"jedis.port\" type=\"int\">" + port + "</property>"
				+ "<property name=\"jedis.auth\">secret</property>"
				+ "<property name=\"jedis.connect.retry.interval.ms\" type=\"long\">40</property>"
				+ "<property name=\"jedis.connect.retry.backoff\" type=\"long\">40</property>"));
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		System.setErr(new PrintStream(err, true));
		long start = System.currentTimeMillis();
		try {
			factory.create();
			fail();
		} catch (CreateException e) {
		} finally {
			System.setErr(stderr);
		}
		// Waits of 40, 80 and 120 ms, the interval plus a backoff that grows each time, must pass
		// before CreateException.
		assertTrue(System.currentTimeMillis() - start >= 40 + 80 + 120);
		// Each of the three attempts prints one JedisConnectionException to stderr; split with -1
		// keeps trailing pieces, so the count is exact.
		assertEquals(3, err.toString().split("JedisConnectionException", -1).length - 1);
	}

	@Test
	public void poolKeepsConnectionsForReuse() throws Exception {
		JedisPool pool = JedisPool.valueOf(jedisSource(REDIS + "<property name=\"pool.init.size\" type=\"int\">2</property>"));
		pool.init();
		// init fills two idle connections from pool.init.size, and clear destroys them.
		assertTrue(pool.toString().contains("idle = 2"));
		pool.clear();
		assertTrue(pool.toString().contains("idle = 0"));

		Jedis jedis = pool.newConnection();
		assertEquals("PONG", jedis.ping());
		pool.releaseConnection(jedis);
		// A connection that answered PING is kept on return and handed out again.
		assertSame(jedis, pool.newConnection());
		pool.releaseConnection(pool.newConnection()); // never connected: not kept
		assertTrue(pool.toString().contains("idle = 0"));
	}
}

/*
 * Checks that Redis stores User objects as hashes under generated keys, reads them back by key
 * pattern, and imports rows from a SQL table through Query. Every test starts from an emptied
 * database. Results are sorted by id before comparing, because Redis returns keys in no fixed
 * order.
 */
package z.util.db.jedis.query;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import z.util.db.jdbc.connection.ConnectionFactory;
import z.util.db.jdbc.query.Query;
import z.util.db.jedis.connection.JedisFactory;
import z.util.db.jedis.query.annotation.RedisField;
import z.util.db.jedis.query.annotation.RedisKeyPrefix;
import z.util.function.Stringer;

/**
 * Maps User objects to hashes in the test Redis, and imports them from a User table in MariaDB.
 */
public class RedisObjectTest {

	@RedisKeyPrefix(value = "User:", generator = UserKey.class)
	public static class User {
		// a constant, not a column: neither RedisParser nor Query maps it
		static final long serialVersionUID = 1L;
		/**
		 * Field names double as column names for Query and as hash fields unless RedisField
		 * renames them.
		 */
		int id;
		@RedisField("user_name")
		String name;
		/**
		 * Integer rather than int, so a missing hash field or a NULL column reads back as null, as
		 * "1 ann null" shows.
		 */
		Integer age;

		public User() {
		}

		User(int id, String name, Integer age) {
			this.id = id;
			this.name = name;
			this.age = age;
		}

		@Override
		public String toString() {
			return id + " " + name + " " + age;
		}
	}

	public static class UserKey implements Stringer<User> {
		public String process(User user) {
			// Uses the same prefix as the annotation, so the generated keys match the User:*
			// pattern.
			return "User:" + user.id;
		}
	}

	Redis redis;

	@Before
	public void flush() throws Exception {
		JedisFactory factory = JedisFactory.valueOf(RedisTest.jedisSource(RedisTest.REDIS));
		redis = new Redis(factory);
		Jedis jedis = factory.newConnection();
		// Flushing through a raw connection empties the whole database, so keys from earlier tests
		// never leak into counts.
		jedis.flushDB();
		factory.releaseConnection(jedis);
	}

	static String sorted(List<User> users) {
		List<User> list = new ArrayList<>(users);
		list.sort(Comparator.comparingInt(u -> u.id));
		return list.toString();
	}

	@Test
	public void insertAndSelectObjects() throws Exception {
		assertTrue(redis.hinsert(new User(1, "ann", null)));
		assertEquals("ann", redis.hget("User:1", "user_name"));
		// An explicit generator replaces UserKey and stores bob under User:b2, which the User:b*
		// pattern later picks out alone.
		assertTrue(redis.hinsert(new User(2, "bob", 30), User.class, u -> "User:b" + ((User) u).id));
		List<User> users = Arrays.asList(new User(3, "cy", 40), new User(10, null, 50), new User(11, "di", 60));
		// The result 3 counts the objects written.
		assertEquals(3, redis.hinsert(users, User.class, new UserKey(), 2));

		assertEquals("[1 ann null, 2 bob 30, 3 cy 40, 10 null 50, 11 di 60]", sorted(redis.hselect(User.class)));
		assertEquals("[1 ann null, 10 null 50, 11 di 60]", sorted(redis.hselect("1", User.class)));
		assertEquals("[2 bob 30]", sorted(redis.hselect(User.class, "User:b*", 10)));
	}

	@Test
	public void importRowsPageByPage() throws Exception {
		ConnectionFactory cf = ConnectionFactory.valueOf("z/util/db/jdbc/conf/mysql-conf.xml");
		try (Connection con = cf.newConnection(); Statement st = con.createStatement()) {
			st.execute("drop table if exists User");
			st.execute("create table User (id int, name varchar(32), age int)");
			try (PreparedStatement pst = con.prepareStatement("insert into User (id, name, age) values (?, ?, ?)")) {
				for (int id = 1; id <= 5; id++) {
					pst.setInt(1, id);
					pst.setString(2, "u" + id);
					// Row 5 has a NULL age, which must come back from Redis as null.
					if (id == 5) pst.setNull(3, java.sql.Types.INTEGER);
					else pst.setInt(3, 20 + id);
					pst.executeUpdate();
				}
			}
		}
		Query query = new Query(cf);
		assertEquals(5, redis.himport(query, User.class, new UserKey(), 2));
		assertEquals("[1 u1 21, 2 u2 22, 3 u3 23, 4 u4 24, 5 u5 null]", sorted(redis.hselect(User.class)));

		// Removes the first import so the filtered import can be checked on its own.
		redis.mdel("User:1", "User:2", "User:3", "User:4", "User:5");
		assertEquals(2, redis.himport(query, User.class, "where id > 3", new UserKey(), 1));
		assertEquals("[4 u4 24, 5 u5 null]", sorted(redis.hselect(User.class)));
		try {
			redis.himport(query, User.class, "where id > 3 limit 1");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}

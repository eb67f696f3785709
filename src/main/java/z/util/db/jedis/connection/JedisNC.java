/*
 * Names the Meta keys a Jedis connection is configured with and exposes the host, port and
 * password it connects with.
 */
package z.util.db.jedis.connection;

import redis.clients.jedis.Jedis;

import z.util.db.NewConnection;

/**
 * 创建Jedis所需要的参数
 */
public interface JedisNC extends NewConnection<Jedis>{

	public static final String DOCTYPE_JEDIS_SOURCE = "JEDIS-SOURCE";
	
	// host-port-
	public static final String PORT = "jedis.port";
	public static final String HOST = "jedis.host";
	public static final String AUTH = "jedis.auth";
	public static final String TIMEOUT = "jedis.timeout";
	/**
	 * The interval, max interval and backoff are read as Long milliseconds; port, timeout and
	 * retry times are read as Integer.
	 */
	public static final String CONNECT_RETRY_INTERVAL = "jedis.connect.retry.interval.ms";
	public static final String CONNECT_RETRY_MAX_INTERVAL = "jedis.connect.retry.max.interval.ms";
	public static final String CONNECT_RETRY_TIMES = "jedis.connect.retry.times";
	public static final String CONNECT_RETRY_BACKOFF = "jedis.connect.retry.backoff";
	
	public String getHost();

	public int getPort();

	public String getAuth();
	
}

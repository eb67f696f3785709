/*
 * Opens and closes Redis connections from settings in a Meta, given directly or read from an XML
 * document. It acts both as a NewConnection and as a PoolManager, so a pool can call create and
 * destroy while direct callers use newConnection and releaseConnection. create retries a failed
 * connect, waiting longer after each failure.
 */
package z.util.db.jedis.connection;

import java.io.InputStream;

import org.w3c.dom.Document;

import redis.clients.jedis.Jedis;

import z.util.factory.Meta;
import z.util.lang.annotation.Passed;
import z.util.pool.exception.CreateException;
import z.util.pool.imp.PoolManager;
import z.util.xml.XML;

/**
 * Redis Connector
 */
@Passed
public class JedisFactory implements JedisNC,PoolManager<Jedis> {

	protected String host;
	protected int    port;
	protected String auth;
	/**
	 * Passed to the Jedis constructor as its timeout; 100 is kept unless TIMEOUT is set.
	 */
	protected int timeout=100;
	
	protected int  retryTimes = 3;// 重新联接次数
	protected long retryInterval = 100;// 重新联接的时间间隔(ms)
	/**
	 * Added to the wait after each failed attempt; defaults to a fifth of retryInterval.
	 */
	protected long retryBackoff;
	/**
	 * -1, the default, means the growing wait has no cap.
	 */
	protected long retryMaxInterval;

	protected JedisFactory(Meta meta)throws Exception{
		host = (String)meta.getValueNoNull(HOST);
		port = (Integer)meta.getValueNoNull(PORT);
		auth = (String)meta.getValue(AUTH);
		
		timeout = (Integer)meta.getValueOrDefault(TIMEOUT, timeout);
		retryTimes = (Integer) meta.getValueOrDefault(CONNECT_RETRY_TIMES,retryTimes);
		retryInterval = (Long) meta.getValueOrDefault(CONNECT_RETRY_INTERVAL,retryInterval);
		retryMaxInterval = (Long) meta.getValueOrDefault(CONNECT_RETRY_MAX_INTERVAL,-1L);
		// Read after retryInterval, so the default backoff tracks the configured interval: an
		// interval of 500 gives a backoff of 100. The casts need Integer and Long objects in the
		// Meta; other numeric types throw ClassCastException.
		retryBackoff = (Long) meta.getValueOrDefault(CONNECT_RETRY_BACKOFF,(long) (retryInterval * 0.2));
	}

	@Override
	public String getHost() {
		return host;
	}
	@Override
	public int getPort() {
		return port;
	}
	@Override
	public String getAuth() {
		return auth;
	}
	public int getRetryTimes() {
		return retryTimes;
	}
	public long getRetryInterval() {
		return retryInterval;
	}
	public void append(StringBuilder sb) {
		sb.append("RedisFactory = {");
		sb.append("\n\thost = ").append(host);
		sb.append("\n\tport = ").append(port);
		// the password is masked so it does not end up in logs
		sb.append("\n\tauth = ").append(auth == null ? null : "******");
		sb.append("\n\t retryTimes = ").append(retryTimes);
		sb.append("\n\t retryInterval = ").append(retryInterval);
		sb.append("\n\t retryMaxInterval = ").append(retryMaxInterval);
		sb.append("\n\t retryBackoff = ").append(retryBackoff);
		sb.append("\n}");
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb);
		return sb.toString();
	}
	
	@Override
	public Jedis newConnection() throws Exception
	{
		return create();
	}

	@Override
	public void releaseConnection(Jedis con) throws Exception
	{
		if (con != null)con.close();
	}

	// ======================================================================================
	// PoolManager
	// ======================================================================================
	
	@Override
	public Jedis create()
	{
		Jedis jedis = null;
		// With retryTimes 3, interval 100, backoff 20 and no cap, three failed attempts sleep 100,
		// 120 and 140 ms, then the method throws; with a cap of 110 the waits become 100, 110,
		// 110.
		long sleep = retryInterval;
		
		// A retryTimes of zero or less skips the loop and throws at once.
		for (int i = 0; i < retryTimes; i++)
		{
			try
			{
				jedis = new Jedis(host,port,timeout);
				if(auth!=null){
					jedis.auth(auth);
				}
				return jedis;
			} catch (Exception e)
			{
				// The failure is printed and the attempt's connection closed; the loop goes on to
				// the next attempt.
				System.err.print(e);
				destroy(jedis);
			}

			// 等待
			if (retryInterval != 0)
			{
				// A failed last attempt still sleeps before the throw below; an interrupt ends the
				// retries at once as a CreateException.
				try
				{
					Thread.sleep(sleep);
				} catch (InterruptedException ex)
				{
					throw new CreateException(ex);
				}
			}
			sleep += retryBackoff;
			if(retryMaxInterval!=-1 && sleep>retryMaxInterval){
				sleep = retryMaxInterval;
			}
		}
		
		throw new CreateException("Fail to getConnection");
	}

	@Override
	public boolean check(Jedis val)
	{
		// Returns true for a null connection or one whose socket is not connected.
		return  (val==null || !val.isConnected());
	}
	
	@Override
	public void destroy(Jedis val){
		if(val!=null)
		{
			val.close();
		}
	}


	// ======================================================================================
	// static method
	// ======================================================================================
	public static JedisFactory valueOf(Meta meta) throws Exception {
		return new JedisFactory(meta);
	}

	public static JedisFactory valueOf(Document doc) throws Exception {
		return new JedisFactory(
				Meta.valueOf(doc, DOCTYPE_JEDIS_SOURCE, "configuration"));
	}

	public static JedisFactory valueOf(String src) throws Exception {
		return valueOf(XML.getDocument(src));
	}

	public static JedisFactory valueOf(InputStream in) throws Exception {
		return valueOf(XML.getDocument(in));
	}
}

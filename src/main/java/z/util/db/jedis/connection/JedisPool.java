/*
 * Wraps a JedisFactory in a generic Pool so Jedis connections are borrowed and returned rather
 * than opened each time. The valueOf factories build the factory or take a given one, put it into
 * the Meta as pool.manager and let Pool.valueOf build the pool from that Meta, with LinkedBuffer
 * and ElasticPool unless the configuration names others. Connection calls go to the pool, while
 * host, port and auth come straight from the factory's fields.
 */
package z.util.db.jedis.connection;

import java.io.InputStream;

import org.w3c.dom.Document;

import redis.clients.jedis.Jedis;

import z.util.factory.Meta;
import z.util.lang.annotation.Passed;
import z.util.pool.ElasticPool;
import z.util.pool.LinkedBuffer;
import z.util.pool.Pool;
import z.util.xml.XML;

@Passed
public class JedisPool implements JedisNC{
	
	/**
	 * Both fields are set only by the valueOf methods; an instance made with the default
	 * constructor has them null, so its getters and connection calls throw NullPointerException.
	 */
	protected JedisFactory manager;
	protected Pool<Jedis> pool;

	@Override
	public String getHost() {
		return manager.host;
	}
	@Override
	public int getPort() {
		return manager.port;
	}
	@Override
	public String getAuth() {
		return manager.auth;
	}

	public void append(StringBuilder sb) {
		sb.append("JedisPool = {\n ");
		sb.append("JedisFacty]\n").append(manager.toString());
		sb.append('\n').append(pool.toString());
		sb.append("\n}");
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb);
		return sb.toString();
	}

	
	@Override
	public Jedis newConnection() throws Exception {
		return pool.getResource();
	}

	@Override
	public void releaseConnection(Jedis con) throws Exception {
		pool.returnResource(con);
	}

	
	public void init() {
		pool.init();
	}

	public void clear() {
		pool.clear();
	}

	// ==========================================================================
	// static 
	// ==========================================================================
	public static JedisPool valueOf(String src) throws Exception {
		return valueOf(XML.getDocument(src));
	}

	public static JedisPool valueOf(InputStream in) throws Exception {
		return valueOf(XML.getDocument(in));
	}

	public static JedisPool valueOf(Document doc) throws Exception {
		Meta meta = Meta.valueOf(doc, DOCTYPE_JEDIS_SOURCE, "configuration");
		JedisPool pool = new JedisPool();
		pool.manager = new JedisFactory(meta);
		// put rather than putIfAbsent: the pool always manages connections through this factory,
		// whereas the buffer and pool class may come from the document.
		meta.put("pool.manager", pool.manager);
		meta.putIfAbsent("pool.buffer", new LinkedBuffer<Jedis>());
		meta.putIfAbsent("pool.class", ElasticPool.class);
		pool.pool = Pool.valueOf(meta);
		return pool;
	}
	
	public static JedisPool valueOf(JedisFactory jedisFac,String src) throws Exception{
		return valueOf(jedisFac,XML.getDocument(src));
	}
	
	public static JedisPool valueOf(JedisFactory jedisFac,InputStream in) throws Exception{
		return valueOf(jedisFac,XML.getDocument(in));
	}
	
	public static JedisPool valueOf(JedisFactory jedisFac,Document doc) throws Exception{
		if(jedisFac ==null){
			throw new NullPointerException("ConnectionFactory");
		}
		Meta meta = Meta.valueOf(doc, DOCTYPE_JEDIS_SOURCE, "configuration");
		JedisPool pool = new JedisPool();
		pool.manager = jedisFac;
		meta.put("pool.manager",pool.manager);
		meta.putIfAbsent("pool.buffer",new LinkedBuffer<Jedis>());
		meta.putIfAbsent("pool.class",ElasticPool.class);
		pool.pool = Pool.valueOf(meta);
		return pool;
	}
}

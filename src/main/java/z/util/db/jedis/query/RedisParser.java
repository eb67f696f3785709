/*
 * Maps a Java class to a Redis hash: every non-static field of the class and its superclasses
 * becomes one hash field, named by RedisField or by the field itself. The parse methods build
 * objects through the public no-argument constructor and fill each field by running the stored
 * string through a converter chosen from the field type. The insert methods go the other way,
 * writing the non-null fields as strings with HMSET under a key made by the given Stringer.
 */
package z.util.db.jedis.query;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

import z.util.db.jedis.query.annotation.RedisField;
import z.util.db.jedis.query.annotation.RedisKeyPrefix;
import z.util.ds.ZEntry;
import z.util.ds.hash.ZHashMap;
import z.util.function.Converter;
import z.util.function.Stringer;
import z.util.lang.Lang;

/**
 * 加载T中注解字段
 */
public class RedisParser {
	
	static final class ColumnFields extends ZEntry<String,Field>
	{
		/**
		 * Turns the hash's string value, which is null when the field is absent, into the field's
		 * type; chosen once per field from its declared type.
		 */
		Converter converter;
		public ColumnFields(){}
		public ColumnFields(String key, Field value) {
			super(key, value);
		}
	}

	// ===================================================================
	// fields	
	// ===================================================================
	Constructor con;
	HashMap<String,ColumnFields> hcfs;
	ColumnFields[] cfs;
	String keyPrefix;
	Stringer keyGenerator;

	public RedisParser(Class clazz) throws Exception {
		Objects.requireNonNull(clazz, "Class");
		// getConstructor demands a public no-argument constructor; without one this throws
		// NoSuchMethodException.
		con = clazz.getConstructor();

		LinkedList<ColumnFields> list = new LinkedList<ColumnFields>();
		// Walks from the class up through its superclasses, stopping before Object. Every declared
		// field but the static ones (constants such as serialVersionUID) is mapped, with or
		// without RedisField, under the annotation value or else the field name.
		for (Class cls = clazz; cls != null && cls != Object.class; cls = cls
				.getSuperclass()) {
			Field[] fids = cls.getDeclaredFields();
			for (Field fid : fids) {
				if (Modifier.isStatic(fid.getModifiers())) continue;
				RedisField colAno = fid.getAnnotation(RedisField.class);
				String column = colAno != null ? colAno.value() : fid.getName();
				fid.setAccessible(true);
				ColumnFields cf = new ColumnFields(column, fid);
				cf.converter = Lang.getConverter(fid.getType());
				list.add(cf);
			}
		}

		// cfs keeps every mapping, subclass fields first; hcfs keeps one per column name, so when
		// two fields share a name the later one, from the higher superclass, wins there.
		cfs = new ColumnFields[list.size()];
		hcfs = new HashMap<String,ColumnFields>();

		int index = 0;
		for (ColumnFields v : list) {
			cfs[index++] = v;
			hcfs.put(v.key, v);
		}
		list.clear();
		
		RedisKeyPrefix kpAno = (RedisKeyPrefix) clazz.getAnnotation(RedisKeyPrefix.class); 
		// Without RedisKeyPrefix the prefix is the class's simple name and keyGenerator stays
		// null.
		keyPrefix = kpAno != null ? kpAno.value() : clazz.getSimpleName();
		if(kpAno!=null){
			keyGenerator = (Stringer) kpAno.generator().newInstance();
		}
	}

	// --------------------------------------------------------------------------------
	//  Parse
	// -------------------------------------------------------------------------------

	public <T> T hparse(Map<String, String> map) throws Exception {
		T val = (T) con.newInstance();
		for (ColumnFields cf : cfs) {
			cf.value.set(val, cf.converter.convert(map.get(cf.key)));
		}
		return val;
	}

	public <T> T hparse(Jedis jedis, String key) throws Exception {
		T val = (T) con.newInstance();
		for (ColumnFields cf : cfs) {
			// One HGET per mapped field, so a class with five fields costs five round trips;
			// hparse(Map) avoids this when the whole hash is already read.
			String value = jedis.hget(key, cf.key);
			cf.value.set(val, cf.converter.convert(value));
		}
		return val;
	}

	public LinkedList hparseBatch(Collection<HashMap<String,String>> maps)
			throws Exception {
		LinkedList list = new LinkedList();
		for (HashMap<String,String> map : maps) {
			Object val = con.newInstance();
			for (ColumnFields cf : cfs) {
				cf.value.set(val, cf.converter.convert(map.get(cf.key)));
			}
			list.add(val);
		}
		return list;
	}

	// --------------------------------------------------------------------------------
	//  Insert
	// -------------------------------------------------------------------------------
	
	public Response hinsert(Pipeline pipe,Stringer kg,Object tuple)throws Exception{
		Map map = hash(tuple);
		// In a pipeline the Response is filled only once the pipeline is synced.
		return pipe.hmset(kg.process(tuple), map);
	}
	
	public String hinsert(Jedis jedis,Stringer kg,Object tuple)throws Exception{
		Map map = hash(tuple);
		return jedis.hmset(kg.process(tuple), map);
	}

	/**
	 * HMSET takes String values: a null field is left out, so it reads back as null.
	 */
	private Map hash(Object tuple) throws Exception {
		Map map = new ZHashMap(cfs.length);
		for (ColumnFields cf : cfs) {
			Object value = cf.value.get(tuple);
			if (value != null) map.put(cf.key, String.valueOf(value));
		}
		return map;
	}
}

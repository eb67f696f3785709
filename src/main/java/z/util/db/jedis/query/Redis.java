/*
 * Wraps a source of Jedis connections with Redis commands for keys, strings and hashes, plus
 * pipelined bulk helpers. Each command method borrows a connection from nc, runs its command,
 * hands the connection back in a finally block (the scan methods close it instead), and rethrows
 * failures as RuntimeException. The batchProcess overloads split an input array into MULTI/EXEC
 * blocks on one pipeline, queue a command per item through a callback and fold the replies into a
 * result. Bulk deletes, pipelined mset, hselect, hinsert and himport are built on them.
 * Object-to-hash mapping uses a RedisParser cached per class in map; himport pages rows out of a
 * Query and writes each page as hashes.
 */
package z.util.db.jedis.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.PipelineBase;
import redis.clients.jedis.Response;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

import z.util.db.NewConnection;
import z.util.db.jdbc.query.Query;
import z.util.ds.ZEntry;
import z.util.ds.hash.ZHashMap;
import z.util.ds.linear.ZArrayList;
import z.util.function.BiProcessor;
import z.util.function.Stringer;
import z.util.function.TriConsumer;
import z.util.function.TriProcessor;
import z.util.json.annotation.JSONEntity;
import z.util.lang.annotation.Passed;
import z.util.lang.exception.IAE;
import z.util.math.vector.Vector;

public class Redis {

  /**
   * Default COUNT hint for SCAN, and the default number of matching keys the hselect overloads try
   * to collect.
   */
  public static final int DEF_SCAN_SIZE = 1000;
  /**
   * Default number of commands queued per MULTI/EXEC block by the bulk operations that do not take
   * a size.
   */
  public static final int DEF_PIPE_SIZE = 1000;
  /**
   * Reply strings of the Redis TYPE command; scan(pattern, count, type) compares each key's reply
   * against one of these with equals.
   */
  public static final String TYPE_NONE = "none";
  public static final String TYPE_LIST = "list";
  public static final String TYPE_HASH = "hash";
  public static final String TYPE_ZSET = "zset";
  public static final String TYPE_SET = "set";

  /**
   * Per-Redis cache of RedisParser instances keyed by class, so that building a parser happens
   * once per class.
   */
  static final class RedisParserMap extends HashMap<Class, RedisParser> {

    /**
     * Builds and stores a parser on the first request for a class and returns the cached one
     * afterwards; any exception from the RedisParser constructor is rethrown as a RuntimeException
     * and nothing is stored.
     */
    public RedisParser getParserOrLoad(Class key) {
      RedisParser qp = get(key);
      if (qp == null) {
        try {
          put(key, qp = new RedisParser(key));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
      return qp;
    }
  }

  /**
   * Base pair of a Redis key and the value read from or written to it.
   */
  public static abstract class RedisEntry<V> extends ZEntry<String, V> implements Serializable {

    public RedisEntry() {
    }

    public RedisEntry(String key, V value) {
      super(key, value);
    }
  }

  /**
   * Pair of a string key and its plain string value.
   */
  public static class KVEntry extends RedisEntry<String> {

    public KVEntry() {
    }

    public KVEntry(String key, String value) {
      super(key, value);
    }
  }

  /**
   * Pair of a hash key and its field-to-value map; hselect(pattern) returns these and
   * hinsert(List<HashEntry>) writes them with HMSET.
   */
  @JSONEntity
  public static final class HashEntry extends RedisEntry<Map<String, String>> {

    public HashEntry() {
    }

    public HashEntry(String key, Map<String, String> value) {
      super(key, value);
    }
  }

  /**
   * Parser cache used by every class-based hselect, hinsert and himport overload; created empty in
   * the constructor.
   */
  RedisParserMap map;
  /**
   * Connection source for every command; set once in the constructor and never null.
   */
  NewConnection<Jedis> nc;

  /**
   * Rejects a null connection source immediately, so later methods never check nc.
   */
  public Redis(NewConnection<Jedis> nc) {
    this.nc = Objects.requireNonNull(nc, "newConnection");
    map = new RedisParserMap();
  }

  /**
   * Turns a status reply into a count: 1 for "OK", 0 for anything else including null, so batch
   * callbacks can add up successful writes.
   */
  private static int isOK(String s) {
    return "OK".equals(s) ? 1 : 0;
  }
  
  /**
   * Wraps a pattern in glob wildcards on both sides when they are missing, e.g. "user" becomes
   * "*user*" and "*user" becomes "*user*", so the hselect overloads match the prefix anywhere in a
   * key.
   */
  private static String matchAll(String s) {
    if (!s.startsWith("*")) {
      s = "*" + s;
    }
    if (!s.endsWith("*")) {
      s = s + "*";
    }
    return s;
  }

  /**
   * Sends pipePro's command for each key in MULTI/EXEC blocks on one pipeline and folds every
   * reply into result with resultPro, in key order. Replies are read only after sync, because a
   * Response has no value before then. For example, with 2500 keys and batchSize 1000, two blocks
   * of 1000 run in the loop and the remaining 500 go in the final block. With an empty keys array
   * an empty MULTI/EXEC is still sent and result comes back unchanged.
   */
  @Passed
  public <T, R> R batchProcess(
      R result, int batchSize,
      BiProcessor<Pipeline, T, Response<R>> pipePro, BiProcessor<R, Response<R>, R> resultPro,
      T... keys) {
    Jedis jedis = null;
    try {
      jedis = nc.newConnection();
      Pipeline pipe = jedis.pipelined();
      int i = 0, j;
      Response<R> response[];
      // Full-size blocks are sent only when at least batchSize keys exist; the same response array
      // is reused for every full block.
      if (i < keys.length - batchSize + 1) {
        response = new Response[batchSize];
        for (; i < keys.length - batchSize - 1; i += batchSize) {
          pipe.multi();
          for (j = 0; j < batchSize; ++j) {
            response[j] = pipePro.process(pipe, keys[j + i]);
          }
          // EXEC is queued before sync flushes the pipeline, so every Response in the block is
          // filled by the time resultPro reads it.
          pipe.exec();
          pipe.sync();
          for (j = 0; j < response.length; ++j) {
            result = resultPro.process(result, response[j]);
          }
        }
      }
      // Whatever the block loop left, from i to the end, goes into one last block sized to exactly
      // those keys.
      response = new Response[keys.length - i];
      pipe.multi();
      for (j = 0; i < keys.length; ++i, ++j) {
        response[j] = pipePro.process(pipe, keys[i]);
      }
      pipe.exec();
      pipe.sync();
      for (j = 0; j < response.length; ++j) {
        result = resultPro.process(result, response[j]);
      }
      return result;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Same block-and-fold scheme as the key-only overload, but pipePro receives keys[i] together
   * with values[i]. Values are read at the key's index, so values must have at least as many
   * elements as keys. The pipeline is closed before the connection is released.
   */
  @Passed
  public <K, V, R> R batchProcess(
      R result, int batchSize,
      TriProcessor<Pipeline, K, V, Response<R>> pipePro, BiProcessor<R, Response<R>, R> resultPro,
      K[] keys, V[] values) {
    Jedis jedis = null;
    Pipeline pipe = null;
    try {
      jedis = nc.newConnection();
      pipe = jedis.pipelined();
      int i = 0, j;
      Response<R> response[];
      // As in the other overloads, full blocks run only when keys holds at least batchSize
      // elements; everything else falls through to the tail block.
      if (i < keys.length - batchSize + 1) {
        response = new Response[batchSize];
        for (; i < keys.length - batchSize - 1; i += batchSize) {
          pipe.multi();
          for (j = 0; j < batchSize; ++j) {
            response[j] = pipePro.process(pipe, keys[j + i], values[j + i]);
          }
          pipe.exec();
          pipe.sync();
          for (j = 0; j < response.length; ++j) {
            result = resultPro.process(result, response[j]);
          }
        }
      }
      // The tail block holds every key the loop did not cover, paired by index with its value.
      response = new Response[keys.length - i];
      pipe.multi();
      for (j = 0; i < keys.length; ++i, ++j) {
        response[j] = pipePro.process(pipe, keys[i], values[i]);
      }
      pipe.exec();
      pipe.sync();
      for (j = 0; j < response.length; ++j) {
        result = resultPro.process(result, response[j]);
      }
      return result;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        // The pipeline is closed before the connection goes back to the source.
        if (pipe != null) {
          pipe.close();
        }
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Same batching as the first overload, but replies go to a BiConsumer that mutates result in
   * place, e.g. adding to a collection, and the same result object is returned.
   */
  @Passed
  public <T, R> R batchProcess(
      R result,
      int batchSize,
      BiProcessor<Pipeline, T, Response<R>> pipePro, BiConsumer<R, Response<R>> resultCon,
      T... keys) {
    Jedis jedis = null;
    Pipeline pipe = null;
    try {
      jedis = nc.newConnection();
      pipe = jedis.pipelined();
      int i = 0, j;
      Response<R> response[];
      if (i < keys.length - batchSize + 1) {
        response = new Response[batchSize];
        for (; i < keys.length - batchSize - 1; i += batchSize) {
          pipe.multi();
          for (j = 0; j < batchSize; ++j) {
            response[j] = pipePro.process(pipe, keys[j + i]);
          }
          pipe.exec();
          pipe.sync();
          for (j = 0; j < response.length; ++j) {
            resultCon.accept(result, response[j]);
          }
        }
      }
      response = new Response[keys.length - i];
      pipe.multi();
      for (j = 0; i < keys.length; ++i, ++j) {
        response[j] = pipePro.process(pipe, keys[i]);
      }
      pipe.exec();
      pipe.sync();
      for (j = 0; j < response.length; ++j) {
        resultCon.accept(result, response[j]);
      }
      return result;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (pipe != null) {
          pipe.close();
        }
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Variant whose callback also receives the key that produced each reply, so a consumer such as
   * hselect can pair a hash key with its HGETALL map. Keys and replies line up by position within
   * each block.
   */
  @Passed
  public <T, R> R batchProcess(
      R result,
      int batchSize,
      BiProcessor<Pipeline, T, Response<R>> pipePro, TriConsumer<R, Response<R>, T> resultCon,
      T... keys) {
    Jedis jedis = null;
    Pipeline pipe = null;
    try {
      jedis = nc.newConnection();
      pipe = jedis.pipelined();
      int i = 0, j;
      Response<R> response[];
      if (i < keys.length - batchSize + 1) {
        response = new Response[batchSize];
        for (; i < keys.length - batchSize - 1; i += batchSize) {
          pipe.multi();
          for (j = 0; j < batchSize; ++j) {
            response[j] = pipePro.process(pipe, keys[j + i]);
          }
          pipe.exec();
          pipe.sync();
          for (j = 0; j < response.length; ++j) {
            // Inside the loop i still points at the start of the current block, so j + i is the
            // key that produced response[j].
            resultCon.accept(result, response[j], keys[j + i]);
          }
        }
      }
      response = new Response[keys.length - i];
      pipe.multi();
      for (j = 0; i < keys.length; ++i, ++j) {
        response[j] = pipePro.process(pipe, keys[i]);
      }
      pipe.exec();
      pipe.sync();
      // the remaining keys are the last response.length entries
      for (j = 0; j < response.length; ++j) {
        resultCon.accept(result, response[j], keys[keys.length - response.length + j]);
      }
      return result;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (pipe != null) {
          pipe.close();
        }
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Exposes the connection source to callers that need commands not wrapped here.
   */
  public NewConnection<Jedis> getNC() {
    return nc;
  }

  /**
   * Borrows a connection directly; the caller must hand it back through releaseConnection.
   */
  public Jedis newConnection() throws Exception {
    return nc.newConnection();
  }

  /**
   * Returns a connection obtained from newConnection to the source.
   */
  public void releaseConnection(Jedis jedis) throws Exception {
    nc.releaseConnection(jedis);
  }

  /**
   * Writes a description made of the identity hash, the connection source and the cached parsers;
   * toString uses it.
   */
  public void append(StringBuilder sb) {
    sb.append("Redis-Query @ ").append(Integer.toHexString(hashCode()));
    sb.append("\n[NewConnection]\n").append(nc);
    sb.append("\n[RedisParserMap]\n");
    Vector.appendLn(sb, map);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    append(sb);
    return sb.toString();
  }

  /**
   * Returns the TYPE reply for key, which is "none" when the key does not exist.
   */
  @Passed
  public String type(String key) {
    Jedis jedis = null;
    try {
      jedis = nc.newConnection();
      return jedis.type(key);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * True only when the reply is exactly 1, i.e. the key existed and was removed.
   */
  @Passed
  public boolean del(String key) {
    Jedis jedis = null;
    boolean value = false;
    try {
      jedis = nc.newConnection();
      value = jedis.del(key) == 1;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return value;
  }

  /**
   * Deletes keys with one pipelined DEL per key, DEF_PIPE_SIZE per block, and sums the per-command
   * delete counts, so keys that do not exist add 0.
   */
  @Passed
  public long mdel(String... keys) {
    // The raw types let the String-typed method reference fit batchProcess's generic parameters;
    // the result is cast back to Long.
    final BiProcessor pipePro = (BiProcessor<Pipeline, String, Response>) PipelineBase::del;
    final BiProcessor<Long, Response<Long>, Long> resultPro = new BiProcessor<Long, Response<Long>, Long>() {
      @Override
      public Long process(Long result, Response<Long> response) {
        return result + response.get();
      }
    };
    return (Long) batchProcess(0L, DEF_PIPE_SIZE, pipePro, resultPro, keys);
  }

  /**
   * Runs the blocking KEYS command and casts its set to HashSet, so the caller gets whatever set
   * type Jedis returned as long as it is a HashSet.
   */
  @Passed
  public HashSet<String> keys(String pattern) {
    Jedis jedis = null;
    Set<String> value = null;
    try {
      jedis = nc.newConnection();
      value = jedis.keys(pattern);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return (HashSet<String>) value;
  }

  /// Scan Operation
  @Passed
  public List<String> scan(String pattern, int count) {
    // Fetches only the first SCAN page for the pattern and does not follow the cursor. count is a
    // server hint, so the page may hold more or fewer keys than count, and may be empty even when
    // matches exist.
    List<String> list = null;
    Jedis jedis = null;
    try {
      jedis = nc.newConnection();
      // iter = 0
      ScanResult<String> scan = jedis.scan(ScanParams.SCAN_POINTER_START,
          new ScanParams().match(pattern).count(count));
      list = scan.getResult();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      if (jedis != null) {
        jedis.close();
      }
    }
    return list;
  }

  /**
   * First SCAN page using DEF_SCAN_SIZE as the COUNT hint.
   */
  public List<String> scan(String pattern) {
    return scan(pattern, DEF_SCAN_SIZE);
  }

  /**
   * Follows the SCAN cursor page by page and keeps only keys whose TYPE reply equals type. It
   * stops when the cursor returns to "0" or once at least count keys are held. The size check runs
   * only between pages, so the list can end up longer than count.
   */
  @Passed
  public List<String> scan(String pattern, int count, final String type) {
    Jedis jedis = null;
    List<String> keys;
    try {
      jedis = nc.newConnection();
      keys = new ZArrayList<>();
      // The same match and COUNT parameters are reused for every page, so each call continues the
      // same iteration.
      ScanParams params = new ScanParams().match(pattern).count(count);
      ScanResult<String> scan = jedis.scan(ScanParams.SCAN_POINTER_START, params);
      List<String> scanKeys;
      Response<String> response[];
      // Loop exit by size is checked before each page is filtered, so a page that pushes the list
      // past count is kept in full.
      while (keys.size() < count) {
        // an empty page does not end the scan (only the cursor coming back to 0 does); it needs
        // no TYPE batch
        if (!(scanKeys = scan.getResult()).isEmpty()) {
          Pipeline pipe;
          response = new Response[scanKeys.size()];
          // Every non-empty page gets its own pipeline on the same connection, sending one TYPE
          // per key inside MULTI/EXEC.
          pipe = jedis.pipelined();
          pipe.multi();
          int index = 0;
          /// use the type of the key as the filter
          for (String v : scanKeys) {
            response[index++] = pipe.type(v);
          }
          pipe.exec();
          pipe.sync();
          // Replies line up with scanKeys by index, so response[index] is the type of
          // scanKeys.get(index).
          for (index = 0; index < response.length; ++index) {
            String result = response[index].get();
            if (type.equals(result)) {
              keys.add(scanKeys.get(index));
            }
          }
        }
        // continue from the returned cursor until the scan wraps around
        String cursor = scan.getStringCursor();
        if (ScanParams.SCAN_POINTER_START.equals(cursor)) {
          return keys;
        }
        scan = jedis.scan(cursor, params);
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      if (jedis != null) {
        jedis.close();
      }
    }
    return keys;
  }

  /**
   * True when Redis replied 1, meaning the key exists and the timeout was set.
   */
  @Passed
  public boolean expire(String key, final int second) {
    Jedis jedis = null;
    boolean result = false;
    try {
      jedis = nc.newConnection();
      result = jedis.expire(key, second) == 1;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return result;
  }

  /**
   * Returns the TTL reply unboxed: Redis answers -2 for a missing key and -1 for a key without
   * expiry.
   */
  @Passed
  public long ttl(String key) throws Exception {
    Jedis jedis = null;
    Long result = null;
    try {
      jedis = nc.newConnection();
      result = jedis.ttl(key);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return result;
  }

  //////////////// KV
  @Passed
  public int set(final String key, final String value) {
    // Returns 1 when SET replied "OK" and 0 otherwise.
    Jedis jedis = null;
    String result = null;
    try {
      jedis = nc.newConnection();
      result = jedis.set(key, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return isOK(result);
  }

  /**
   * Sets value with an expiry in seconds; 1 for an "OK" reply, 0 otherwise.
   */
  @Passed
  public int setex(final String key, final int seconds, final String value) {
    Jedis jedis = null;
    String result = null;
    try {
      jedis = nc.newConnection();
      result = jedis.setex(key, seconds, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return isOK(result);
  }

  /**
   * True only when the key did not exist and the value was written.
   */
  @Passed
  public boolean setnx(String key, String value) {
    Jedis jedis = null;
    boolean result;
    try {
      jedis = nc.newConnection();
      result = jedis.setnx(key, value) == 1;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return result;
  }

  /**
   * Returns the string value, or null when the key is absent.
   */
  @Passed
  public String get(String key) {
    Jedis jedis = null;
    String result = null;
    try {
      jedis = nc.newConnection();
      result = jedis.get(key);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return result;
  }

  /**
   * Stores value with GETSET and returns the previous value, null if the key had none.
   */
  @Passed
  public String setget(String key, String value) {
    Jedis jedis = null;
    String result = null;
    try {
      jedis = nc.newConnection();
      result = jedis.getSet(key, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return result;
  }

  /**
   * kvs alternates keys and values, e.g. "a", "1", "b", "2"; MSET writes them all in one command
   * and 1 is returned for "OK".
   */
  @Passed
  public int mset(String... kvs) {
    Jedis jedis = null;
    String result = null;
    try {
      jedis = nc.newConnection();
      result = jedis.mset(kvs);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return isOK(result);
  }

  /**
   * Pipelined alternative to MSET: one SET per key/value pair, DEF_PIPE_SIZE per block, returning
   * how many replies were "OK".
   */
  public long mset(final String[] keys, final String[] values) {
    // Raw types adapt the PipelineBase::set method reference to batchProcess's generic triple
    // processor.
    final TriProcessor pipePro = (TriProcessor<Pipeline, String, String, Response>) PipelineBase::set;
    final BiProcessor resultPro = new BiProcessor<Long, Response<String>, Long>() {
      @Override
      public Long process(Long result, Response<String> response) {
        return result + isOK(response.get());
      }
    };
    // The fold starts from 0L and adds isOK per reply, e.g. 3 pairs all accepted give 3.
    return (Long) batchProcess(0L, DEF_PIPE_SIZE, pipePro, resultPro, keys, values);
  }

  /**
   * Returns values in the same order as keys, with null for missing keys.
   */
  @Passed
  public List<String> mget(String... keys) {
    Jedis jedis = null;
    List<String> result = null;
    try {
      jedis = nc.newConnection();
      result = jedis.mget(keys);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return result;
  }

  /**
   * Returns the value after incrementing by 1; a missing key counts as 0 first.
   */
  @Passed
  public long incr(String key) {
    Jedis jedis = null;
    long result;
    try {
      jedis = nc.newConnection();
      result = jedis.incr(key);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return result;
  }

  @Passed
  public long decr(String key) {
    Jedis jedis = null;
    long result;
    try {
      jedis = nc.newConnection();
      result = jedis.decr(key);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return result;
  }

  /**
   * The increment parameter is reused to hold the value after the increment.
   */
  @Passed
  public long incrby(String key, long increment) {
    Jedis jedis = null;
    try {
      jedis = nc.newConnection();
      increment = jedis.incrBy(key, increment);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return increment;
  }

  /**
   * The increment parameter is reused to hold the value after the decrement.
   */
  @Passed
  public long decrby(String key, long increment) {
    Jedis jedis = null;
    try {
      jedis = nc.newConnection();
      increment = jedis.decrBy(key, increment);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return increment;
  }

  //////////////////////// HASH
  public long hincrby(String key, String field, final long value) {
    // Adds value to a hash field and returns the field's new value; -1 is only an initial value
    // and is never returned, since failures throw.
    Jedis jedis = null;
    long result = -1;
    try {
      jedis = nc.newConnection();
      result = jedis.hincrBy(key, field, value);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return result;
  }

  /**
   * Adds 1 through hincrby.
   */
  public long hincr(String key, String field) {
    return hincrby(key, field, 1);
  }

  /**
   * Subtracts 1 through hincrby with a negative increment.
   */
  public long hdecr(String key, String field) {
    return hincrby(key, field, -1);
  }

  /**
   * True when HSET reported 1, i.e. the field was newly created; overwriting an existing field
   * gives false.
   */
  @Passed
  public boolean hset(String key, final String field, final String value) {
    Jedis jedis = null;
    boolean result = false;
    try {
      jedis = nc.newConnection();
      result = jedis.hset(key, field, value) == 1;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return result;
  }

  /**
   * Returns the field's value, or null when the hash or field is missing.
   */
  @Passed
  public String hget(String key, final String field) {
    Jedis jedis = null;
    String string = null;
    try {
      jedis = nc.newConnection();
      string = jedis.hget(key, field);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return string;
  }

  /**
   * Returns how many of the listed fields were removed from the hash.
   */
  @Passed
  public long hdel(String key, final String... field) {
    Jedis jedis = null;
    long result = -1;
    try {
      jedis = nc.newConnection();
      result = jedis.hdel(key, field);
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return result;
  }

  /**
   * Writes all entries of hash into key; returns 1 for an "OK" reply, 0 otherwise.
   */
  @Passed
  public long hmset(final String key, final Map<String, String> hash) {
    Jedis jedis = null;
    String result;
    try {
      jedis = nc.newConnection();
      result = jedis.hmset(key, hash);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return isOK(result);
  }

  /**
   * Reads the listed fields and pairs each reply with its field by position into a new map; absent
   * fields map to null.
   */
  @Passed
  public HashEntry hmget(String key, final String... fields) {
    Jedis jedis = null;
    HashEntry entry = null;
    try {
      jedis = nc.newConnection();
      List<String> values = jedis.hmget(key, fields);
      Map<String, String> map = new ZHashMap<>();
      // index walks fields in step with the reply list, which HMGET returns in request order.
      int index = 0;
      for (String v : values) {
        map.put(fields[index++], v);
      }
      entry = new HashEntry(key, map);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return entry;
  }

  /**
   * Wraps the full field map for key; a missing key yields an empty map.
   */
  @Passed
  public HashEntry hgetAll(String key) {
    Jedis jedis = null;
    HashEntry entry = null;
    try {
      jedis = nc.newConnection();
      entry = new HashEntry(key, jedis.hgetAll(key));
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return entry;
  }

  /**
   * Collects up to roughly pace hash keys matching pattern with the type-filtered scan, then reads
   * each with a pipelined HGETALL. Each map is paired with its key as a HashEntry in scan order.
   */
  public List<HashEntry> hselect(String pattern, int pace) {
    // Only keys whose TYPE is hash are returned, so HGETALL is never sent to a key of another
    // type.
    List keys = scan(pattern, pace, TYPE_HASH);
    BiProcessor pipePro = (BiProcessor<Pipeline, String, Response>) PipelineBase::hgetAll;
    TriConsumer resultCon = new TriConsumer<List, Response<Map<String, String>>, String>() {
      @Override
      public void accept(List list, Response<Map<String, String>> response, String key) {
        list.add(new HashEntry(key, response.get()));
      }
    };
    // toArray gives Object[], so the key-aware batchProcess overload runs with Object keys and the
    // consumer gets each key back.
    return (List<HashEntry>) batchProcess(new ArrayList(), DEF_PIPE_SIZE, pipePro, resultCon, keys.toArray());
  }

  /**
   * Uses DEF_SCAN_SIZE as the number of keys to collect.
   */
  public List<HashEntry> hselect(String pattern) {
    return hselect(pattern, DEF_SCAN_SIZE);
  }

  /**
   * Writes each entry with a pipelined HMSET, DEF_PIPE_SIZE per block, and returns how many
   * replies were "OK".
   */
  public Long hinsert(List<HashEntry> entries) {
    BiProcessor pipePro = new BiProcessor<Pipeline, HashEntry, Response>() {
      @Override
      public Response process(Pipeline pipe, HashEntry entry) {
        return pipe.hmset(entry.key, entry.value);
      }
    };
    BiProcessor resultPro = new BiProcessor<Long, Response<String>, Long>() {
      @Override
      public Long process(Long result, Response<String> response) {
        return result + isOK(response.get());
      }
    };
    return (Long) batchProcess(0L, DEF_PIPE_SIZE, pipePro, resultPro, entries.toArray());
  }

  /**
   * Like hselect(pattern, pace), but turns each HGETALL map into an object with the parser's
   * hparse and drops the key. Any parse failure aborts the whole batch as a RuntimeException.
   */
  private <T> List<T> hselect(final RedisParser rp, String pattern, int pace) {
    List keys = scan(pattern, pace, TYPE_HASH);
    final BiProcessor pipePro = (BiProcessor<Pipeline, String, Response>) PipelineBase::hgetAll;
    final TriConsumer resultCon = new TriConsumer<List, Response<Map>, String>() {
      @Override
      public void accept(List list, Response<Map> response, String key) {
        try {
          // The map handed to hparse is the raw field-to-value reply for one hash key.
          list.add(rp.hparse(response.get()));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };
    return (List<T>) batchProcess(new ZArrayList(), DEF_PIPE_SIZE, pipePro, resultCon, keys.toArray());
  }

  /**
   * Uses clazz's cached parser to map the hashes matching an explicit pattern.
   */
  public <T> List<T> hselect(Class clazz, String pattern, int pace) {
    return hselect(map.getParserOrLoad(clazz), pattern, pace);
  }

  /**
   * Builds the pattern from the class's keyPrefix followed by appender and wraps it in wildcards
   * with matchAll.
   */
  public <T> List<T> hselect(String appender, Class clazz, int pace) throws Exception {
    final RedisParser rp = map.getParserOrLoad(clazz);
    return hselect(rp,
        matchAll(rp.keyPrefix + appender),
        pace);
  }

  /**
   * Matches any key containing the class's keyPrefix, collecting about pace hash keys.
   */
  public <T> List<T> hselect(Class clazz, int pace) throws Exception {
    RedisParser rp = map.getParserOrLoad(clazz);
    return hselect(rp,
        matchAll(rp.keyPrefix),
        pace);
  }

  /**
   * Prefix plus appender, using DEF_SCAN_SIZE as the target key count.
   */
  public <T> List<T> hselect(String appender, Class clazz) throws Exception {
    RedisParser rp = map.getParserOrLoad(clazz);
    return hselect(rp,
        matchAll(rp.keyPrefix + appender),
        DEF_SCAN_SIZE);
  }

  /**
   * All hash keys containing the class's keyPrefix, up to about DEF_SCAN_SIZE.
   */
  public <T> List<T> hselect(Class clazz) throws Exception {
    RedisParser rp = map.getParserOrLoad(clazz);
    return hselect(rp,
        matchAll(rp.keyPrefix),
        DEF_SCAN_SIZE);
  }

  /**
   * Copies rows selected by condition into Redis hashes page by page, writing each page with one
   * batchProcess call sized to the page. Returns the number of "OK" replies across all pages, with
   * kg supplying the keys through the parser.
   */
  private long himport(Query query, Class clazz,
      String condition, final RedisParser rp, final Stringer kg, int size) {
    // A plain substring test, so any occurrence of "limit" in the condition, including inside a
    // name or value, is rejected before any query runs.
    if (condition.contains("limit")) {
      throw new IAE("limit in condition is not supported yet");
    }
    Long result = 0L;
    final BiProcessor pipePro = new BiProcessor<Pipeline, Object, Response>() {
      @Override
      public Response process(Pipeline p, Object t) throws Exception {
        return rp.hinsert(p, kg, t);
      }
    };
    final BiProcessor resultPro = new BiProcessor<Long, Response<String>, Long>() {
      @Override
      public Long process(Long result, Response<String> response) {
        return result + isOK(response.get());
      }
    };
    int start = 0;
    List tuples;
    while (true) {
      // Pages via the condition followed by "limit start,size". With size 1000 the calls end in
      // "limit 0,1000", "limit 1000,1000", and so on, until a page is null or empty.
      tuples = query.select(clazz, condition + " limit " + start + "," + size);
      if (tuples == null || tuples.isEmpty()) {
        return result;
      }
      // The batch size equals the page size, so a full page is sent as one or a few MULTI/EXEC
      // blocks.
      result += (Long) batchProcess(0L, size, pipePro, resultPro, tuples.toArray());
      start += size;
    }
  }

  /**
   * using pipeline.
   */
  public long himport(Query query, Class clazz, String condition, final Stringer kg, int size) {
    // Paged import using clazz's cached parser and the given key generator.
    return himport(query, clazz,
        condition, map.getParserOrLoad(clazz),
        kg, size);
  }

  /**
   * Paged import with DEF_PIPE_SIZE rows per page.
   */
  public long himport(Query query, Class clazz, String condition, Stringer kg) {
    return himport(query, clazz, condition,
        map.getParserOrLoad(clazz), kg, DEF_PIPE_SIZE);
  }

  /**
   * Paged import using the parser's own keyGenerator for the hash keys.
   */
  public long himport(Query query, Class clazz, String condition) {
    RedisParser rp = map.getParserOrLoad(clazz);
    return himport(query, clazz, condition,
        rp, rp.keyGenerator, DEF_PIPE_SIZE);
  }

  /**
   * Writes one object through the parser on a borrowed connection; true only when the parser
   * returns "OK".
   */
  private boolean hinsert(Object tuple, RedisParser rp, Stringer kg) {
    boolean result = false;
    Jedis jedis = null;
    try {
      jedis = nc.newConnection();
      // Compared as "OK".equals(...) so a null reply counts as failure instead of throwing.
      result = "OK".equals(rp.hinsert(jedis, kg, tuple));
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (jedis != null) {
          nc.releaseConnection(jedis);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return result;
  }

  /**
   * Single insert using clazz's cached parser with an explicit key generator.
   */
  public boolean hinsert(Object tuple, Class clazz, Stringer kg) {
    return hinsert(tuple, map.getParserOrLoad(clazz), kg);
  }

  /**
   * Single insert using the parser's default keyGenerator.
   */
  public boolean hinsert(Object tuple, Class clazz) {
    RedisParser rp = map.getParserOrLoad(clazz);
    return hinsert(tuple, rp, rp.keyGenerator);
  }

  /**
   * Looks up the parser by the object's runtime class, so a subclass gets its own cached parser.
   */
  public boolean hinsert(Object tuple) {
    RedisParser rp = map.getParserOrLoad(tuple.getClass());
    return hinsert(tuple, rp, rp.keyGenerator);
  }

  /**
   * Pipelines one parser insert per object, size per block, and returns how many replies were
   * "OK".
   */
  private long hinsert(List tuples, final RedisParser rp, final Stringer kg, int size) {
    final BiProcessor pipePro = new BiProcessor<Pipeline, Object, Response>() {
      @Override
      public Response process(Pipeline p, Object t) throws Exception {
        return rp.hinsert(p, kg, t);
      }
    };
    final BiProcessor resultPro = new BiProcessor<Long, Response<String>, Long>() {
      @Override
      public Long process(Long result, Response<String> response) {
        return result + isOK(response.get());
      }
    };
    return (Long) batchProcess(0L, size, pipePro, resultPro, tuples.toArray());
  }

  /**
   * Bulk insert with an explicit key generator and block size.
   */
  public long hinsert(List tuples, Class clazz, Stringer kg, int size) {
    return hinsert(tuples, map.getParserOrLoad(clazz), kg, size);
  }

  public long hinsert(List tuples, Class clazz, Stringer kg) {
    return hinsert(tuples, map.getParserOrLoad(clazz), kg, DEF_PIPE_SIZE);
  }

  /**
   * Bulk insert with the parser's keyGenerator and DEF_PIPE_SIZE.
   */
  public long hinsert(List tuples, Class clazz) {
    RedisParser rp = map.getParserOrLoad(clazz);
    return hinsert(tuples, rp, rp.keyGenerator, DEF_PIPE_SIZE);
  }

  /**
   * Same paging and insert loop as the condition-based himport, but with no filter.
   */
  private long himport(Query query, Class clazz, final RedisParser rp, final Stringer kg, int size) {
    Long result = 0L;
    final BiProcessor pipePro = new BiProcessor<Pipeline, Object, Response>() {
      @Override
      public Response process(Pipeline p, Object t) throws Exception {
        return rp.hinsert(p, kg, t);
      }
    };
    final BiProcessor resultPro = new BiProcessor<Long, Response<String>, Long>() {
      @Override
      public Long process(Long result, Response<String> response) {
        return result + isOK(response.get());
      }
    };
    int start = 0;
    List tuples;
    while (true) {
      // The whole condition handed to query.select is just the limit clause, so every row is paged
      // through until a page comes back null or empty.
      tuples = query.select(clazz, "limit " + start + "," + size);
      if (tuples == null || tuples.isEmpty()) {
        return result;
      }
      result += (Long) batchProcess(0L, size, pipePro, resultPro, tuples.toArray());
      start += size;
    }
  }

  /**
   * Unfiltered import with an explicit key generator and page size.
   */
  public long himport(Query query, Class clazz, Stringer kg, int size) {
    return himport(query, clazz,
        map.getParserOrLoad(clazz), kg, size);
  }

  public long himport(Query query, Class clazz, Stringer kg) {
    return himport(query, clazz, map.getParserOrLoad(clazz), kg, DEF_PIPE_SIZE);
  }

  /**
   * Unfiltered import using the parser's keyGenerator and DEF_PIPE_SIZE rows per page.
   */
  public long himport(Query query, Class clazz) throws Exception {
    RedisParser rp = map.getParserOrLoad(clazz);
    return himport(query, clazz, rp, rp.keyGenerator, DEF_PIPE_SIZE);
  }
}

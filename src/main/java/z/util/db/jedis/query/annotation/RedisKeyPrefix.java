/*
 * Class-level marker kept at runtime. In the tests the prefix is User: and UserKey builds each key
 * as User: plus the id.
 */
package z.util.db.jedis.query.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The key prefix of a class's hashes, and the Stringer (with a public no-arg constructor) that
 * makes each object's key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RedisKeyPrefix {
	String value();

	Class generator();
}

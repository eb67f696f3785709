/*
 * Kept at runtime so reflection can read it; the tests use it to store User.name under user_name.
 */
package z.util.db.jedis.query.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The hash field a class field is stored under, in place of the field's name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RedisField {
	String value();
}

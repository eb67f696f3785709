package z.util.lang.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 标记: 已通过测试的类或方法
 */
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Passed {
}

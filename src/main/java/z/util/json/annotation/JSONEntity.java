package z.util.json.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 标记: 可以转换为JSON的实体类
 */
@Target(ElementType.TYPE)
public @interface JSONEntity {
}

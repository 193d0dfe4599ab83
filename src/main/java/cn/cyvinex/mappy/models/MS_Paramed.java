/*
 * Package-private field annotation kept at runtime; its default key text says it only marks
 * whether a field should be formatted into request parameters.
 */
package cn.cyvinex.mappy.models;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface MS_Paramed {
    String key() default "只是个标记，说明是否需要将此字段格式化到请求参数中";
}

package app.json.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets reflection find the binding on both annotated types and fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface JsonAdapterBinding {

    /**
     * Returns the adapter class bound to the annotated type or field.
     */
    Class<?> value();

    /**
     * Whether the adapter is null-safe.
     */
    boolean nullSafe() default true;
}

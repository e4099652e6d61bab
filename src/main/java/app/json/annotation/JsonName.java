package app.json.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies JSON names / aliases for element/field.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface JsonName {

    /**
     * Returns the JSON name of the field/element.
     */
    String value();


    /**
     * Returns the list of alternate names for this element/field.
     */
    String[] alternate() default {};
}

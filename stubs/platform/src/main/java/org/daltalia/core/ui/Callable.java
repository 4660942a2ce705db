/*
 * Stand-in of the Daltalia platform: marks a method that the client side may call.
 */
package org.daltalia.core.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method the client side may call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Callable
{
    /**
     * @return the rights needed
     */
    String[] rights() default {};

    /**
     * @return the context of the rights
     */
    String context() default "";
}

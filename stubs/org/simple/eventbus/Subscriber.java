/*
 * Stand-in for AndroidEventBus's @Subscriber (org.simple.eventbus); see EventBus.
 */
package org.simple.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscriber {

    /** The thread the method is called on. */
    ThreadMode mode() default ThreadMode.MAIN;
}

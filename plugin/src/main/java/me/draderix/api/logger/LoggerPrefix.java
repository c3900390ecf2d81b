/*
 * Runtime-retained class annotation whose value BackpackLogger reads by reflection and puts,
 * followed by a space, before messages.
 */
package me.draderix.api.logger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Adnotacja definiuje prefix dla LoggerService
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LoggerPrefix {
    String value();
}

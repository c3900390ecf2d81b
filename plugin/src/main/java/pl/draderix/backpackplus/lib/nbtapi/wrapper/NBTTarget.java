package pl.draderix.backpackplus.lib.nbtapi.wrapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * NBTTarget annotation, which is used to select related methods for
 * creating proxies.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NBTTarget {

    /**
     * The type of the target method
     * <ul>
     *     <li> automatic -> chosen from the method name </li>
     *     <li> has -> for checking whether a target NBT exists </li>
     *     <li> get -> getting existing or declared default NBT values</li>
     *     <li> set -> setting own NBT values </li>
     * </ul>
     *
     * @return The Type of the Target method
     */
    Type type() default Type.AUTOMATIC;

    /**
     * The nbt key to target
     *
     * @return The value of the nbt key to be targeted
     */
    String value();

    /**
     * The type of the Target Method
     */
    enum Type {
        /**
         * Use has or get/set based on method name.
         */
        AUTOMATIC,
        /**
         * Data retrieval based on the NBT key
         */
        GET,
        /**
         * Saving data with the NBT key
         */
        SET,
        /**
         * Presence check
         */
        HAS,
    }
}

// Stand-in for the Paper API (not the real Paper): how a value is stored in a PersistentDataContainer.
package org.bukkit.persistence;

import java.util.function.Function;

/** P is the stored (primitive) type, C the type the caller sees. */
public interface PersistentDataType<P, C> {
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);
    PersistentDataType<Byte, Boolean> BOOLEAN = new Converted<>(Byte.class, b -> b != 0, b -> (byte) (b ? 1 : 0));

    Class<P> getPrimitiveType();

    P toPrimitive(C complex);

    C fromPrimitive(P primitive);

    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        PrimitivePersistentDataType(Class<P> type) {
            this.type = type;
        }

        @Override
        public Class<P> getPrimitiveType() {
            return type;
        }

        @Override
        public P toPrimitive(P complex) {
            return complex;
        }

        @Override
        public P fromPrimitive(P primitive) {
            return primitive;
        }
    }

    /** A type stored as another primitive, e.g. BOOLEAN as a byte. */
    record Converted<P, C>(Class<P> getPrimitiveType, Function<P, C> from, Function<C, P> to)
            implements PersistentDataType<P, C> {
        @Override
        public P toPrimitive(C complex) {
            return to.apply(complex);
        }

        @Override
        public C fromPrimitive(P primitive) {
            return from.apply(primitive);
        }
    }
}

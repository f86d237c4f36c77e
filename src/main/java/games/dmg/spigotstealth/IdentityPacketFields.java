/*
 * Reflection helpers for packet payloads whose classes vary. One drops suggestion entries that
 * name concealed players. The other rebuilds a record with every component passed through a
 * mapping function.
 */
package games.dmg.spigotstealth;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

final class IdentityPacketFields {
    private IdentityPacketFields() {
    }

    /**
     * Each entry's text is read through text() or, failing that, getText(); an entry with neither
     * makes getMethod throw NoSuchMethodException. Kept entries stay in order, and the result is
     * unmodifiable.
     */
    static List<?> filterEntries(List<?> entries, StealthChatMasker masker)
            throws ReflectiveOperationException {
        List<Object> filtered = new ArrayList<>();
        for (Object entry : entries) {
            Method text;
            try {
                text = entry.getClass().getMethod("text");
            } catch (NoSuchMethodException exception) {
                text = entry.getClass().getMethod("getText");
            }
            if (!masker.isConcealedName((String) text.invoke(entry))) {
                filtered.add(entry);
            }
        }
        return List.copyOf(filtered);
    }

    static Object mapRecord(Object record, UnaryOperator<Object> mapper)
            throws ReflectiveOperationException {
        // getRecordComponents returns null for non-record classes, which is what this check relies
        // on.
        RecordComponent[] components = record.getClass().getRecordComponents();
        if (components == null) {
            throw new IllegalArgumentException("Unsupported non-record chat binding");
        }
        Class<?>[] types = new Class<?>[components.length];
        Object[] values = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            Object value = components[i].getAccessor().invoke(record);
            // Optional components are mapped inside the Optional, so an empty Optional stays empty
            // and the mapper never sees the wrapper.
            values[i] = value instanceof Optional<?> optional ? optional.map(mapper) : mapper.apply(value);
        }
        // Looking up the constructor by the component types in declaration order finds the
        // canonical constructor, so values line up with its parameters.
        Constructor<?> constructor = record.getClass().getDeclaredConstructor(types);
        return constructor.newInstance(values);
    }
}

/* Stand-in for the ProtocolLib type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package com.comphenix.protocol.reflect;

import java.util.function.Function;
import java.util.stream.IntStream;

/** Reads and writes the packet fields of one type, converting between field value and T. */
public final class StructureModifier<T> {
    private final Object[] fields;
    private final int[] indexes;
    private final Function<Object, T> reader;
    private final Function<T, Object> writer;

    public StructureModifier(
            Object[] fields, Class<?> fieldType, Function<Object, T> reader, Function<T, Object> writer) {
        this.fields = fields;
        this.indexes = IntStream.range(0, fields.length)
                .filter(index -> fieldType.isInstance(fields[index]))
                .toArray();
        this.reader = reader;
        this.writer = writer;
    }

    public int size() {
        return indexes.length;
    }

    public T read(int index) {
        return reader.apply(fields[indexes[index]]);
    }

    public StructureModifier<T> write(int index, T value) {
        fields[indexes[index]] = writer.apply(value);
        return this;
    }
}

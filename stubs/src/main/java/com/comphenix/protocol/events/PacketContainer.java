/* Stand-in for the ProtocolLib type of the same name, which no registry here serves: only the members that the plug-in and the stand-in server call. */
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.utility.MinecraftReflection;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedServerPing;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A packet: its type and its field values in order. Each typed view reaches the fields whose value
 * is of its type, numbered from 0.
 */
public final class PacketContainer {
    private final PacketType type;
    private final Object[] fields;

    public PacketContainer(PacketType type, Object... fields) {
        this.type = type;
        this.fields = fields;
    }

    public PacketType getType() {
        return type;
    }

    /** A new packet whose fields hold the same values. */
    public PacketContainer shallowClone() {
        return new PacketContainer(type, fields.clone());
    }

    public StructureModifier<Object> getModifier() {
        return view(Object.class);
    }

    public StructureModifier<String> getStrings() {
        return view(String.class);
    }

    public StructureModifier<String[]> getStringArrays() {
        return view(String[].class);
    }

    public StructureModifier<WrappedChatComponent> getChatComponents() {
        return new StructureModifier<>(fields, MinecraftReflection.getIChatBaseComponentClass(),
                WrappedChatComponent::fromHandle, WrappedChatComponent::getHandle);
    }

    public StructureModifier<WrappedServerPing> getServerPings() {
        return view(WrappedServerPing.class);
    }

    public StructureModifier<List<UUID>> getUUIDLists() {
        return view(Collection.class);
    }

    public StructureModifier<Set<EnumWrappers.PlayerInfoAction>> getPlayerInfoActions() {
        return view(Set.class);
    }

    /** Every collection field counts, the action set too. */
    public StructureModifier<List<PlayerInfoData>> getPlayerInfoDataLists() {
        return view(Collection.class);
    }

    @SuppressWarnings("unchecked")
    private <T> StructureModifier<T> view(Class<?> fieldType) {
        return new StructureModifier<T>(fields, fieldType, value -> (T) value, value -> value);
    }
}

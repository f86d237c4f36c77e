/*
 * Rewrites outgoing command-suggestion, system-chat and player-chat packets so they no longer
 * expose concealed player names. Each send reads the current concealed-name set; when it is empty
 * the packet goes out untouched. Otherwise a StealthChatMasker is built from the set, and edits go
 * into a shallow clone that replaces the event's packet only after masking succeeds. Any
 * reflective or runtime failure leaves the original packet in place and logs a warning at most
 * once per packet type.
 */
package games.dmg.spigotstealth;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.utility.MinecraftReflection;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.plugin.Plugin;

public final class ProtocolLibIdentityMaskingListener extends PacketAdapter {
    private final Supplier<Set<String>> concealedNames;
    private final Consumer<String> warningLog;
    /**
     * A concurrent set so add stays atomic even if packets are sent from several threads, keeping
     * the warning to once per type.
     */
    private final Set<PacketType> warned = ConcurrentHashMap.newKeySet();

    public ProtocolLibIdentityMaskingListener(
            Plugin plugin,
            Supplier<Set<String>> concealedNames,
            Consumer<String> warningLog) {
        // HIGHEST priority makes this run after lower-priority listeners have changed the packet.
        super(plugin, ListenerPriority.HIGHEST,
                PacketType.Play.Server.TAB_COMPLETE,
                PacketType.Play.Server.SYSTEM_CHAT,
                PacketType.Play.Server.CHAT,
                PacketType.Play.Server.DISGUISED_CHAT);
        this.concealedNames = Objects.requireNonNull(concealedNames, "concealedNames");
        this.warningLog = Objects.requireNonNull(warningLog, "warningLog");
    }

    @Override
    public void onPacketSending(PacketEvent event) {
        // Cancelled packets are not sent, so they are left alone.
        if (event.isCancelled()) {
            return;
        }
        try {
            Set<String> snapshot = concealedNames.get();
            if (snapshot.isEmpty()) {
                return;
            }
            StealthChatMasker masker = new StealthChatMasker(snapshot);
            // Writing into a clone keeps the original packet object unchanged if a later step
            // throws, because setPacket is then skipped.
            PacketContainer packet = event.getPacket().shallowClone();
            if (event.getPacketType().equals(PacketType.Play.Server.TAB_COMPLETE)) {
                filterSuggestions(packet, masker);
            } else if (event.getPacketType().equals(PacketType.Play.Server.SYSTEM_CHAT)) {
                maskSystemChat(packet, masker);
            } else {
                maskBoundNames(packet, masker);
            }
            event.setPacket(packet);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (warned.add(event.getPacketType())) {
                warningLog.accept("Stealth identity masking unavailable for " + event.getPacketType()
                        + "; original packet retained. Failure: "
                        + exception.getClass().getSimpleName());
            }
        }
    }

    /**
     * Tries three layouts in field order: the first List field, a Brigadier Suggestions object,
     * and otherwise the first String array. Only the first match is rewritten; if none is found,
     * the thrown exception makes the caller keep the original packet.
     */
    private static void filterSuggestions(PacketContainer packet, StealthChatMasker masker)
            throws ReflectiveOperationException {
        StructureModifier<Object> fields = packet.getModifier();
        for (int i = 0; i < fields.size(); i++) {
            Object value = fields.read(i);
            if (value instanceof List<?> entries) {
                fields.write(i, IdentityPacketFields.filterEntries(entries, masker));
                return;
            }
            if (value != null
                    && value.getClass().getName().equals("com.mojang.brigadier.suggestion.Suggestions")) {
                Object range = value.getClass().getMethod("getRange").invoke(value);
                List<?> suggestionEntries = (List<?>) value.getClass().getMethod("getList").invoke(value);
                List<?> filtered = IdentityPacketFields.filterEntries(suggestionEntries, masker);
                // A new Suggestions is built from the old range and the filtered list, because
                // filterEntries returns a new list rather than editing the old one.
                fields.write(i, value.getClass()
                        .getConstructor(range.getClass(), List.class)
                        .newInstance(range, filtered));
                return;
            }
        }

        StructureModifier<String[]> arrays = packet.getStringArrays();
        if (arrays.size() > 0) {
            arrays.write(0, Arrays.stream(arrays.read(0))
                    .filter(name -> !masker.isConcealedName(name))
                    .toArray(String[]::new));
            return;
        }
        throw new IllegalStateException("Unsupported command suggestions layout");
    }

    private static void maskSystemChat(PacketContainer packet, StealthChatMasker masker) {
        StructureModifier<WrappedChatComponent> components = packet.getChatComponents();
        // A chat component field is preferred. Its JSON is replaced only when masking changed it,
        // so unaffected messages keep the original component.
        if (components.size() > 0) {
            WrappedChatComponent original = components.read(0);
            String json = original.getJson();
            String masked = masker.maskAnnouncement(json);
            if (!json.equals(masked)) {
                components.write(0, WrappedChatComponent.fromJson(masked));
            }
        } else if (packet.getStrings().size() > 0) {
            String json = packet.getStrings().read(0);
            packet.getStrings().write(0, masker.maskAnnouncement(json));
        } else {
            throw new IllegalStateException("Unsupported system chat layout");
        }
    }

    private static void maskBoundNames(PacketContainer packet, StealthChatMasker masker)
            throws ReflectiveOperationException {
        // Finds the first field whose class name ends with ChatType$BoundNetwork or ChatType$Bound
        // and rebuilds that record. Each chat component goes through maskDisplayName; other
        // components pass through unchanged.
        StructureModifier<Object> fields = packet.getModifier();
        for (int i = 0; i < fields.size(); i++) {
            Object value = fields.read(i);
            if (value == null || (!value.getClass().getName().endsWith("ChatType$BoundNetwork")
                    && !value.getClass().getName().endsWith("ChatType$Bound"))) {
                continue;
            }
            Object masked = IdentityPacketFields.mapRecord(value, field -> {
                if (field == null || !MinecraftReflection.getIChatBaseComponentClass().isInstance(field)) {
                    return field;
                }
                String json = WrappedChatComponent.fromHandle(field).getJson();
                String replacement = masker.maskDisplayName(json);
                // Returning the original handle when nothing changed avoids turning the JSON back
                // into a new component.
                return json.equals(replacement) ? field : WrappedChatComponent.fromJson(replacement).getHandle();
            });
            fields.write(i, masked);
            return;
        }
        // Reached when no bound chat type field exists; the caller's catch then sends the original
        // packet.
        throw new IllegalStateException("Unsupported player chat display-name layout");
    }
}

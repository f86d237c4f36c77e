package games.dmg.spigotstealth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/** Replaces concealed player names in chat components with an anonymous alias. */
public final class StealthChatMasker {
    private static final String ALIAS = "Anonymous";
    /**
     * Only these translation keys are treated as carrying the player's name as their first "with"
     * argument; every other translated message is left alone.
     */
    private static final Set<String> NAME_FIRST_TRANSLATIONS = Set.of(
        "chat.type.text",
        "chat.type.announcement",
        "chat.type.emote",
        "commands.message.display.incoming",
        "commands.message.display.outgoing",
        "chat.type.advancement.task",
        "chat.type.advancement.goal",
        "chat.type.advancement.challenge"
    );

    /**
     * Stored lowercased with Locale.ROOT once, so each lookup only lowercases the probe.
     */
    private final Set<String> names;

    public StealthChatMasker(Set<String> concealedNames) {
        names = concealedNames.stream()
            .map(name -> name.toLowerCase(Locale.ROOT))
            .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * The match ignores case: with "Steve" concealed, "STEVE" matches; a null text throws
     * NullPointerException.
     */
    public boolean isConcealedName(String text) {
        return names.contains(text.toLowerCase(Locale.ROOT));
    }

    /** Masks a name-first translated message; malformed or unchanged components are returned as given. */
    public String maskAnnouncement(String json) {
        try {
            JsonElement component = JsonParser.parseString(json);
            // The walk edits the parsed tree in place; when nothing changed, the original string
            // is returned so its exact formatting is kept.
            return maskAnnouncement(component) ? component.toString() : json;
        } catch (JsonParseException | IllegalStateException exception) {
            return json;
        }
    }

    /** Replaces the whole component when its plain text is a concealed name. */
    public String maskDisplayName(String json) {
        try {
            // plainName joins every text piece, so a name split as "St" plus "eve" still matches,
            // and a match replaces the whole component rather than one piece.
            return isConcealedName(plainName(JsonParser.parseString(json)))
                ? anonymous().toString()
                : json;
        } catch (JsonParseException | IllegalStateException exception) {
            return json;
        }
    }

    /**
     * Returns whether any name in this subtree was replaced; children are visited first so their
     * flags bubble up to the parent.
     */
    private boolean maskAnnouncement(JsonElement component) {
        boolean changed = false;
        if (component.isJsonArray()) {
            for (JsonElement child : component.getAsJsonArray()) {
                changed |= maskAnnouncement(child);
            }
            // In an array component the first element is the parent whose style and events the
            // rest inherit, so its actions are cleared once any child changed.
            if (changed && !component.getAsJsonArray().isEmpty()) {
                clearInheritedActions(component.getAsJsonArray().get(0));
            }
        } else if (component.isJsonObject()) {
            JsonObject object = component.getAsJsonObject();
            if (object.has("translate") && object.get("translate").isJsonPrimitive()
                && NAME_FIRST_TRANSLATIONS.contains(object.get("translate").getAsString())
                && object.has("with") && object.get("with").isJsonArray()) {
                JsonArray arguments = object.getAsJsonArray("with");
                // Only the first argument is checked: for "chat.type.text" with ["Steve","hi"],
                // "Steve" becomes the alias and "hi" stays.
                if (!arguments.isEmpty() && isConcealedName(plainName(arguments.get(0)))) {
                    arguments.set(0, anonymous());
                    changed = true;
                }
            }
            // The "extra" list is walked even when the translation already matched, so nested
            // messages are masked too.
            if (object.has("extra")) {
                changed |= maskAnnouncement(object.get("extra"));
            }
            if (changed) {
                // Children inherit the parent's actions, so clearing them keeps a parent's hover
                // or click from carrying over onto the alias.
                clearInheritedActions(object);
            }
        }
        return changed;
    }

    private static void clearInheritedActions(JsonElement component) {
        if (component.isJsonObject()) {
            // Both the camelCase and snake_case spellings are removed, covering either component
            // format.
            for (String key : Set.of(
                "hoverEvent", "clickEvent", "hover_event", "click_event", "insertion")) {
                component.getAsJsonObject().remove(key);
            }
        } else if (component.isJsonArray() && !component.getAsJsonArray().isEmpty()) {
            // For an array only the first element is the inherited parent, so only it is cleared.
            clearInheritedActions(component.getAsJsonArray().get(0));
        }
    }

    /**
     * Primitives give their string, arrays join their children, and objects give "text" followed
     * by "extra"; anything else, such as a translate, adds nothing. Example:
     * {"text":"St","extra":["eve"]} yields "Steve".
     */
    private static String plainName(JsonElement component) {
        if (component.isJsonPrimitive()) {
            return component.getAsString();
        }
        StringBuilder text = new StringBuilder();
        if (component.isJsonArray()) {
            for (JsonElement child : component.getAsJsonArray()) {
                text.append(plainName(child));
            }
        } else if (component.isJsonObject()) {
            JsonObject object = component.getAsJsonObject();
            if (object.has("text") && object.get("text").isJsonPrimitive()) {
                text.append(object.get("text").getAsString());
            }
            if (object.has("extra")) {
                text.append(plainName(object.get("extra")));
            }
        }
        return text.toString();
    }

    /**
     * A fresh object is built each call because callers insert it into a tree that is later edited
     * or serialized.
     */
    private static JsonObject anonymous() {
        JsonObject alias = new JsonObject();
        alias.addProperty("text", ALIAS);
        alias.addProperty("obfuscated", true);
        alias.add("hoverEvent", JsonNull.INSTANCE);
        alias.add("clickEvent", JsonNull.INSTANCE);
        alias.addProperty("insertion", "");
        return alias;
    }
}

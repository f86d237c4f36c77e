/*
 * Tests StealthChatMasker with Alice as the concealed name. It feeds in raw chat-component JSON
 * and checks where the name is replaced by Anonymous. An announcement or emote whose first
 * argument is the name is masked wherever it is nested. A display name is masked only when its
 * plain text is the name. Any other JSON, including malformed JSON, must come back as the same
 * string.
 */
package games.dmg.spigotstealth;

import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StealthChatMaskerTest {
    private final StealthChatMasker masker = new StealthChatMasker(Set.of("Alice"));

    @Test
    void nameFirstTranslationsAreMaskedInsideArraysAndExtra() {
        String inArray = masker.maskAnnouncement(
                "[{\"text\":\"\",\"insertion\":\"alice\"},{\"translate\":\"chat.type.announcement\",\"with\":[{\"text\":\"alice\"},\"hi\"]}]");
        // An emote nested in extra has the name in upper case and again inside a clickEvent
        // command.
        String inExtra = masker.maskAnnouncement("{\"text\":\"\",\"extra\":[{\"translate\":\"chat.type.emote\","
                + "\"with\":[\"ALICE\",\"waves\"],\"clickEvent\":{\"action\":\"suggest_command\",\"value\":\"/msg alice\"}}]}");
        for (String masked : new String[] {inArray, inExtra}) {
            assertTrue(masked.contains("Anonymous"), masked);
            assertFalse(masked.toLowerCase().contains("alice"), masked);
        }
    }

    @Test
    void untouchedOrMalformedJsonIsReturnedAsGiven() {
        for (String json : new String[] {
                "{\"translate\":\"chat.type.announcement\",\"with\":[ {\"text\":\"bob\"}, \"alice\"]}",
                "{\"translate\":\"death.attack.generic\",\"with\":[\"alice\"]}",
                "{not json"}) {
            assertEquals(json, masker.maskAnnouncement(json));
            assertEquals(json, masker.maskDisplayName(json));
        }
    }

    @Test
    void displayNamesWhosePlainTextIsConcealedBecomeAnonymous() {
        // The parts Al and ice join into the plain text Alice, so the whole display name is
        // replaced.
        assertTrue(masker.maskDisplayName("[\"Al\",{\"text\":\"ice\"}]").contains("\"text\":\"Anonymous\""));
        assertEquals("{\"text\":\"bob\"}", masker.maskDisplayName("{\"text\":\"bob\"}"));
    }
}

/* Stand-in server: the chat type of player chat packets, bound to the sender's name. */
package games.dmg.standin;

import java.util.Optional;

public final class ChatType {
    private ChatType() {
    }

    public record Bound(String chatType, ChatComponent name, Optional<ChatComponent> targetName) {
    }
}

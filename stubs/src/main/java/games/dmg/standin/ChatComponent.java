/* Stand-in server: a chat component as the server carries it inside packets, held as its JSON. */
package games.dmg.standin;

public record ChatComponent(String json) {
}

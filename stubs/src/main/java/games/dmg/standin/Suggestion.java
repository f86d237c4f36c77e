/* Stand-in server: one command suggestion of a TAB_COMPLETE packet. */
package games.dmg.standin;

public record Suggestion(String text) {
}

package games.dmg.spigotstealth;

import games.dmg.standin.StandInServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs the plug-in in the stand-in server, fed console lines, as the README's start command does. */
final class StandInRun {
    private StandInRun() {
    }

    /** Everything the server printed, one line each. */
    static List<String> run(Path folder, String... lines) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        StandInServer.run(folder, new BufferedReader(new StringReader(String.join("\n", lines))),
                new PrintStream(output, true, StandardCharsets.UTF_8));
        return output.toString(StandardCharsets.UTF_8).lines().toList();
    }

    static void assertPrinted(List<String> printed, String... expected) {
        for (String line : expected) {
            assertTrue(printed.contains(line), () -> "missing \"" + line + "\" in " + printed);
        }
    }

    static Path pluginFile(Path folder, String name) {
        return folder.resolve("plugins").resolve("SpigotStealth").resolve(name);
    }

    static void write(Path folder, String name, String contents) throws IOException {
        Files.createDirectories(pluginFile(folder, name).getParent());
        Files.writeString(pluginFile(folder, name), contents);
    }

    static String read(Path folder, String name) throws IOException {
        return Files.readString(pluginFile(folder, name));
    }

    /** The id that the stand-in server gives a player of that name. */
    static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A state.yml entry of a player. */
    static String player(String name, long millis, boolean unlocked, boolean prepared) {
        return "  " + id(name) + ":\n    last-known-name: " + name + "\n    accumulated-millis: " + millis
                + "\n    unlocked: " + unlocked + "\n    prepared-login: " + prepared + "\n    concealed: false\n";
    }

    /** state.yml where alice left invisible with the unlock, so she joins concealed. */
    static void alicePrepared(Path folder) throws IOException {
        write(folder, "state.yml", "players:\n" + player("alice", 0, true, true));
    }
}

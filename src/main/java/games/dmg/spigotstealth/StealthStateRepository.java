package games.dmg.spigotstealth;

import java.io.IOException;

/** Where the persistent stealth state is read from and written to. */
public interface StealthStateRepository {
    PersistentStealthState load() throws IOException;

    void save(PersistentStealthState state) throws IOException;
}

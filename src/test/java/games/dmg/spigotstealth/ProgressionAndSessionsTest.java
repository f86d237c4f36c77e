/*
 * Tests the unlock progress and the concealed next login against a real state manager that saves
 * to state.yml in a temporary folder. Time comes from a fake nanosecond clock that each test moves
 * forward by hand, so progress grows in exact steps. Each unlock notification is recorded in a
 * list. Every test must call start before anything else, because start builds the manager and the
 * progression service that close and the assertions use.
 */
package games.dmg.spigotstealth;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** QualifyingInvisibilityService and StealthSessionService over a state manager and its YAML file. */
class ProgressionAndSessionsTest {
    /**
     * Fake monotonic clock in nanoseconds, read through nanoTime::get; it only changes when a test
     * adds to it.
     */
    private final AtomicLong nanoTime = new AtomicLong();
    private final List<UUID> notified = new CopyOnWriteArrayList<>();
    private StealthStateManager manager;
    private QualifyingInvisibilityService progression;

    private void start(Path folder) {
        manager = StealthStateManager.load(new YamlStealthStateRepository(folder.resolve("state.yml"))).join();
        // The unlock threshold is 10 seconds, and each notified player id is appended to notified.
        progression = new QualifyingInvisibilityService(manager, Duration.ofSeconds(10), nanoTime::get, notified::add);
    }

    /** Queued writes finish before the folder is removed. */
    @AfterEach
    void close() {
        manager.close();
    }

    @Test
    void unlockAtTheThresholdNotifiesOnce(@TempDir Path folder) {
        start(folder);
        UUID id = UUID.randomUUID();
        progression.start(id, Instant.EPOCH);
        // After 6 s the time is still below the 10 s threshold, so this checkpoint saves progress
        // but does not unlock.
        nanoTime.addAndGet(6_000_000_000L);
        progression.checkpoint(id).join();
        assertFalse(manager.snapshot().player(id).unlocked());
        nanoTime.addAndGet(4_000_000_000L);
        // 6 000 ms were saved at the checkpoint and 4 000 ms have passed since, giving 10 000,
        // which is exactly the threshold.
        assertEquals(10_000L, progression.currentAccumulatedMillis(id));
        progression.checkpoint(id).join();
        nanoTime.addAndGet(5_000_000_000L);
        // The player keeps qualifying for 5 s after the unlock; stop adds them for 15 000 ms in
        // total and clears qualifyingSince.
        progression.stop(id).join();

        // There is one notification, although progress was saved twice more after reaching the
        // threshold.
        assertEquals(List.of(id), notified);
        PlayerStealthState player = manager.snapshot().player(id);
        assertTrue(player.unlocked());
        assertEquals(15_000L, player.accumulatedMillis());
        assertNull(player.qualifyingSince());
        assertFalse(progression.isQualifying(id));
    }

    @Test
    void nextLoginIsConcealedOnlyWhenQualifyingAndUnlockedAtDisconnect(@TempDir Path folder) {
        start(folder);
        StealthSessionService sessions = new StealthSessionService(manager, progression);
        UUID invisibleUnlocked = UUID.randomUUID();
        UUID visibleUnlocked = UUID.randomUUID();
        UUID invisibleLocked = UUID.randomUUID();
        // Two players are stored as already unlocked with no progress; invisibleLocked has no
        // stored entry.
        manager.update(state -> state
                .withPlayer(PlayerStealthState.empty(invisibleUnlocked).withProgress(0L, true))
                .withPlayer(PlayerStealthState.empty(visibleUnlocked).withProgress(0L, true))).join();
        // Only these two start qualifying; visibleUnlocked is unlocked but never qualifies.
        progression.start(invisibleUnlocked, Instant.EPOCH);
        progression.start(invisibleLocked, Instant.EPOCH);
        for (UUID id : List.of(invisibleUnlocked, visibleUnlocked, invisibleLocked)) {
            // Disconnecting prepares a concealed login only for a player who is both qualifying
            // and unlocked at that moment.
            sessions.disconnect(id).join();
        }

        assertTrue(sessions.login(invisibleUnlocked, "a").concealed());
        assertFalse(sessions.login(visibleUnlocked, "b").concealed());
        assertFalse(sessions.login(invisibleLocked, "c").concealed());
        assertEquals(Set.of(invisibleUnlocked), sessions.concealedPlayerIds());
        // The prepared flag is consumed by the first login.
        assertFalse(manager.snapshot().player(invisibleUnlocked).preparedLogin());
        // The second login is visible because the prepared flag was already used.
        assertFalse(sessions.login(invisibleUnlocked, "a").concealed());
    }
}

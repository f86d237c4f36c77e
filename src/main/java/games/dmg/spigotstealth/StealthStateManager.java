package games.dmg.spigotstealth;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

/**
 * Holds the current state in memory and writes every change through the repository, in order, on
 * one background writer.
 */
public final class StealthStateManager {
    private final StealthStateRepository repository;
    /**
     * A daemon thread, so a manager whose load finishes after shutdown cannot keep the process
     * alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Spigot Stealth state writer");
        thread.setDaemon(true);
        return thread;
    });
    private volatile PersistentStealthState snapshot;

    private StealthStateManager(StealthStateRepository repository, PersistentStealthState initial) {
        this.repository = repository;
        this.snapshot = initial;
    }

    /** Reads the repository off the calling thread; an IOException fails the future. */
    public static CompletableFuture<StealthStateManager> load(StealthStateRepository repository) {
        Objects.requireNonNull(repository, "repository");
        return CompletableFuture.supplyAsync(() -> {
            try {
                return new StealthStateManager(repository, repository.load());
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        });
    }

    public PersistentStealthState snapshot() {
        return snapshot;
    }

    /**
     * Applies the change on the calling thread, one update at a time, and publishes it before
     * returning. The future completes when the write is done.
     */
    public synchronized CompletableFuture<Void> update(UnaryOperator<PersistentStealthState> change) {
        snapshot = Objects.requireNonNull(change.apply(snapshot), "updated state");
        return save();
    }

    /** Writes the current snapshot after every write queued before it. */
    public synchronized CompletableFuture<Void> save() {
        PersistentStealthState state = snapshot;
        CompletableFuture<Void> written = new CompletableFuture<>();
        writer.execute(() -> {
            try {
                repository.save(state);
                written.complete(null);
            } catch (IOException | RuntimeException exception) {
                written.completeExceptionally(exception);
            }
        });
        return written;
    }

    /** Lets queued writes finish, then ends the writer. */
    public void close() {
        writer.shutdown();
        try {
            writer.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}

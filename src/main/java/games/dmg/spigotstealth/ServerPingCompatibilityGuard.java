/*
 * Runs a status-response edit and swallows any RuntimeException, so the caller's original response
 * is used. compareAndSet lets only the first failure log, however many follow or whichever thread
 * hits them.
 */
package games.dmg.spigotstealth;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class ServerPingCompatibilityGuard {
    private final Consumer<String> warningLog;
    private final AtomicBoolean warningLogged = new AtomicBoolean();

    public ServerPingCompatibilityGuard(Consumer<String> warningLog) {
        this.warningLog = Objects.requireNonNull(warningLog, "warningLog");
    }

    public void run(Runnable edit) {
        try {
            edit.run();
        } catch (RuntimeException exception) {
            if (warningLogged.compareAndSet(false, true)) {
                warningLog.accept("Unable to adjust the public server-list player count; "
                        + "the original response will be used: " + exception.getMessage());
            }
        }
    }
}

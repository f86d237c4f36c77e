/*
 * Stand-in server: a plain stand-in for a Spigot server with ProtocolLib, which no registry here
 * serves. It loads the plug-in that plugin.yml on the classpath names, runs 20 ticks a second on
 * one main thread, and reads console lines (see the README). It is not a Minecraft server.
 */
package games.dmg.standin;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedGameProfile;
import com.comphenix.protocol.wrappers.WrappedServerPing;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler, ScoreboardManager, ProtocolManager {
    private static final long TICK_NANOS = 50_000_000L;
    /**
     * This is fixed at 20, the default of a real server, which reads its limit from the
     * max-players setting instead.
     */
    private static final int MAX_PLAYERS = 20;

    private final PrintStream out;
    /** Every player seen, by lower-case name; their effects and op status outlast a quit. */
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<StandInPlayer> online = new ArrayList<>();
    private final StandInScoreboard scoreboard = new StandInScoreboard();
    private final List<Registration> handlers = new ArrayList<>();
    private final List<PacketAdapter> packetListeners = new CopyOnWriteArrayList<>();
    private final Queue<Task> submitted = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println("[console] " + message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;
    private boolean enabled;
    private volatile long tick;
    private long waitUntil;

    private StandInServer(PrintStream out) {
        this.out = out;
    }

    /** Starts the server in the folder given, default run/, reading console lines from standard input. */
    public static void main(String[] arguments) throws Exception {
        run(Path.of(arguments.length > 0 ? arguments[0] : "run"),
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)),
                new PrintStream(System.out, true, StandardCharsets.UTF_8));
    }

    /** Runs until a stop line or the end of the console's input, then disables the plug-in. */
    public static void run(Path folder, BufferedReader consoleInput, PrintStream out) throws Exception {
        StandInServer server = new StandInServer(out);
        server.load(folder);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line = consoleInput.readLine(); line != null; line = consoleInput.readLine()) {
                    lines.add(line);
                }
            } catch (IOException exception) {
                out.println("Console closed: " + exception.getMessage());
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        boolean running = true;
        while (running) {
            server.tick();
            // One console line a tick, so completions handed to the main thread come back between lines.
            String line = System.nanoTime() >= server.waitUntil ? lines.poll() : null;
            if (line != null) {
                running = server.console(line);
            }
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                TimeUnit.NANOSECONDS.sleep(sleep);
            }
        }
        server.disablePlugin(server.plugin);
        out.println("Server stopped");
    }

    @SuppressWarnings("unchecked")
    private void load(Path folder) throws ReflectiveOperationException, IOException {
        Map<String, Object> description;
        try (InputStream stream = StandInServer.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(stream);
        }
        String name = (String) description.get("name");
        ((Map<String, Object>) description.getOrDefault("commands", Map.of()))
                .keySet().forEach(command -> commands.put(command, new PluginCommand()));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((permission, values) -> permissionDefaults.put(permission, String.valueOf(values.get("default"))));
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        ProtocolLibrary.setProtocolManager(this);
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, folder.resolve("plugins").resolve(name).toFile(), logger, commands);
        enabled = true;
        plugin.onEnable();
        // The console is read after a second of ticks, so start-up work that the plug-in hands to
        // other threads is done before players connect.
        waitUntil = System.nanoTime() + 20 * TICK_NANOS;
    }

    private void tick() {
        tick++;
        for (Task task = submitted.poll(); task != null; task = submitted.poll()) {
            tasks.add(task);
        }
        for (Task task : List.copyOf(tasks)) {
            if (task.due <= tick) {
                if (task.period > 0) {
                    task.due += task.period;
                } else {
                    tasks.remove(task);
                }
                try {
                    task.body.accept(task);
                } catch (RuntimeException exception) {
                    exception.printStackTrace(out);
                }
            }
        }
    }

    /** Returns false on stop. */
    private boolean console(String line) {
        String[] words = line.split(" ", -1);
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 ? UUID.fromString(words[2]) : null);
                case "quit" -> quit(online(words[1]));
                case "op" -> player(words[1], null).op = true;
                case "effect" -> effect(online(words[1]), words[2], "on".equals(words[3]));
                case "cmd" -> command("console".equals(words[1]) ? console : online(words[1]), words);
                case "tab" -> complete(online(words[1]), words);
                case "chat" -> chat(online(words[1]), line.split(" ", 3)[2]);
                case "say" -> say(words[1], line.split(" ", 3)[2]);
                case "ping" -> ping();
                case "tablist" -> out.println("tablist " + words[1] + ": "
                        + String.join(", ", online(words[1]).tabList.values()));
                case "who" -> who(online(words[1]));
                case "wait" -> waitUntil = System.nanoTime() + (long) (Double.parseDouble(words[1]) * 1e9);
                case "stop" -> {
                    return false;
                }
                default -> out.println("Unknown console line: " + line);
            }
        } catch (RuntimeException exception) {
            out.println("Console line failed: " + line + ": " + exception);
        }
        return true;
    }

    private StandInPlayer player(String name, UUID id) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInPlayer(
                name,
                // Offline-mode servers derive the id from the name.
                id != null ? id : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                out::println,
                this::hasPermission));
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null || !online.contains(player)) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** Ops have every permission whose default is op, and every undeclared one. */
    private boolean hasPermission(String permission, boolean op) {
        // Bukkit also accepts a default of not op (and its other spellings) as granting only
        // non-ops; here any default but true or false acts as op.
        String fallback = permissionDefaults.getOrDefault(permission, "op");
        return "true".equals(fallback) || (op && !"false".equals(fallback));
    }

    private void join(String name, UUID id) {
        StandInPlayer joining = player(name, id);
        if (online.contains(joining)) {
            throw new IllegalArgumentException(name + " is online already");
        }
        online.add(joining);
        joining.tabList.clear();
        for (StandInPlayer player : online) {
            sendServerPacket(joining, playerInfo(player));
            if (player != joining) {
                sendServerPacket(player, playerInfo(joining));
            }
        }
        callEvent(new PlayerJoinEvent(joining));
    }

    private PacketContainer playerInfo(Player listed) {
        PacketContainer packet = createPacket(PacketType.Play.Server.PLAYER_INFO);
        packet.getPlayerInfoActions().write(0, EnumSet.of(
                EnumWrappers.PlayerInfoAction.ADD_PLAYER, EnumWrappers.PlayerInfoAction.UPDATE_LISTED));
        packet.getPlayerInfoDataLists().write(1, List.of(new PlayerInfoData(listed.getUniqueId(), 0, true,
                EnumWrappers.NativeGameMode.SURVIVAL, WrappedGameProfile.fromPlayer(listed), null)));
        return packet;
    }

    private void quit(StandInPlayer leaving) {
        callEvent(new PlayerQuitEvent(leaving));
        online.remove(leaving);
        for (StandInPlayer player : online) {
            PacketContainer packet = createPacket(PacketType.Play.Server.PLAYER_INFO_REMOVE);
            packet.getUUIDLists().write(0, List.of(leaving.getUniqueId()));
            sendServerPacket(player, packet);
        }
    }

    private void effect(StandInPlayer player, String effect, boolean on) {
        if (!"invisibility".equals(effect)) {
            throw new IllegalArgumentException("Unknown effect " + effect);
        }
        PotionEffectType type = PotionEffectType.INVISIBILITY;
        if (on) {
            boolean added = player.effects.add(type);
            callEvent(new EntityPotionEffectEvent(player, added
                    ? EntityPotionEffectEvent.Action.ADDED : EntityPotionEffectEvent.Action.CHANGED, type));
        } else if (player.effects.remove(type)) {
            callEvent(new EntityPotionEffectEvent(player, EntityPotionEffectEvent.Action.REMOVED, type));
        }
    }

    private PluginCommand pluginCommand(String label) {
        PluginCommand command = commands.get(label);
        if (command == null || !enabled) {
            throw new IllegalArgumentException("Unknown command " + label);
        }
        return command;
    }

    private void command(CommandSender sender, String[] words) {
        PluginCommand command = pluginCommand(words[2]);
        if (command.getExecutor() == null) {
            throw new IllegalStateException("Command " + words[2] + " has no executor");
        }
        command.getExecutor().onCommand(sender, command, words[2], Arrays.copyOfRange(words, 3, words.length));
    }

    /** Completes the last argument; an empty one when none is given. */
    private void complete(StandInPlayer player, String[] words) {
        PluginCommand command = pluginCommand(words[2]);
        String[] arguments = words.length > 3 ? Arrays.copyOfRange(words, 3, words.length) : new String[] {""};
        TabCompleter completer = command.getTabCompleter();
        List<String> completions = completer == null
                ? null : completer.onTabComplete(player, command, words[2], arguments);
        if (completions == null) {
            String prefix = arguments[arguments.length - 1].toLowerCase(Locale.ROOT);
            completions = online.stream().map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
        }
        sendServerPacket(player, new PacketContainer(PacketType.Play.Server.TAB_COMPLETE, 0,
                completions.stream().map(Suggestion::new).toList()));
    }

    private void chat(StandInPlayer sender, String text) {
        JsonObject name = new JsonObject();
        name.addProperty("text", sender.getName());
        // One packet instance goes to every player, as a server broadcasts it.
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.CHAT, sender.getUniqueId(), text,
                new ChatType.Bound("chat", new ChatComponent(name.toString()), Optional.empty()));
        List.copyOf(online).forEach(player -> sendServerPacket(player, packet));
    }

    private void say(String name, String text) {
        JsonArray with = new JsonArray();
        with.add(text(name));
        with.add(text(text));
        JsonObject announcement = new JsonObject();
        announcement.addProperty("translate", "chat.type.announcement");
        announcement.add("with", with);
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.SYSTEM_CHAT,
                new ChatComponent(announcement.toString()), false);
        List.copyOf(online).forEach(player -> sendServerPacket(player, packet));
    }

    private static JsonObject text(String text) {
        JsonObject component = new JsonObject();
        component.addProperty("text", text);
        return component;
    }

    private void ping() {
        List<Player> sample = new ArrayList<>(online);
        callEvent(new ServerListPingEvent(sample));
        WrappedServerPing ping = new WrappedServerPing();
        ping.setPlayersOnline(online.size());
        ping.setPlayersMaximum(MAX_PLAYERS);
        ping.setPlayers(sample.stream().map(WrappedGameProfile::fromPlayer).toList());
        // A status response goes to a client that has not joined: no player receives it.
        WrappedServerPing sent = listen(null, new PacketContainer(PacketType.Status.Server.SERVER_INFO, ping))
                .getServerPings().read(0);
        out.println("online=" + sent.getPlayersOnline() + " max=" + sent.getPlayersMaximum() + " sample=["
                + String.join(", ", sent.getPlayers().stream().map(WrappedGameProfile::getName).toList()) + "]");
    }

    private void who(StandInPlayer player) {
        StandInScoreboard.StandInTeam team = scoreboard.entryTeam(player.getName());
        out.println("who " + player.getName() + ": display=" + player.getDisplayName()
                + " team=[" + (team == null ? "none" : team) + "] sleeping-ignored=" + player.isSleepingIgnored());
    }

    private void callEvent(Object event) {
        for (Registration handler : List.copyOf(handlers)) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (InvocationTargetException exception) {
                    out.println("Could not pass " + event.getClass().getSimpleName() + ":");
                    exception.getCause().printStackTrace(out);
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
    }

    /** Runs the packet listeners of the packet's type in priority order; returns the packet they leave. */
    private PacketContainer listen(Player receiver, PacketContainer packet) {
        PacketEvent event = new PacketEvent(packet, receiver);
        packetListeners.stream()
                .filter(listener -> listener.getTypes().contains(packet.getType()))
                .sorted(Comparator.comparing(PacketAdapter::getPriority))
                .forEach(listener -> listener.onPacketSending(event));
        return event.getPacket();
    }

    @Override
    public void sendServerPacket(Player receiver, PacketContainer packet) {
        ((StandInPlayer) receiver).receive(listen(receiver, packet));
    }

    @Override
    public PacketContainer createPacket(PacketType type) {
        if (type == PacketType.Play.Server.PLAYER_INFO) {
            return new PacketContainer(type, EnumSet.noneOf(EnumWrappers.PlayerInfoAction.class), List.of());
        }
        if (type == PacketType.Play.Server.PLAYER_INFO_REMOVE) {
            return new PacketContainer(type, List.of());
        }
        // ProtocolLib's createPacket builds a packet of any type; this stub builds only the two
        // player-info types above and throws IllegalArgumentException for every other.
        throw new IllegalArgumentException("The stand-in server cannot create " + type);
    }

    @Override
    public void addPacketListener(PacketAdapter listener) {
        packetListeners.add(listener);
    }

    @Override
    public void removePacketListeners(Plugin owner) {
        packetListeners.removeIf(listener -> listener.getPlugin() == owner);
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Bukkit also registers non-public handler methods that the listener's class declares, and
        // skips cancelled events for handlers marked ignoreCancelled; this stub takes only the
        // public methods from getMethods and never reads ignoreCancelled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Registration(annotation.priority(), listener, method));
            }
        }
        // A stable sort keeps registration order within a priority.
        handlers.sort(Comparator.comparing(Registration::priority));
    }

    @Override
    public void disablePlugin(Plugin disabled) {
        if (!enabled || disabled != plugin) {
            return;
        }
        enabled = false;
        plugin.onDisable();
        handlers.clear();
        tasks.clear();
        submitted.clear();
        removePacketListeners(plugin);
    }

    @Override
    public void runTask(Plugin owner, Runnable task) {
        // The owner is ignored here, while Bukkit throws IllegalPluginAccessException when a
        // disabled plugin schedules a task; this stub queues the task anyway.
        submitted.add(new Task(ignored -> task.run(), tick + 1, 0));
    }

    @Override
    public void runTaskTimer(Plugin owner, Consumer<? super BukkitTask> task, long delay, long period) {
        // Bukkit turns a period of 0 into 1 and repeats such a task every tick; here a period of 0
        // or less runs the task once.
        submitted.add(new Task(task, tick + Math.max(1, delay), period));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return this;
    }

    @Override
    public StandInScoreboard getMainScoreboard() {
        return scoreboard;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(online);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    private record Registration(EventPriority priority, Listener listener, Method method) {
    }

    private static final class Task implements BukkitTask {
        private final Consumer<? super BukkitTask> body;
        private final long period;
        private long due;

        private Task(Consumer<? super BukkitTask> body, long due, long period) {
            this.body = body;
            this.due = due;
            this.period = period;
        }
    }
}

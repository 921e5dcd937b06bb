// Stand-in for the game and its loader (the host's part): a server, its players and one client in this process.
package dev.dorbetro.kineticcore.launch;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents;
import dev.dorbetro.kineticcore.api.command.KineticCommands;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;
import dev.dorbetro.kineticcore.api.runtime.KineticPlatform;
import dev.dorbetro.kineticcore.api.runtime.KineticServerRuntime;
import dev.dorbetro.kineticcore.api.server.event.KineticServerEvents;
import dev.dorbetro.kineticcore.api.text.KineticI18n;

import java.net.URISyntaxException;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * Plays the game and its loader: builds the mod's entry class once, as the loader would (the
 * class named by the system property {@code kinetic.entry}), starts a server on a world folder,
 * fires the platform's lifecycle events, logs one player in with a client in the same process
 * mirroring it, and advances both sides by ticks. Load it through the host's weaving class loader
 * so the mixins apply.
 */
public final class KineticLauncher implements AutoCloseable {
    /** The system property naming the mod's entry class. */
    public static final String ENTRY = "kinetic.entry";
    private static final String MOD_ID = "realmcontrol";
    private static Object mod;

    private Path world;
    private final PermissionLevel permission;
    private MinecraftServer server;
    private ServerPlayer player;

    private KineticLauncher(Path world, PermissionLevel permission) {
        this.world = world;
        this.permission = permission;
    }

    /** Loads the mod if it is not yet, starts a server on the world folder and logs a player in. */
    public static KineticLauncher start(Path world, PermissionLevel permission) {
        loadMod();
        KineticLauncher launcher = new KineticLauncher(world, permission);
        launcher.startServer();
        Minecraft.getInstance().setWorldHost(new Minecraft.WorldHost() {
            @Override
            public void leave() {
                launcher.stopServer();
            }

            @Override
            public void open(Path folder) {
                launcher.world = folder;
                launcher.startServer();
            }
        });
        return launcher;
    }

    private static synchronized void loadMod() {
        if (mod != null) {
            return;
        }
        KineticClientRuntime.setRunning(true);
        try {
            Class<?> entry = Class.forName(System.getProperty(ENTRY, "dev.dorbetro.realmcontrol.RealmControl"),
                    true, KineticLauncher.class.getClassLoader());
            Path source = null;
            try {
                source = Path.of(entry.getProtectionDomain().getCodeSource().getLocation().toURI());
            } catch (URISyntaxException | RuntimeException ignored) {
                // a mod with no known source still loads
            }
            KineticPlatform.addLoadedMod(new KineticPlatform.LoadedMod(MOD_ID, source));
            mod = entry.getConstructor().newInstance();
            KineticI18n.loadModLanguages();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not build the mod's entry class", e);
        }
    }

    private void startServer() {
        server = new MinecraftServer(world, 0L);
        KineticServerRuntime.setCurrentServer(server);
        KineticServerEvents.fireStarted(server);
        ServerLevel overworld = server.overworld();
        ServerPlayer previous = player;
        player = new ServerPlayer(overworld, permission);
        if (previous != null) {
            // The player who left joins again as the game's player data keeps them: same UUID, same items.
            TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, overworld.registryAccess());
            previous.saveWithoutId(saved);
            // Only the UUID and items carry over; the game restores the whole saved player, health
            // and position included, and here the position is reset below.
            CompoundTag id = new CompoundTag();
            id.put("UUID", saved.buildResult().get("UUID"));
            player.load(id);
            copyItems(previous, player);
        }
        player.setPos(0.5, 65, 0.5);
        server.getPlayerList().add(player);
        joinClient(overworld);
        KineticServerEvents.firePlayerLogin(player);
    }

    private void joinClient(ServerLevel level) {
        // The client level reads blocks straight from the server level, where the game's client
        // keeps its own copy sent over the network.
        ClientLevel clientLevel = new ClientLevel(level.dimension(), level.registryAccess(), level::getBlockState);
        LocalPlayer local = new LocalPlayer(clientLevel);
        local.setPos(player.getX(), player.getY(), player.getZ());
        copyItems(player, local);
        KineticClientRuntime.setLevel(clientLevel);
        KineticClientRuntime.setLocalPlayer(local);
        KineticClientRuntime.setConnection(player.getUUID());
    }

    /** The running server. */
    public MinecraftServer server() {
        return server;
    }

    /** The logged-in player on the server. */
    public ServerPlayer player() {
        return player;
    }

    /** Moves the player, on both sides, to a position and look. */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        player.setPos(x, y, z);
        LocalPlayer local = KineticClientRuntime.localPlayer();
        local.setPos(x, y, z);
        local.setYRot(yRot);
        local.setXRot(xRot);
    }

    /** Advances the server, then the client, by one tick. */
    public void tick() {
        server.tick(() -> KineticServerEvents.fireTick(server));
        syncInventory();
        KineticClientRuntime.tick();
    }

    /** The game's inventory sync: the client's player holds what the server player holds. */
    private void syncInventory() {
        LocalPlayer local = KineticClientRuntime.localPlayer();
        if (local != null && server.getPlayerList().getPlayer(player.getUUID()) != null) {
            copyItems(player, local);
        }
    }

    private static void copyItems(Player from, Player to) {
        // Slots 0 to 35 and the offhand only; armor is left out, though the game's player data and
        // sync carry it.
        for (int slot = 0; slot < 36; slot++) {
            to.getInventory().setItem(slot, from.getInventory().getItem(slot));
        }
        to.setOffhandItem(from.getOffhandItem());
    }

    /** Advances both sides by the given number of ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /**
     * Runs a chat command as the player, on the server's tick; a command that fails tells the
     * player why, as the game does. One tick passes so the answer reaches the client.
     */
    public void command(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        server.execute(() -> {
            try {
                KineticCommands.execute(new CommandSourceStack(server, player), command);
            } catch (CommandSyntaxException e) {
                // The message goes out plain, where the game sends command failures styled red.
                player.sendSystemMessage(Component.literal(e.getMessage()));
            }
        });
        tick();
    }

    /** Moves the player to another dimension and fires the changed-dimension event. */
    public void changeDimension(ResourceKey<Level> to) {
        ResourceKey<Level> from = player.level().dimension();
        ServerLevel level = server.getLevel(to);
        player.setLevel(level);
        joinClient(level);
        KineticServerEvents.firePlayerChangedDimension(player, from, to);
    }

    /** Leaves the world and opens it again: the server stops, and a new one loads the world's packs. */
    public void rejoin() {
        stopServer();
        startServer();
    }

    private void stopServer() {
        if (KineticServerRuntime.currentServer() != server) {
            return;
        }
        KineticServerEvents.fireStopping(server);
        KineticClientEvents.fireLogout();
        server.getPlayerList().remove(player);
        KineticClientRuntime.localPlayer().connection.getConnection().disconnect();
        KineticClientRuntime.setConnection(null);
        KineticClientRuntime.setLocalPlayer(null);
        KineticClientRuntime.setLevel(null);
        KineticServerEvents.fireStopped(server);
        KineticServerRuntime.setCurrentServer(null);
    }

    /** Stops the server and leaves the world. */
    @Override
    public void close() {
        stopServer();
        Minecraft.getInstance().setWorldHost(null);
    }
}

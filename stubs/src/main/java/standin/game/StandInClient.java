package standin.game;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_11473;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1268;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1799;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_332;
import net.minecraft.class_3966;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_9779;

import org.lwjgl.glfw.GLFW;

import snownee.jade.overlay.WailaTickHandler;

import com.terraformersmc.modmenu.api.ModMenuApi;

/**
 * The stand-in client: plays the game and the Fabric loader. It starts the mods' client entry
 * points, then performs one action a line and prints what a player would see or a server would
 * receive. See the README for the actions.
 */
public final class StandInClient {
    /** Frames are drawn halfway between two ticks. */
    private static final class_9779 FRAME = () -> 0.5F;

    private final class_310 client;
    private int mouseX;
    private int mouseY;
    private final VoiceHost voice = new VoiceHost();
    private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    private VoiceServer voiceServer;

    private StandInClient(Path gameDir) {
        this.client = new class_310(gameDir);
        client.standInCommands(this::command);
    }

    public static void run(Path gameDir, BufferedReader actions, Consumer<String> out) throws Exception {
        Out.to(out);
        StandInClient game = new StandInClient(gameDir);
        try {
            game.start();
            String line;
            while ((line = actions.readLine()) != null) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                game.perform(line);
                game.client.standInRunTasks();
            }
        } finally {
            game.voice.disconnect();
            if (game.voiceServer != null) game.voiceServer.close();
            game.client.standInRunTasks();
        }
    }

    private void start() throws IOException, ReflectiveOperationException {
        FabricLoader loader = FabricLoader.standInStart(client.field_1697, StandInClient.class.getClassLoader());
        for (ModContainer mod : loader.standInMods()) {
            for (String entrypoint : mod.getMetadata().standInEntrypoints("client")) {
                Class<?> type = entrypoint(mod.getMetadata().getId(), entrypoint);
                if (type != null) ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
            Out.line("event", "mod " + mod.getMetadata().getId() + " " + mod.getMetadata().getVersion().getFriendlyString() + " started");
        }
        for (ClientCommandRegistrationCallback callback : ClientCommandRegistrationCallback.EVENT.standInListeners()) {
            callback.register(commands, new net.minecraft.class_7157() {
            });
        }
    }

    /** An entry point's class; one not built yet (its mod is only partly built) is reported and skipped. */
    private static Class<?> entrypoint(String modId, String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException notBuilt) {
            Out.line("event", "mod " + modId + " entry point " + className + " is not built");
            return null;
        }
    }

    private void perform(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "join" -> join();
            case "leave" -> leave();
            case "tick" -> {
                int count = rest.isEmpty() ? 1 : Integer.parseInt(rest);
                for (int i = 0; i < count; i++) tick();
            }
            case "hud" -> client.field_1705.method_1753(new class_332(), FRAME);
            case "screen" -> renderScreen();
            case "world" -> renderWorld();
            case "config" -> openConfig(rest);
            case "effect" -> effect(rest.split(" "));
            case "item" -> item(rest);
            case "look" -> look(rest.split(" "));
            case "key" -> {
                key(rest, true);
                tick();
                key(rest, false);
            }
            case "hold" -> key(rest, true);
            case "release" -> key(rest, false);
            case "click" -> click(rest.split(" "));
            case "scroll" -> scroll(rest.split(" "));
            case "type" -> rest.codePoints().forEach(codePoint -> {
                if (client.field_1755 != null) client.field_1755.method_25400(new class_11905(codePoint, modifiers()));
            });
            case "press" -> press(rest);
            case "actionbar" -> {
                Out.line("actionbar", rest);
                client.field_1705.method_1758(class_2561.method_43470(rest), false);
            }
            case "player" -> player(rest.split(" "));
            case "invisible", "spectator" -> playerState(words[0], rest);
            case "dialog" -> dialog(rest.split("\\|"));
            case "clipboard" -> {
                client.field_1774.standInSetClipboard(rest);
                Out.line("event", "clipboard holds " + rest);
            }
            case "ride" -> ride(rest);
            case "chat" -> client.field_1705.method_1743().method_1812(class_2561.method_43470(rest));
            case "screenshot" -> screenshot();
            case "command" -> typedCommand(rest);
            case "payload" -> {
                String[] parts = rest.split(" ", 2);
                String[] id = parts[0].split(":", 2);
                if (!ClientPlayNetworking.standInReceive(class_2960.method_60655(id[0], id[1]), parts.length > 1 ? parts[1] : "")) {
                    Out.line("event", "no receiver for " + parts[0]);
                }
            }
            case "wait" -> waitFor(Long.parseLong(rest));
            case "voice-server" -> {
                List<Integer> ports = new ArrayList<>();
                for (String port : rest.split(",")) ports.add(Integer.parseInt(port.strip()));
                voiceServer = new VoiceServer(ports);
                Out.line("event", "voice server on 127.0.0.1 ports " + ports);
            }
            case "voice-connect" -> {
                String[] parts = rest.split(" ");
                if (client.field_1724 == null) join();
                voice.connect(parts[0], Integer.parseInt(parts[1]), UUID.randomUUID());
            }
            case "voice-speak" -> voice.speak();
            case "voice-audio" -> {
                String[] parts = rest.split(" ");
                voiceServer.sendAudio(Integer.parseInt(parts[0]), parts.length > 1 ? Byte.parseByte(parts[1]) : 0);
            }
            case "mute" -> voiceServer.mute(Integer.parseInt(rest), true);
            case "unmute" -> voiceServer.mute(Integer.parseInt(rest), false);
            default -> Out.line("event", "unknown action " + words[0]);
        }
    }

    /** The player enters a flat world at 0 64 0, listed by the server with 20 ms latency. */
    private void join() {
        class_638 world = new class_638();
        class_746 player = new class_746(world, new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player"));
        player.method_5808(0.0D, 64.0D, 0.0D, 0.0F, 0.0F);
        world.method_53875(player);
        class_634 handler = new class_634();
        handler.standInAddPlayer(new class_640(player.method_7334(), 20));
        client.field_1687 = world;
        client.field_1724 = player;
        client.field_1761 = new class_636();
        client.standInSetNetworkHandler(handler);
        Out.line("event", "joined world");
    }

    private void leave() {
        voice.disconnect();
        client.field_1724 = null;
        client.field_1687 = null;
        client.field_1761 = null;
        client.field_1765 = null;
        client.field_1692 = null;
        client.standInSetNetworkHandler(null);
        Out.line("event", "left world");
    }

    /**
     * One client tick: tick events start, the open screen ticks, key presses are handled (use on
     * an entity, open the chat), the world ticks its entities (effects count down), tick events end,
     * Jade's tick handler runs.
     */
    private void tick() {
        client.standInRunTasks();
        ClientTickEvents.START_CLIENT_TICK.standInListeners().forEach(listener -> listener.onStartTick(client));
        if (client.field_1755 != null) client.field_1755.method_25393();
        client.field_1705.standInTick();
        while (client.field_1690.field_1904.method_1436()) {
            if (client.field_1724 != null && client.field_1755 == null) useOnTarget();
        }
        while (client.field_1690.standInChatKey.method_1436()) {
            if (client.field_1755 == null) client.method_1507(new class_408(""));
        }
        if (client.field_1687 != null) client.field_1687.standInTick();
        ClientTickEvents.END_CLIENT_TICK.standInListeners().forEach(listener -> listener.onEndTick(client));
        WailaTickHandler.standInInstance().tickClient();
    }

    /** The use key on what is under the crosshair: Fabric's use-entity or use-block event. */
    private void useOnTarget() {
        client.standInGameRenderer.standInUpdateTarget(FRAME.standInTickDelta());
        if (client.field_1765.method_17783() == class_239.class_240.standInBlock) {
            // Every listener is called and its result ignored, for blocks here and for entities
            // below, where Fabric's event invoker stops at the first listener whose result is not
            // PASS.
            for (UseBlockCallback callback : UseBlockCallback.EVENT.standInListeners()) {
                callback.interact(client.field_1724, client.field_1687, class_1268.field_5808, client.field_1765);
            }
        }
        if (!(client.field_1765 instanceof class_3966 hit)) return;
        for (UseEntityCallback callback : UseEntityCallback.EVENT.standInListeners()) {
            callback.interact(client.field_1724, client.field_1687, class_1268.field_5808, hit.method_17782(), hit);
        }
    }

    private void renderScreen() {
        if (client.field_1755 == null) {
            Out.line("screen", "none");
            return;
        }
        client.field_1755.method_25394(new class_332(), mouseX, mouseY, FRAME.standInTickDelta());
    }

    private void renderWorld() {
        if (client.field_1687 == null) {
            Out.line("event", "no world");
            return;
        }
        client.standInGameRenderer.standInRenderWorld(FRAME);
    }

    /** Opens the config screen that the mod's ModMenu entry point makes. */
    private void openConfig(String modId) throws ReflectiveOperationException {
        ModContainer mod = FabricLoader.getInstance().getModContainer(modId).orElse(null);
        List<String> entrypoints = mod == null ? List.of() : mod.getMetadata().standInEntrypoints("modmenu");
        if (entrypoints.isEmpty()) {
            Out.line("event", "no config screen for " + modId);
            return;
        }
        Class<?> type = entrypoint(modId, entrypoints.getFirst());
        if (type == null) return;
        ModMenuApi api = (ModMenuApi) type.getDeclaredConstructor().newInstance();
        client.method_1507(api.getModConfigScreenFactory().create(client.field_1755));
    }

    /** The server gives the player the marker effect; 0 ticks takes it away. */
    private void effect(String[] args) {
        int amplifier = Integer.parseInt(args[0]);
        int ticks = Integer.parseInt(args[1]);
        if (ticks <= 0) {
            client.field_1724.standInRemoveEffect(class_1294.field_5926);
            Out.line("event", "effect " + class_1294.field_5926 + " removed");
            return;
        }
        client.field_1724.method_6092(new class_1293(class_1294.field_5926, ticks, amplifier, false, false, false));
        Out.line("event", "effect " + class_1294.field_5926 + " amplifier " + amplifier + " for " + ticks + " ticks");
    }

    private void item(String name) {
        boolean empty = name.isBlank() || name.equals("empty");
        client.field_1724.standInSetMainHand(empty ? class_1799.field_8037 : class_1799.standInNamed(name));
        Out.line("event", "holding " + client.field_1724.method_6047());
    }

    /** The player turns to this yaw and pitch (pitch 90 looks straight down). */
    private void look(String[] args) {
        class_746 player = client.field_1724;
        player.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), Float.parseFloat(args[0]), Float.parseFloat(args[1]));
        Out.line("event", "looking yaw " + args[0] + " pitch " + args[1]);
    }

    /**
     * A key binding by its translation key (key.use), or a raw key as key.keyboard.NAME, goes down
     * or up; a raw key also moves the bindings bound to it.
     */
    private void key(String name, boolean down) {
        class_304 binding = class_304.standInByKey(name);
        int code = binding != null ? binding.standInCode() : GLFW.standInKeyCode(name);
        if (binding == null && code < 0) {
            Out.line("event", "unknown key " + name);
            return;
        }
        if (binding != null) binding.standInSetPressed(down);
        if (code >= 0) {
            GLFW.standInKey(code, down);
            for (class_304 other : class_304.standInAll()) {
                if (other != binding && other.standInCode() == code) other.standInSetPressed(down);
            }
        }
        // The player sneaks while the sneak key is held, as the game's input makes it.
        if (client.field_1724 != null) client.field_1724.standInSetSneaking(client.field_1690.field_1832.method_1434());
    }

    /** The modifier bits of the modifier keys held down. */
    private int modifiers() {
        return held(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT, GLFW.GLFW_MOD_SHIFT)
                | held(GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL, GLFW.GLFW_MOD_CONTROL)
                | held(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT, GLFW.GLFW_MOD_ALT);
    }

    private static int held(int left, int right, int bit) {
        return GLFW.glfwGetKey(0L, left) == GLFW.GLFW_PRESS || GLFW.glfwGetKey(0L, right) == GLFW.GLFW_PRESS ? bit : 0;
    }

    /** Modifier bits written as ctrl, alt and shift joined by +, or as a number. */
    private static int modifiers(String text) {
        if (text.matches("\\d+")) return Integer.parseInt(text);
        int bits = 0;
        for (String name : text.split("\\+")) {
            bits |= switch (name) {
                case "ctrl" -> GLFW.GLFW_MOD_CONTROL;
                case "alt" -> GLFW.GLFW_MOD_ALT;
                case "shift" -> GLFW.GLFW_MOD_SHIFT;
                default -> throw new IllegalArgumentException("Unknown modifier " + name);
            };
        }
        return bits;
    }

    /**
     * A mouse click on the open screen: x, y, button (0 left, 1 right), modifiers (ctrl+shift ...
     * or bits; the modifier keys held when left out).
     */
    private void click(String[] args) {
        mouseX = Integer.parseInt(args[0]);
        mouseY = Integer.parseInt(args[1]);
        int button = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        int mods = args.length > 3 ? modifiers(args[3]) : modifiers();
        class_437 screen = client.field_1755;
        if (screen == null) {
            Out.line("event", "no screen to click");
            return;
        }
        GLFW.standInButton(button, true);
        // Clicks are never reported as double clicks, and the button is held down only while the
        // screen handles the click.
        screen.method_25402(new class_11909(mouseX, mouseY, button, mods), false);
        GLFW.standInButton(button, false);
    }

    /** The mouse wheel turns over the open screen at x, y: amount steps, up when positive. */
    private void scroll(String[] args) {
        mouseX = Integer.parseInt(args[0]);
        mouseY = Integer.parseInt(args[1]);
        if (client.field_1755 == null) {
            Out.line("event", "no screen to scroll");
            return;
        }
        client.field_1755.method_25401(mouseX, mouseY, 0.0D, Double.parseDouble(args[2]));
    }

    /** A key pressed on the open screen, named as in GLFW (enter, escape, v, key.keyboard.1). */
    private void press(String name) {
        int code = GLFW.standInKeyCode(name);
        if (code < 0) {
            Out.line("event", "unknown key " + name);
        } else if (client.field_1755 != null) {
            // The scancode is always 0 here, where GLFW passes the key's platform scancode.
            client.field_1755.method_25404(new class_11908(code, 0, modifiers()));
        }
    }

    /** Another player appears nearby and in the player list, wearing the armour pieces named after its position. */
    private void player(String[] args) {
        String name = args[0];
        class_745 other = new class_745(client.field_1687, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        other.method_5808(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]), 0.0F, 0.0F);
        for (int i = 4; i < args.length; i++) other.standInArmor().add(class_1799.standInNamed(args[i]));
        client.field_1687.method_53875(other);
        client.method_1562().standInAddPlayer(new class_640(other.method_7334(), 50));
        Out.line("event", "player " + name + " at " + args[1] + " " + args[2] + " " + args[3]);
    }

    /** The server makes that player invisible, or puts it into spectator mode. */
    private void playerState(String state, String name) {
        for (class_742 player : client.field_1687.method_18456()) {
            if (!player.method_5477().getString().equals(name)) continue;
            if (state.equals("invisible")) player.standInSetInvisible(true);
            else player.standInSetSpectator(true);
            Out.line("event", "player " + name + " " + state);
        }
    }

    /** The server shows a dialog of its own: a title and buttons, as the game's dialog screen. */
    private void dialog(String[] parts) {
        class_11473 screen = new class_11473(class_2561.method_43470(parts[0]));
        for (int i = 1; i < parts.length; i++) screen.standInAddButton(class_2561.method_43470(parts[i]));
        client.method_1507(screen);
    }

    /** A player added with the player action climbs onto the local player and rides it. */
    private void ride(String name) {
        for (class_742 other : client.field_1687.method_18456()) {
            if (other != client.field_1724 && other.method_5477().getString().equals(name)) {
                other.standInStartRiding(client.field_1724);
                Out.line("event", name + " rides the player");
                return;
            }
        }
        Out.line("event", "no player " + name);
    }

    /** A command typed into the chat screen: the chat opens, the command runs, the chat closes. */
    private void typedCommand(String text) {
        if (!(client.field_1755 instanceof class_408)) client.method_1507(new class_408(""));
        command(text);
        client.method_1507(null);
    }

    private void command(String text) {
        FabricClientCommandSource source = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                client.field_1705.method_1743().method_1812(message);
            }

            @Override
            public void sendError(class_2561 message) {
                // Errors reach the chat exactly as feedback does, where Fabric's client command
                // source shows them in red.
                client.field_1705.method_1743().method_1812(message);
            }

            @Override
            public class_310 getClient() {
                return client;
            }
        };
        try {
            commands.execute(text, source);
        } catch (CommandSyntaxException exception) {
            // A syntax error is printed directly as a chat line instead of going through the chat
            // HUD like feedback.
            Out.line("chat", exception.getMessage());
        }
    }

    /** F2: the game saves a screenshot; its messages reach the chat on the client thread. */
    private void screenshot() {
        class_318.method_1659(client.field_1697.toFile(), client.method_22683().standInFramebuffer(),
                message -> client.execute(() -> client.field_1705.method_1743().method_1812(message)));
    }

    /** Real time passes; tasks that other threads hand to the client run meanwhile. */
    private void waitFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            client.standInRunTasks();
            Thread.sleep(Math.min(10, Math.max(1, end - System.currentTimeMillis())));
        }
        client.standInRunTasks();
    }
}

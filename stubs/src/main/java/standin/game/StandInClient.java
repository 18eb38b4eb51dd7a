package standin.game;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;

/**
 * The stand-in client: plays the game and the Fabric loader. It starts the mods' client entry
 * points, then performs one action a line and prints what a player would see or a server would
 * receive. See the README for the actions.
 */
public final class StandInClient {
    private final class_310 client;
    private final VoiceHost voice = new VoiceHost();
    private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    private VoiceServer voiceServer;
    private int mouseX;
    private int mouseY;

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
                ClientModInitializer initializer = (ClientModInitializer) Class.forName(entrypoint)
                        .getDeclaredConstructor().newInstance();
                initializer.onInitializeClient();
            }
            Out.line("event", "mod " + mod.getMetadata().getId() + " " + mod.getMetadata().getVersion().getFriendlyString() + " started");
        }
        for (ClientCommandRegistrationCallback callback : ClientCommandRegistrationCallback.EVENT.standInListeners()) {
            callback.register(commands, new net.minecraft.class_7157() {
            });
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
            case "command" -> command(rest);
            case "payload" -> {
                String[] parts = rest.split(" ", 2);
                String[] id = parts[0].split(":", 2);
                if (!ClientPlayNetworking.standInReceive(class_2960.method_60655(id[0], id[1]), parts.length > 1 ? parts[1] : "")) {
                    Out.line("event", "no receiver for " + parts[0]);
                }
            }
            case "wait" -> waitFor(Long.parseLong(rest));
            case "chat" -> client.field_1705.method_1743().method_1812(class_2561.method_43470(rest));
            case "screenshot" -> screenshot();
            case "key" -> key(rest);
            case "click" -> click(rest.split(" "));
            case "press" -> press(rest);
            case "screen" -> screen();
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

    private void join() {
        client.field_1687 = new class_638();
        client.field_1724 = new class_746();
        Out.line("event", "joined world");
    }

    private void leave() {
        voice.disconnect();
        client.field_1724 = null;
        client.field_1687 = null;
        Out.line("event", "left world");
    }

    private void tick() {
        client.standInRunTasks();
        ClientTickEvents.START_CLIENT_TICK.standInListeners().forEach(listener -> listener.onStartTick(client));
        while (client.field_1690.field_1890.method_1436()) {
            if (client.field_1755 == null) client.method_1507(new class_408(""));
        }
        ClientTickEvents.END_CLIENT_TICK.standInListeners().forEach(listener -> listener.onEndTick(client));
    }

    private void command(String text) {
        FabricClientCommandSource source = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                client.field_1705.method_1743().method_1812(message);
            }

            @Override
            public void sendError(class_2561 message) {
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
            Out.line("chat", exception.getMessage());
        }
    }

    /** F2: the game saves a screenshot; its messages reach the chat on the client thread. */
    private void screenshot() {
        class_318.method_1659(client.field_1697.toFile(), client.method_22683().standInFramebuffer(),
                message -> client.execute(() -> client.field_1705.method_1743().method_1812(message)));
    }

    /** The player presses and releases the key of a binding, named by its translation key. */
    private void key(String name) {
        class_304 binding = class_304.standInFind(name);
        if (binding == null) {
            Out.line("event", "no key binding " + name);
            return;
        }
        binding.standInPress();
    }

    /** A click on the open screen: x y [button: 0 left, 1 right] [modifiers: ctrl, alt, shift joined by +]. */
    private void click(String[] words) {
        mouseX = Integer.parseInt(words[0]);
        mouseY = Integer.parseInt(words[1]);
        int button = words.length > 2 ? Integer.parseInt(words[2]) : 0;
        int modifiers = 0;
        if (words.length > 3) {
            for (String modifier : words[3].split("\\+")) {
                modifiers |= switch (modifier) {
                    case "ctrl" -> GLFW.GLFW_MOD_CONTROL;
                    case "alt" -> GLFW.GLFW_MOD_ALT;
                    case "shift" -> GLFW.GLFW_MOD_SHIFT;
                    default -> throw new IllegalArgumentException("Unknown modifier " + modifier);
                };
            }
        }
        if (client.field_1755 == null) {
            Out.line("event", "no screen to click");
            return;
        }
        client.field_1755.method_25402(new class_11909(mouseX, mouseY, button, modifiers), false);
    }

    /** A key pressed on the open screen: escape, enter, tab, backspace, or a letter or digit. */
    private void press(String key) {
        int code = switch (key) {
            case "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            default -> Character.toUpperCase(key.charAt(0));
        };
        if (client.field_1755 != null) client.field_1755.method_25404(new class_11908(code));
    }

    /** Renders the open screen with the mouse where it last clicked. */
    private void screen() {
        if (client.field_1755 == null) {
            Out.line("screen", "none");
            return;
        }
        client.field_1755.method_25394(new class_332(), mouseX, mouseY, 0f);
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

/*
 * Keeps the server list as a JSON array in servers.json, where Minecraft uses NBT in servers.dat;
 * a save also prints each name and address.
 */
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.game.Out;

/** Stand-in for Minecraft's server list, kept as servers.json in the game folder. */
public class class_641 {
    private final Path file;
    private final List<class_642> servers = new ArrayList<>();

    public class_641(class_310 client) {
        this.file = client.field_1697.resolve("servers.json");
    }

    /** Loads the list from the file. */
    public void method_2981() {
        servers.clear();
        if (!Files.isRegularFile(file)) return;
        try {
            for (var element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                JsonObject server = element.getAsJsonObject();
                class_642 info = new class_642(server.get("name").getAsString(), server.get("ip").getAsString(), class_642.class_8678.field_45611);
                if (server.has("icon")) info.method_49305(Base64.getDecoder().decode(server.get("icon").getAsString()));
                servers.add(info);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Saves the list to the file. */
    public void method_2987() {
        JsonArray list = new JsonArray();
        for (class_642 info : servers) {
            JsonObject server = new JsonObject();
            server.addProperty("name", info.field_3752);
            server.addProperty("ip", info.standInAddress);
            if (info.method_49306() != null) server.addProperty("icon", Base64.getEncoder().encodeToString(info.method_49306()));
            list.add(server);
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, list.toString());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        StringBuilder names = new StringBuilder();
        for (class_642 info : servers) names.append(names.isEmpty() ? "" : ", ").append(info.field_3752).append(" (").append(info.standInAddress).append(')');
        Out.line("file", file.getFileName() + " " + names);
    }

    public class_642 method_44295(String address) {
        for (class_642 info : servers) {
            if (info.standInAddress.equals(address)) return info;
        }
        return null;
    }

    /** Adds a server at the end of the list. */
    public void method_2988(class_642 info, boolean hidden) {
        // The hidden flag is ignored; Minecraft puts a hidden server in a separate hidden list.
        servers.add(info);
    }
}

/*
 * Declares the client's custom network payloads, each a record wrapping one string. Every record
 * pairs a namespaced identifier under spaosi_core or spaosi_dls with a codec built from its
 * private write and read methods. Its method_56479 returns that identifier, so the networking
 * layer can match a packet to the right codec. The cap passed to write bounds what may be sent,
 * and the cap passed to read bounds what is accepted.
 */
package online.albevan.spaosi.dls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

@Environment(EnvType.CLIENT)
public final class SpaosiBridgePayloads {
    /**
     * No instances are made; the class serves only as a namespace for the nested payload records.
     */
    private SpaosiBridgePayloads() {
    }

    @Environment(EnvType.CLIENT)
    public record DialogOpenPayload(String json) implements class_8710 {
        /**
         * Identifier spaosi_core:dialog_open. The core namespace is shared by the dialog, bridge
         * hello and nameplate payloads, while the moss, recipe, mushroom and animal payloads use
         * spaosi_dls.
         */
        public static final class_9154<DialogOpenPayload> ID = new class_9154(class_2960.method_60655("spaosi_core", "dialog_open"));
        /**
         * method_56484 combines the write and read pair into one codec; write takes the payload
         * first and the buffer second, matching the reference order given here.
         */
        public static final class_9139<class_9129, DialogOpenPayload> CODEC = class_8710.method_56484(DialogOpenPayload::write, DialogOpenPayload::read);

        private static void write(DialogOpenPayload payload, class_9129 buf) {
            // Caps the string at 32767 characters; a longer string makes the write fail rather
            // than being cut short.
            buf.method_10788(payload.json, 32767);
        }

        private static DialogOpenPayload read(class_9129 buf) {
            // Reads with the same 32767 cap the writer used, so any string this record sent is
            // accepted on decode.
            return new DialogOpenPayload(buf.method_10800(32767));
        }

        /**
         * Returns the static ID, so every instance reports the same identifier whatever string it
         * holds.
         */
        public class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    @Environment(EnvType.CLIENT)
    public record DialogResponsePayload(String json) implements class_8710 {
        public static final class_9154<DialogResponsePayload> ID = new class_9154(class_2960.method_60655("spaosi_core", "dialog_response"));
        public static final class_9139<class_9129, DialogResponsePayload> CODEC = class_8710.method_56484(DialogResponsePayload::write, DialogResponsePayload::read);

        private static void write(DialogResponsePayload payload, class_9129 buf) {
            buf.method_10788(payload.json, 32767);
        }

        private static DialogResponsePayload read(class_9129 buf) {
            return new DialogResponsePayload(buf.method_10800(32767));
        }

        public class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    @Environment(EnvType.CLIENT)
    public record BridgeHelloPayload(String version) implements class_8710 {
        public static final class_9154<BridgeHelloPayload> ID = new class_9154(class_2960.method_60655("spaosi_core", "bridge_hello"));
        public static final class_9139<class_9129, BridgeHelloPayload> CODEC = class_8710.method_56484(BridgeHelloPayload::write, BridgeHelloPayload::read);

        private static void write(BridgeHelloPayload payload, class_9129 buf) {
            buf.method_10788(payload.version, 256);
        }

        private static BridgeHelloPayload read(class_9129 buf) {
            return new BridgeHelloPayload(buf.method_10800(256));
        }

        public class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    @Environment(EnvType.CLIENT)
    public record NameplateSyncPayload(String json) implements class_8710 {
        public static final class_9154<NameplateSyncPayload> ID = new class_9154(class_2960.method_60655("spaosi_core", "nameplate_sync"));
        public static final class_9139<class_9129, NameplateSyncPayload> CODEC = class_8710.method_56484(NameplateSyncPayload::write, NameplateSyncPayload::read);

        private static void write(NameplateSyncPayload payload, class_9129 buf) {
            buf.method_10788(payload.json, 32767);
        }

        private static NameplateSyncPayload read(class_9129 buf) {
            return new NameplateSyncPayload(buf.method_10800(32767));
        }

        public class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    @Environment(EnvType.CLIENT)
    public record MossSyncPayload(String data) implements class_8710 {
        public static final class_9154<MossSyncPayload> ID = new class_9154(class_2960.method_60655("spaosi_dls", "moss_sync"));
        public static final class_9139<class_9129, MossSyncPayload> CODEC = class_8710.method_56484(MossSyncPayload::write, MossSyncPayload::read);

        private static void write(MossSyncPayload payload, class_9129 buf) {
            buf.method_10788(payload.data, 32767);
        }

        private static MossSyncPayload read(class_9129 buf) {
            return new MossSyncPayload(buf.method_10800(32767));
        }

        public class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    @Environment(EnvType.CLIENT)
    public record MossPullPayload(String data) implements class_8710 {
        public static final class_9154<MossPullPayload> ID = new class_9154(class_2960.method_60655("spaosi_dls", "moss_pull"));
        public static final class_9139<class_9129, MossPullPayload> CODEC = class_8710.method_56484(MossPullPayload::write, MossPullPayload::read);

        private static void write(MossPullPayload payload, class_9129 buf) {
            buf.method_10788(payload.data, 256);
        }

        private static MossPullPayload read(class_9129 buf) {
            return new MossPullPayload(buf.method_10800(256));
        }

        public class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    @Environment(EnvType.CLIENT)
    public record RecipeOpenPayload(String data) implements class_8710 {
        public static final class_9154<RecipeOpenPayload> ID = new class_9154(class_2960.method_60655("spaosi_dls", "recipe_open"));
        public static final class_9139<class_9129, RecipeOpenPayload> CODEC = class_8710.method_56484(RecipeOpenPayload::write, RecipeOpenPayload::read);

        private static void write(RecipeOpenPayload payload, class_9129 buf) {
            buf.method_10788(payload.data, 32767);
        }

        private static RecipeOpenPayload read(class_9129 buf) {
            return new RecipeOpenPayload(buf.method_10800(32767));
        }

        public class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    @Environment(EnvType.CLIENT)
    public record RecipeHelloPayload(String version) implements class_8710 {
        public static final class_9154<RecipeHelloPayload> ID = new class_9154(class_2960.method_60655("spaosi_dls", "recipe_hello"));
        public static final class_9139<class_9129, RecipeHelloPayload> CODEC = class_8710.method_56484(RecipeHelloPayload::write, RecipeHelloPayload::read);

        private static void write(RecipeHelloPayload payload, class_9129 buf) {
            buf.method_10788(payload.version, 256);
        }

        private static RecipeHelloPayload read(class_9129 buf) {
            return new RecipeHelloPayload(buf.method_10800(64));
        }

        public class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    @Environment(EnvType.CLIENT)
    public record MushroomSyncPayload(String data) implements class_8710 {
        public static final class_9154<MushroomSyncPayload> ID = new class_9154(class_2960.method_60655("spaosi_dls", "mushroom_sync"));
        public static final class_9139<class_9129, MushroomSyncPayload> CODEC = class_8710.method_56484(MushroomSyncPayload::write, MushroomSyncPayload::read);

        private static void write(MushroomSyncPayload payload, class_9129 buf) {
            buf.method_10788(payload.data, 32767);
        }

        private static MushroomSyncPayload read(class_9129 buf) {
            return new MushroomSyncPayload(buf.method_10800(32767));
        }

        public class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    @Environment(EnvType.CLIENT)
    public record AnimalInputPayload(String data) implements class_8710 {
        public static final class_9154<AnimalInputPayload> ID = new class_9154(class_2960.method_60655("spaosi_dls", "animal_input"));
        public static final class_9139<class_9129, AnimalInputPayload> CODEC = class_8710.method_56484(AnimalInputPayload::write, AnimalInputPayload::read);

        private static void write(AnimalInputPayload payload, class_9129 buf) {
            buf.method_10788(payload.data, 512);
        }

        private static AnimalInputPayload read(class_9129 buf) {
            return new AnimalInputPayload(buf.method_10800(512));
        }

        /**
         * Like every record here, it returns its own static ID so the packet routes to this codec.
         */
        public class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }
}

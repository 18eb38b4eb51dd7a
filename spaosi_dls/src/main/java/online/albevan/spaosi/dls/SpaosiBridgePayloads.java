/*
 * Declares one record per custom network channel, each wrapping a single string component named
 * json, data or version. Every record pairs a static ID, built from a namespace and a path, with a
 * static CODEC built from its private write and read methods, and method_56479 returns that same
 * ID from any instance. write hands the string and a length cap to the buffer, and read hands the
 * same cap back when it rebuilds the record. Caps range from 256 up to 32767 characters and are
 * written as literals in each method rather than as shared constants, so changing one channel's
 * cap means editing two lines.
 */
package online.albevan.spaosi.dls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * These are the custom payload records exchanged with the server. Each one carries a single string
 * and pairs a namespaced ID with a codec that writes and reads that string under a fixed maximum
 * length. The ID and the length limit of each record must agree with the other side of the
 * connection.
 */
@Environment(EnvType.CLIENT)
public final class SpaosiBridgePayloads {
    /**
     * This class only holds the nested records and is never instantiated.
     */
    private SpaosiBridgePayloads() {
    }

    /**
     * Carries nameplate sync text in the json field, up to 32767 characters.
     */
    @Environment(EnvType.CLIENT)
    public record NameplateSyncPayload(String json) implements class_8710
    {
        /**
         * The namespace and path must match the ID used on the other side of the connection for
         * this channel.
         */
        public static final class_8710.class_9154<NameplateSyncPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("spaosi_core", "nameplate_sync"));
        /**
         * The codec pairs the write and read methods below, so both must handle the string in the
         * same form.
         */
        public static final class_9139<class_9129, NameplateSyncPayload> CODEC = class_8710.method_56484(NameplateSyncPayload::write, NameplateSyncPayload::read);

        /**
         * Passes the json component straight to the buffer; nothing here shortens or checks the
         * text, so keeping it under 32767 is left to whoever builds the payload.
         */
        private static void write(NameplateSyncPayload payload, class_9129 buf) {
            // The same 32767 limit appears in write and read, so anything this side writes can be
            // read back. Change both together.
            buf.method_10788(payload.json, 32767);
        }

        /**
         * The canonical constructor is the only way back into the record, so the string read from
         * the buffer becomes the json component as it is.
         */
        private static NameplateSyncPayload read(class_9129 buf) {
            return new NameplateSyncPayload(buf.method_10800(32767));
        }

        /**
         * Returns the shared ID, which identifies this payload type when it is sent or received.
         */
        public class_8710.class_9154<? extends class_8710> method_56479() {
            // Returning the static ID rather than a new object means every instance of this record
            // reports the identical ID held in the field above.
            return ID;
        }
    }

    /**
     * Same shape as NameplateSyncPayload: the text lives in json and both directions use 32767, so
     * the two JSON records in spaosi_core differ only in their ID path.
     */
    @Environment(EnvType.CLIENT)
    public record ArmorVisibilitySyncPayload(String json) implements class_8710
    {
        /**
         * This payload uses the spaosi_core namespace like the nameplate payload, unlike the
         * spaosi_dls payloads that follow it.
         */
        public static final class_8710.class_9154<ArmorVisibilitySyncPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("spaosi_core", "armor_visibility_sync"));
        /**
         * Built from method references to the private write and read below, so a change to either
         * method's signature must be matched here.
         */
        public static final class_9139<class_9129, ArmorVisibilitySyncPayload> CODEC = class_8710.method_56484(ArmorVisibilitySyncPayload::write, ArmorVisibilitySyncPayload::read);

        private static void write(ArmorVisibilitySyncPayload payload, class_9129 buf) {
            // The cap is repeated literally; if it is raised here, the read below must be raised
            // with it.
            buf.method_10788(payload.json, 32767);
        }

        private static ArmorVisibilitySyncPayload read(class_9129 buf) {
            return new ArmorVisibilitySyncPayload(buf.method_10800(32767));
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * Unlike the two records above, the component is named data, so callers read it through data()
     * rather than json().
     */
    @Environment(EnvType.CLIENT)
    public record MossSyncPayload(String data) implements class_8710
    {
        /**
         * The moss, homelander, recipe, mushroom, snus, animal, women quick tool and card payloads
         * all sit under the spaosi_dls namespace.
         */
        public static final class_8710.class_9154<MossSyncPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("spaosi_dls", "moss_sync"));
        /**
         * CODEC is a static field initialised after ID, so both exist before any instance of the
         * record is encoded.
         */
        public static final class_9139<class_9129, MossSyncPayload> CODEC = class_8710.method_56484(MossSyncPayload::write, MossSyncPayload::read);

        private static void write(MossSyncPayload payload, class_9129 buf) {
            buf.method_10788(payload.data, 32767);
        }

        private static MossSyncPayload read(class_9129 buf) {
            return new MossSyncPayload(buf.method_10800(32767));
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * moss_pull and moss_sync are separate channels because each record has its own path, even
     * though both wrap a data string.
     */
    @Environment(EnvType.CLIENT)
    public record MossPullPayload(String data) implements class_8710
    {
        public static final class_8710.class_9154<MossPullPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("spaosi_dls", "moss_pull"));
        /**
         * Refers to the 256-limited write and read below, not to the 32767 pair of
         * MossSyncPayload, so the two codecs are not interchangeable.
         */
        public static final class_9139<class_9129, MossPullPayload> CODEC = class_8710.method_56484(MossPullPayload::write, MossPullPayload::read);

        /**
         * The pull payload is capped at 256 characters, far below the 32767 of the moss sync
         * payload.
         */
        private static void write(MossPullPayload payload, class_9129 buf) {
            buf.method_10788(payload.data, 256);
        }

        private static MossPullPayload read(class_9129 buf) {
            return new MossPullPayload(buf.method_10800(256));
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            // The ID returned here names the moss_pull path, so a pull is never mistaken for a
            // moss sync.
            return ID;
        }
    }

    /**
     * The laser payload takes the large 32767 cap, while its sibling HomelanderKeyPayload below
     * takes 256. For example, a 300-character string fits here but not in a key payload.
     */
    @Environment(EnvType.CLIENT)
    public record HomelanderLaserPayload(String data) implements class_8710
    {
        /**
         * Shares the homelander_ prefix with the key channel, but the full path differs, so the
         * two are distinct IDs.
         */
        public static final class_8710.class_9154<HomelanderLaserPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("spaosi_dls", "homelander_laser"));
        public static final class_9139<class_9129, HomelanderLaserPayload> CODEC = class_8710.method_56484(HomelanderLaserPayload::write, HomelanderLaserPayload::read);

        private static void write(HomelanderLaserPayload payload, class_9129 buf) {
            buf.method_10788(payload.data, 32767);
        }

        private static HomelanderLaserPayload read(class_9129 buf) {
            return new HomelanderLaserPayload(buf.method_10800(32767));
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * The key channel is the smaller of the two homelander records; its data must stay within 256
     * characters on both sides.
     */
    @Environment(EnvType.CLIENT)
    public record HomelanderKeyPayload(String data) implements class_8710
    {
        public static final class_8710.class_9154<HomelanderKeyPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("spaosi_dls", "homelander_key"));
        public static final class_9139<class_9129, HomelanderKeyPayload> CODEC = class_8710.method_56484(HomelanderKeyPayload::write, HomelanderKeyPayload::read);

        private static void write(HomelanderKeyPayload payload, class_9129 buf) {
            // The key payload is capped at 256 characters in both write and read.
            buf.method_10788(payload.data, 256);
        }

        private static HomelanderKeyPayload read(class_9129 buf) {
            // Reads with the same 256 used in write, so a key string written by this side can be
            // read back by this method.
            return new HomelanderKeyPayload(buf.method_10800(256));
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * recipe_open allows 32767 characters, while its sibling recipe_hello below is limited to 256.
     */
    @Environment(EnvType.CLIENT)
    public record RecipeOpenPayload(String data) implements class_8710
    {
        public static final class_8710.class_9154<RecipeOpenPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("spaosi_dls", "recipe_open"));
        public static final class_9139<class_9129, RecipeOpenPayload> CODEC = class_8710.method_56484(RecipeOpenPayload::write, RecipeOpenPayload::read);

        private static void write(RecipeOpenPayload payload, class_9129 buf) {
            buf.method_10788(payload.data, 32767);
        }

        private static RecipeOpenPayload read(class_9129 buf) {
            return new RecipeOpenPayload(buf.method_10800(32767));
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * Like BridgeHelloPayload, the component is named version, so code reading it calls version()
     * rather than data().
     */
    @Environment(EnvType.CLIENT)
    public record RecipeHelloPayload(String version) implements class_8710
    {
        public static final class_8710.class_9154<RecipeHelloPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("spaosi_dls", "recipe_hello"));
        public static final class_9139<class_9129, RecipeHelloPayload> CODEC = class_8710.method_56484(RecipeHelloPayload::write, RecipeHelloPayload::read);

        /**
         * The hello payload carries a version string rather than data.
         */
        private static void write(RecipeHelloPayload payload, class_9129 buf) {
            buf.method_10788(payload.version, 256);
        }

        private static RecipeHelloPayload read(class_9129 buf) {
            // The read cap matches the 256 given to write, so the hello record round-trips on this
            // side.
            return new RecipeHelloPayload(buf.method_10800(256));
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * The mushroom channel uses the same 32767 cap as the moss and snus sync records.
     */
    @Environment(EnvType.CLIENT)
    public record MushroomSyncPayload(String data) implements class_8710
    {
        public static final class_8710.class_9154<MushroomSyncPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("spaosi_dls", "mushroom_sync"));
        /**
         * Paired with the write and read of this record only; each record in this class keeps its
         * own codec.
         */
        public static final class_9139<class_9129, MushroomSyncPayload> CODEC = class_8710.method_56484(MushroomSyncPayload::write, MushroomSyncPayload::read);

        private static void write(MushroomSyncPayload payload, class_9129 buf) {
            buf.method_10788(payload.data, 32767);
        }

        private static MushroomSyncPayload read(class_9129 buf) {
            return new MushroomSyncPayload(buf.method_10800(32767));
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * Another data record with a 32767 cap; only its snus_sync path separates it from the mushroom
     * channel.
     */
    @Environment(EnvType.CLIENT)
    public record SnusSyncPayload(String data) implements class_8710
    {
        public static final class_8710.class_9154<SnusSyncPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("spaosi_dls", "snus_sync"));
        public static final class_9139<class_9129, SnusSyncPayload> CODEC = class_8710.method_56484(SnusSyncPayload::write, SnusSyncPayload::read);

        private static void write(SnusSyncPayload payload, class_9129 buf) {
            buf.method_10788(payload.data, 32767);
        }

        private static SnusSyncPayload read(class_9129 buf) {
            // The same 32767 appears in write and read, so neither half is stricter than the
            // other.
            return new SnusSyncPayload(buf.method_10800(32767));
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * Animal input sits between the small 256 caps and the large 32767 ones, at 512 characters.
     */
    @Environment(EnvType.CLIENT)
    public record AnimalInputPayload(String data) implements class_8710
    {
        public static final class_8710.class_9154<AnimalInputPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("spaosi_dls", "animal_input"));
        /**
         * The codec joins the 512-limited write and read below, so both halves agree on the cap
         * without any shared constant.
         */
        public static final class_9139<class_9129, AnimalInputPayload> CODEC = class_8710.method_56484(AnimalInputPayload::write, AnimalInputPayload::read);

        private static void write(AnimalInputPayload payload, class_9129 buf) {
            // Animal input is capped at 512 characters in both directions.
            buf.method_10788(payload.data, 512);
        }

        private static AnimalInputPayload read(class_9129 buf) {
            // Rebuilds the record with the same 512 limit given to write above.
            return new AnimalInputPayload(buf.method_10800(512));
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * The quick tool records are the only pair sharing one cap, 512, across two different paths.
     */
    @Environment(EnvType.CLIENT)
    public record WomenQuickToolOpenPayload(String data) implements class_8710
    {
        public static final class_8710.class_9154<WomenQuickToolOpenPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("spaosi_dls", "women_quick_tool_open"));
        /**
         * Changing this record's cap means editing the write and read below; the request record
         * keeps its own copy of 512.
         */
        public static final class_9139<class_9129, WomenQuickToolOpenPayload> CODEC = class_8710.method_56484(WomenQuickToolOpenPayload::write, WomenQuickToolOpenPayload::read);

        /**
         * The open and request payloads for the women quick tool each use the same 512 limit on
         * both write and read.
         */
        private static void write(WomenQuickToolOpenPayload payload, class_9129 buf) {
            buf.method_10788(payload.data, 512);
        }

        private static WomenQuickToolOpenPayload read(class_9129 buf) {
            return new WomenQuickToolOpenPayload(buf.method_10800(512));
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * Identical to WomenQuickToolOpenPayload apart from the path women_quick_tool_request, so the
     * two are told apart only by their IDs.
     */
    @Environment(EnvType.CLIENT)
    public record WomenQuickToolRequestPayload(String data) implements class_8710
    {
        public static final class_8710.class_9154<WomenQuickToolRequestPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("spaosi_dls", "women_quick_tool_request"));
        public static final class_9139<class_9129, WomenQuickToolRequestPayload> CODEC = class_8710.method_56484(WomenQuickToolRequestPayload::write, WomenQuickToolRequestPayload::read);

        private static void write(WomenQuickToolRequestPayload payload, class_9129 buf) {
            buf.method_10788(payload.data, 512);
        }

        private static WomenQuickToolRequestPayload read(class_9129 buf) {
            // Reads with 512, the same number given to write, as the open record does.
            return new WomenQuickToolRequestPayload(buf.method_10800(512));
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * The card hand channel allows the full 32767 characters, far above the 2048 of card clicks.
     */
    @Environment(EnvType.CLIENT)
    public record CardHandSyncPayload(String data) implements class_8710
    {
        public static final class_8710.class_9154<CardHandSyncPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("spaosi_dls", "card_hand_sync"));
        public static final class_9139<class_9129, CardHandSyncPayload> CODEC = class_8710.method_56484(CardHandSyncPayload::write, CardHandSyncPayload::read);

        private static void write(CardHandSyncPayload payload, class_9129 buf) {
            // Nothing limits the data before this call, so the 32767 here is the only cap applied
            // on this side.
            buf.method_10788(payload.data, 32767);
        }

        private static CardHandSyncPayload read(class_9129 buf) {
            return new CardHandSyncPayload(buf.method_10800(32767));
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * The click record is the only one capped at 2048 characters.
     */
    @Environment(EnvType.CLIENT)
    public record CardClickPayload(String data) implements class_8710
    {
        public static final class_8710.class_9154<CardClickPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("spaosi_dls", "card_click"));
        public static final class_9139<class_9129, CardClickPayload> CODEC = class_8710.method_56484(CardClickPayload::write, CardClickPayload::read);

        private static void write(CardClickPayload payload, class_9129 buf) {
            // Card clicks are capped at 2048 characters, while card hand sync allows 32767.
            buf.method_10788(payload.data, 2048);
        }

        private static CardClickPayload read(class_9129 buf) {
            // Must keep the 2048 used in write; a smaller number here would refuse strings this
            // side itself can write.
            return new CardClickPayload(buf.method_10800(2048));
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            // The returned ID names the card_click path, separate from card_hand_sync.
            return ID;
        }
    }

    /**
     * The only record with an 8192 cap; the number appears in both write and read below.
     */
    @Environment(EnvType.CLIENT)
    public record BridgeHelloPayload(String version) implements class_8710
    {
        /**
         * The bridge hello payload uses the spaosi_core namespace, and its version string may be
         * up to 8192 characters.
         */
        public static final class_8710.class_9154<BridgeHelloPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("spaosi_core", "bridge_hello"));
        public static final class_9139<class_9129, BridgeHelloPayload> CODEC = class_8710.method_56484(BridgeHelloPayload::write, BridgeHelloPayload::read);

        private static void write(BridgeHelloPayload payload, class_9129 buf) {
            // version is written with 8192, above the 256 used by RecipeHelloPayload's version.
            buf.method_10788(payload.version, 8192);
        }

        private static BridgeHelloPayload read(class_9129 buf) {
            // Reads with the same 8192 cap that write uses.
            return new BridgeHelloPayload(buf.method_10800(8192));
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * Both dialog records carry their text in a json component, like the nameplate and armor
     * records.
     */
    @Environment(EnvType.CLIENT)
    public record DialogOpenPayload(String json) implements class_8710
    {
        /**
         * Dialog open and dialog response share the spaosi_core namespace and the 32767 limit.
         */
        public static final class_8710.class_9154<DialogOpenPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("spaosi_core", "dialog_open"));
        public static final class_9139<class_9129, DialogOpenPayload> CODEC = class_8710.method_56484(DialogOpenPayload::write, DialogOpenPayload::read);

        private static void write(DialogOpenPayload payload, class_9129 buf) {
            buf.method_10788(payload.json, 32767);
        }

        private static DialogOpenPayload read(class_9129 buf) {
            // The constructor receives the string as read, with no parsing here; interpreting the
            // JSON happens elsewhere.
            return new DialogOpenPayload(buf.method_10800(32767));
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * Mirrors DialogOpenPayload field for field; only the dialog_response path separates the two
     * channels.
     */
    @Environment(EnvType.CLIENT)
    public record DialogResponsePayload(String json) implements class_8710
    {
        public static final class_8710.class_9154<DialogResponsePayload> ID = new class_8710.class_9154<>(class_2960.method_60655("spaosi_core", "dialog_response"));
        public static final class_9139<class_9129, DialogResponsePayload> CODEC = class_8710.method_56484(DialogResponsePayload::write, DialogResponsePayload::read);

        private static void write(DialogResponsePayload payload, class_9129 buf) {
            // Shares the 32767 cap with the open record, so a response can be as long as an opened
            // dialog.
            buf.method_10788(payload.json, 32767);
        }

        private static DialogResponsePayload read(class_9129 buf) {
            return new DialogResponsePayload(buf.method_10800(32767));
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            // Last record in the class; like the others, it returns its own static ID.
            return ID;
        }
    }
}

/*
 * Client-side chat commands for inspecting and steering the active MultipathUdpClient. register
 * hooks the Fabric command callback and builds the same tree under two roots, pv and pvdiag. Each
 * handler looks up PvMultipathClient.activeClient() afresh and stops with a message when none
 * exists; otherwise it reads or changes route state on that client. Handlers return 1 on success
 * and 0 when nothing was done, and the clickable buttons they emit re-enter the tree through /pv
 * commands.
 */
package ru.fennorel.plasmovoice.multipath.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;

import ru.fennorel.plasmovoice.multipath.PvMultipathClient;
import ru.fennorel.plasmovoice.multipath.net.EndpointHealth;
import ru.fennorel.plasmovoice.multipath.net.EndpointStatus;
import ru.fennorel.plasmovoice.multipath.net.MultipathUdpClient;

public final class DiagnosticsCommand {
    private DiagnosticsCommand() {
    }

    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            registerRoot(dispatcher, "pv");
            registerRoot(dispatcher, "pvdiag");
        });
    }

    /**
     * check and scan are aliases for the same action. use accepts 1..16 through Brigadier. Buttons
     * from showRoutes pass the visible number from that list, which skips unavailable routes, so
     * it can differ from the internal route number.
     */
    private static void registerRoot(CommandDispatcher<FabricClientCommandSource> dispatcher, String root) {
        dispatcher.register(ClientCommandManager.literal(root)
                .executes(context -> show(context.getSource()))
                .then(ClientCommandManager.literal("check")
                        .executes(context -> scan(context.getSource())))
                .then(ClientCommandManager.literal("scan")
                        .executes(context -> scan(context.getSource())))
                .then(ClientCommandManager.literal("routes")
                        .executes(context -> showRoutes(context.getSource())))
                .then(ClientCommandManager.literal("use")
                        .then(ClientCommandManager.argument("route", IntegerArgumentType.integer(1, 16))
                                .executes(context -> useRoute(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "route")
                                ))))
                .then(ClientCommandManager.literal("auto")
                        .executes(context -> useAuto(context.getSource()))));
    }

    /**
     * Prints a status summary: a check prompt if there is no client, a short notice while a scan
     * runs, otherwise connection state, quality and selection mode followed by a row of action
     * buttons. Returns 0 only when there is no client.
     */
    private static int show(FabricClientCommandSource source) {
        MultipathUdpClient client = PvMultipathClient.activeClient().orElse(null);
        source.sendFeedback(class_2561.method_43470("Голосовой чат")
                .method_27695(class_124.field_1075, class_124.field_1067));

        if (client == null) {
            source.sendFeedback(class_2561.method_43470("Состояние: подключение ещё не установлено.")
                    .method_27692(class_124.field_1054));
            source.sendFeedback(class_2561.method_43470("Нажмите, чтобы проверить доступные подключения: ")
                    .method_27692(class_124.field_1080)
                    .method_10852(PvMultipathClient.commandButton("Проверить", "/pv check")));
            return 0;
        }

        // While a scan runs, route and RTT values are not read or shown and the button row is
        // skipped.
        if (client.isScanRunning()) {
            source.sendFeedback(class_2561.method_43470("Состояние: идёт проверка подключений...")
                    .method_27692(class_124.field_1054));
            return 1;
        }

        int selectedRoute = client.selectedRouteNumber();
        long rtt = client.selectedRoundTripMillis();

        // Route number 0 means no route is selected; the quality and mode lines are then omitted,
        // but the button row still follows.
        if (selectedRoute == 0) {
            source.sendFeedback(class_2561.method_43470("Состояние: рабочее подключение не найдено.")
                    .method_27692(class_124.field_1061));
        } else {
            source.sendFeedback(class_2561.method_43470("Состояние: подключено")
                    .method_27692(class_124.field_1060));
            // A negative RTT means no measurement, so the millisecond suffix is left out: rtt 85
            // gives the quality name plus " — 85 мс", while rtt -1 gives only the name.
            source.sendFeedback(class_2561.method_43470("Качество: " + MultipathUdpClient.qualityName(rtt)
                            + (rtt < 0L ? "" : " — " + rtt + " мс"))
                    .method_27692(qualityColor(rtt)));
            // A manualPort of 0 is reported as automatic selection; any other value is reported as
            // a manual choice.
            source.sendFeedback(class_2561.method_43470(client.manualPort() == 0
                            ? "Выбор подключения: автоматический"
                            : "Выбор подключения: ручной")
                    .method_27692(class_124.field_1080));
        }

        source.sendFeedback(class_2561.method_43470("")
                .method_10852(PvMultipathClient.commandButton("Проверить", "/pv check"))
                .method_27693("  ")
                .method_10852(PvMultipathClient.commandButton("Варианты", "/pv routes"))
                .method_27693("  ")
                .method_10852(PvMultipathClient.commandButton("Автовыбор", "/pv auto")));
        return 1;
    }

    private static int scan(FabricClientCommandSource source) {
        MultipathUdpClient client = PvMultipathClient.activeClient().orElse(null);
        if (client == null) {
            source.sendFeedback(class_2561.method_43470("[Голосовой чат] Нет активного подключения Plasmo Voice.")
                    .method_27692(class_124.field_1054));
            return 0;
        }

        // A false return from startFullDiagnosticScan is reported as a check already in progress,
        // and nothing else is started.
        if (!client.startFullDiagnosticScan()) {
            source.sendFeedback(class_2561.method_43470("[Голосовой чат] Проверка уже выполняется.")
                    .method_27692(class_124.field_1054));
            return 0;
        }

        source.sendFeedback(class_2561.method_43470("[Голосовой чат] Начинаем проверку. Это займёт несколько секунд.")
                .method_27692(class_124.field_1060));
        return 1;
    }

    private static int showRoutes(FabricClientCommandSource source) {
        MultipathUdpClient client = PvMultipathClient.activeClient().orElse(null);
        if (client == null) {
            source.sendFeedback(class_2561.method_43470("[Голосовой чат] Нет активного подключения.")
                    .method_27692(class_124.field_1054));
            return 0;
        }

        // No list is shown while a scan runs; the user is asked to wait for it to finish.
        if (client.isScanRunning()) {
            source.sendFeedback(class_2561.method_43470("[Голосовой чат] Сначала дождитесь завершения проверки.")
                    .method_27692(class_124.field_1054));
            return 0;
        }

        // Snapshot order defines internal route numbers: the entry at index i is route i + 1,
        // which is what gets compared with selectedRouteNumber().
        List<EndpointHealth.EndpointSnapshot> routes = client.routeSelectionSnapshot();
        int selected = client.selectedRouteNumber();
        int available = 0;

        source.sendFeedback(class_2561.method_43470("Доступные подключения")
                .method_27695(class_124.field_1075, class_124.field_1067));

        for (int index = 0; index < routes.size(); index++) {
            EndpointHealth.EndpointSnapshot route = routes.get(index);
            // Only REACHABLE or ACTIVE routes are listed, and only listed routes advance the
            // visible numbering.
            if (!isAvailable(route.status())) {
                continue;
            }

            available++;
            // Each route carries two numbers: the internal one for comparison with the selection,
            // and the visible one for display and the choose button. For example, statuses
            // [REACHABLE, other, ACTIVE] give internal routes 1 and 3, shown as 1 and 2, so the
            // third route's button runs /pv use 2.
            int internalRouteNumber = index + 1;
            int visibleNumber = available;
            long rtt = route.roundTripMillis();
            String selectedMarker = internalRouteNumber == selected ? " — используется" : "";

            class_2561 line = class_2561.method_43470(visibleNumber + ". " + MultipathUdpClient.qualityName(rtt)
                            + (rtt < 0L ? "" : " — " + rtt + " мс") + selectedMarker + " ")
                    .method_27692(internalRouteNumber == selected ? class_124.field_1060 : qualityColor(rtt));

            // The route in use gets no choose button and is coloured as selected rather than by
            // its quality band.
            if (internalRouteNumber != selected) {
                line = line.method_27661().method_10852(PvMultipathClient.commandButton("Выбрать", "/pv use " + visibleNumber));
            }

            source.sendFeedback(line);
        }

        // With no available routes, a check button is offered instead of the automatic-selection
        // hint, and 0 is returned.
        if (available == 0) {
            source.sendFeedback(class_2561.method_43470("Рабочие варианты пока не найдены. ")
                    .method_27692(class_124.field_1061)
                    .method_10852(PvMultipathClient.commandButton("Проверить", "/pv check")));
            return 0;
        }

        source.sendFeedback(class_2561.method_43470("Обычно лучше оставить автоматический выбор. ")
                .method_27692(class_124.field_1080)
                .method_10852(PvMultipathClient.commandButton("Включить автовыбор", "/pv auto")));
        return 1;
    }

    private static int useRoute(FabricClientCommandSource source, int routeNumber) {
        MultipathUdpClient client = PvMultipathClient.activeClient().orElse(null);
        if (client == null) {
            source.sendFeedback(class_2561.method_43470("[Голосовой чат] Нет активного подключения.")
                    .method_27692(class_124.field_1054));
            return 0;
        }

        // The number is passed to the client unchanged; a false return is shown as the route being
        // unavailable, with a prompt to run a new check.
        if (!client.useRoute(routeNumber)) {
            source.sendFeedback(class_2561.method_43470("[Голосовой чат] Этот вариант сейчас недоступен. Запустите проверку.")
                    .method_27692(class_124.field_1061));
            return 0;
        }

        source.sendFeedback(class_2561.method_43470("[Голосовой чат] Подключение изменено. Попробуйте говорить.")
                .method_27692(class_124.field_1060));
        return 1;
    }

    private static int useAuto(FabricClientCommandSource source) {
        MultipathUdpClient client = PvMultipathClient.activeClient().orElse(null);
        if (client == null) {
            source.sendFeedback(class_2561.method_43470("[Голосовой чат] Нет активного подключения.")
                    .method_27692(class_124.field_1054));
            return 0;
        }

        // Switches back to automatic choice without a failure path, so once a client exists this
        // always returns 1.
        client.useAutomaticSelection();
        source.sendFeedback(class_2561.method_43470("[Голосовой чат] Включён автоматический выбор лучшего подключения.")
                .method_27692(class_124.field_1060));
        return 1;
    }

    private static boolean isAvailable(EndpointStatus status) {
        return status == EndpointStatus.REACHABLE || status == EndpointStatus.ACTIVE;
    }

    /**
     * Maps RTT in milliseconds to one of five colour bands: negative (unmeasured), up to 120, up
     * to 250, up to 500, and above 500. For example, 200 lands in the 121–250 band and 501 in the
     * last.
     */
    private static class_124 qualityColor(long rtt) {
        if (rtt < 0L) {
            return class_124.field_1080;
        }
        if (rtt <= 120L) {
            return class_124.field_1060;
        }
        if (rtt <= 250L) {
            return class_124.field_1077;
        }
        if (rtt <= 500L) {
            return class_124.field_1054;
        }
        return class_124.field_1061;
    }
}

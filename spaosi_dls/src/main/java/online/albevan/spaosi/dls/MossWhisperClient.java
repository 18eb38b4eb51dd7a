/*
 * Client entry point that wires the client features into one HUD callback, one end-of-tick
 * callback and a set of client commands. The HUD callback draws every overlay in a fixed sequence
 * each frame, and the tick callback advances all state. In each tick, syncFromServerMarker reads
 * the amplifier of a marker status effect on the player and starts or stops the moss, lazurite,
 * mushroom, ender and snus effects and the phantom screen before their own tick methods run. Every
 * command registered here calls a static method on SpaosiCardHandScreen.
 */
package online.albevan.spaosi.dls;

import com.mojang.brigadier.arguments.DoubleArgumentType;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class MossWhisperClient implements ClientModInitializer {
	public static final String MOD_ID = "spaosi_dls";
	/**
	 * Marker amplifiers; parseMossMarker also accepts 8 to 13 and 16 to 22 for moss, so the values
	 * from 30 upward never collide with a moss dose.
	 */
	private static final int MOSS_MARKER_NORMAL_AMPLIFIER = 6;
	private static final int MOSS_MARKER_LEGACY_BAD_AMPLIFIER = 7;
	private static final int MOSS_MARKER_BAD_AMPLIFIER = 16;
	private static final int LAZURITE_MARKER_AMPLIFIER = 30;
	private static final int MUSHROOM_MARKER_AMPLIFIER = 40;
	private static final int ENDER_MARKER_AMPLIFIER = 50;
	private static final int PHANTOM_DIALOG_MARKER_AMPLIFIER = 60;
	private static final int SNUS_MARKER_AMPLIFIER = 70;

	@Override
	public void onInitializeClient() {
		SpaosiBridgeClient.register();
		SpaosiWomenQuickToolsOverlay.register();
		// Overlays are drawn in this sequence each frame, so each is drawn after those above it
		// and SpaosiSingularityCinematic is drawn last.
		HudRenderCallback.EVENT.register((drawContext, tickCounter) -> {
			MossWhisperHud.render(drawContext);
			LazuriteDazeHud.render(drawContext);
			MushroomHazeHud.render(drawContext);
			EnderDustHud.render(drawContext);
			SnusRushHud.render(drawContext);
			ObserverTourHud.render(drawContext);
			SpaosiNameplateHud.render(drawContext, tickCounter);
			SpaosiPassportOverlay.render(drawContext);
			SpaosiRatingOverlay.render(drawContext);
			SpaosiVoteOverlay.render(drawContext);
			SpaosiTaskOverlay.render(drawContext);
			SpaosiWomenQuickToolsOverlay.render(drawContext);
			SpaosiCardHandScreen.renderHudHint(drawContext);
			SpaosiSingularityCinematic.render(drawContext);
		});
		// The marker sync runs before the effect ticks in the same pass, and the bridge tick and
		// key-binding tick run before HomelanderKeyInput reads the ability keys.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			SpaosiDefaultServers.ensure(client);
			SpaosiClientOptions.applyDefaultGuiScaleOnce(client);
			syncFromServerMarker(client);
			MossWhisperEffect.tick(client);
			LazuriteDazeEffect.tick(client);
			MushroomHazeEffect.tick(client);
			EnderDustEffect.tick(client);
			SnusRushEffect.tick(client);
			SpaosiBridgeClient.tick(client);
			SpaosiBridgeClient.tickKeyBindings(client);
			HomelanderKeyInput.tick(client);
			HomelanderLaserEffect.tick(client);
			SpaosiTerritoryRenderer.tick(client);
			SpaosiHomeSealState.tick(client);
			SpaosiPortalVisualState.tick(client);
			SpaosiExpeditionRevealState.tick(client);
			SpaosiPassportOverlay.tick();
			SpaosiRatingOverlay.tick();
			SpaosiVoteOverlay.tick();
			SpaosiTaskOverlay.tick();
			SpaosiWomenQuickToolsOverlay.tick(client);
			SpaosiVoteZoneState.tick(client);
			SpaosiAnimalPossessionClient.tick(client);
			SpaosiEdgeBarrierState.tick(client);
			SpaosiHdSkinState.tick(client);
			SpaosiCardHandScreen.tick(client);
			SpaosiSingularityCinematic.tick();
		});
		registerCommands();
	}

	/**
	 * Picks at most one client effect from the marker status effect and stops the others. With no
	 * player, all effect, task, vote and cinematic state is cleared.
	 */
	private static void syncFromServerMarker(class_310 client) {
		if (client.field_1724 == null) {
			SpaosiArmorVisibilityState.clear();
			MossWhisperEffect.stopIfServerControlled();
			LazuriteDazeEffect.stopIfServerControlled();
			MushroomHazeEffect.stopIfServerControlled();
			EnderDustEffect.stopIfServerControlled();
			SnusRushEffect.stopIfServerControlled();
			HomelanderLaserEffect.clear();
			SpaosiTaskOverlay.clear();
			SpaosiVoteOverlay.clear();
			SpaosiSingularityCinematic.clear();
			PhantomAshScreen.tickMarker(client, false);
			return;
		}

		// The server selects the client-side effect through the amplifier of a marker status effect.
		class_1293 marker = client.field_1724.method_6112(class_1294.field_5926);
		if (marker != null) {
			int amplifier = marker.method_5578();
			int durationTicks = marker.method_5584();

			// A marker with no remaining duration is treated as absent, and control falls through
			// to the checks after this block.
			if (durationTicks > 0) {
				// The phantom dialog returns before stopping anything, so any effect already
				// running is left untouched while this marker lasts.
				if (amplifier == PHANTOM_DIALOG_MARKER_AMPLIFIER) {
					PhantomAshScreen.tickMarker(client, true);
					return;
				}

				// Each branch below stops the four other effects, passes false to PhantomAshScreen
				// and syncs its own effect with a fixed strength: snus power 3, ender 1.30,
				// lazurite 0.86, mushroom 1.20, and moss from the dose.
				if (amplifier == SNUS_MARKER_AMPLIFIER) {
					MossWhisperEffect.stopIfServerControlled();
					LazuriteDazeEffect.stopIfServerControlled();
					MushroomHazeEffect.stopIfServerControlled();
					EnderDustEffect.stopIfServerControlled();
					PhantomAshScreen.tickMarker(client, false);
					// The fixed 3 and true are passed again on every tick the marker lasts; only
					// the duration comes from the marker.
					SnusRushEffect.syncFromServer(durationTicks, 3, true);
					return;
				}

				if (amplifier == ENDER_MARKER_AMPLIFIER) {
					MossWhisperEffect.stopIfServerControlled();
					LazuriteDazeEffect.stopIfServerControlled();
					MushroomHazeEffect.stopIfServerControlled();
					SnusRushEffect.stopIfServerControlled();
					EnderDustEffect.syncFromServer(durationTicks, 1.30F);
					PhantomAshScreen.tickMarker(client, false);
					return;
				}

				if (amplifier == LAZURITE_MARKER_AMPLIFIER) {
					MossWhisperEffect.stopIfServerControlled();
					MushroomHazeEffect.stopIfServerControlled();
					EnderDustEffect.stopIfServerControlled();
					PhantomAshScreen.tickMarker(client, false);
					SnusRushEffect.stopIfServerControlled();
					LazuriteDazeEffect.syncFromServer(durationTicks, 0.86F);
					return;
				}

				if (amplifier == MUSHROOM_MARKER_AMPLIFIER) {
					MossWhisperEffect.stopIfServerControlled();
					LazuriteDazeEffect.stopIfServerControlled();
					EnderDustEffect.stopIfServerControlled();
					PhantomAshScreen.tickMarker(client, false);
					SnusRushEffect.stopIfServerControlled();
					MushroomHazeEffect.syncFromServer(durationTicks, 1.20F);
					return;
				}

				// An amplifier that matched none of the values above and lies outside the moss
				// ranges yields valid false and falls through, the same as a missing marker.
				MarkerInfo info = parseMossMarker(amplifier);
				if (info.valid) {
					LazuriteDazeEffect.stopIfServerControlled();
					MushroomHazeEffect.stopIfServerControlled();
					EnderDustEffect.stopIfServerControlled();
					PhantomAshScreen.tickMarker(client, false);
					SnusRushEffect.stopIfServerControlled();
					// Example: amplifier 18 gives a bad trip at dose 3, intensity min(0.75, 0.58 +
					// 2 × 0.08) = 0.74 and a last argument of 3; amplifier 13 gives dose 7,
					// intensity capped at 0.75 and a last argument still of 3.
					MossWhisperEffect.syncFromServer(durationTicks, intensityForMossDose(info.doseLevel, info.badTrip), info.badTrip, Math.min(3, info.doseLevel));
					return;
				}
			}
		}

		if (syncMossFromPotionCombo(client)) {
			LazuriteDazeEffect.stopIfServerControlled();
			MushroomHazeEffect.stopIfServerControlled();
			EnderDustEffect.stopIfServerControlled();
			SnusRushEffect.stopIfServerControlled();
			PhantomAshScreen.tickMarker(client, false);
			return;
		}

		// Without a usable marker, only lazurite and ender are stopped and the phantom screen is
		// passed false; moss, mushroom and snus are not stopped here.
		LazuriteDazeEffect.stopIfServerControlled();
		EnderDustEffect.stopIfServerControlled();
		PhantomAshScreen.tickMarker(client, false);
	}

	/**
	 * Maps an amplifier to a moss dose and trip kind: 6 is dose 1, and 8 to 13 are doses 2 to 7
	 * (amplifier minus 6); 7 is a bad trip at dose 3; 16 to 22 are bad trips at doses 1 to 7
	 * (amplifier minus 15). Anything else, including 14, 15 and 23, returns valid false.
	 */
	private static MarkerInfo parseMossMarker(int amplifier) {
		if (amplifier == MOSS_MARKER_NORMAL_AMPLIFIER) {
			return new MarkerInfo(true, false, 1);
		}

		if (amplifier >= 8 && amplifier <= 13) {
			return new MarkerInfo(true, false, amplifier - MOSS_MARKER_NORMAL_AMPLIFIER);
		}

		if (amplifier == MOSS_MARKER_LEGACY_BAD_AMPLIFIER) {
			return new MarkerInfo(true, true, 3);
		}

		if (amplifier >= MOSS_MARKER_BAD_AMPLIFIER && amplifier <= MOSS_MARKER_BAD_AMPLIFIER + 6) {
			return new MarkerInfo(true, true, amplifier - MOSS_MARKER_BAD_AMPLIFIER + 1);
		}

		return new MarkerInfo(false, false, 1);
	}

	/**
	 * Starts at 0.42, or 0.58 for a bad trip, adds 0.08 per dose above 1 and caps at 0.75: normal
	 * dose 5 gives 0.74 and dose 6 hits the cap, while a bad trip hits it at dose 4 (0.82 capped).
	 * Doses of 0 or below give the base value.
	 */
	private static float intensityForMossDose(int doseLevel, boolean badTrip) {
		float base = badTrip ? 0.58F : 0.42F;
		return Math.min(0.75F, base + Math.max(0, doseLevel - 1) * 0.08F);
	}

	private static boolean syncMossFromPotionCombo(class_310 client) {
		if (client.field_1724 == null) {
			return false;
		}

		class_1293 nightVision = client.field_1724.method_6112(class_1294.field_5925);
		class_1293 slowFalling = client.field_1724.method_6112(class_1294.field_5906);
		class_1293 jumpBoost = client.field_1724.method_6112(class_1294.field_5913);
		if (nightVision == null || slowFalling == null || jumpBoost == null) {
			return false;
		}

		int durationTicks = Math.max(nightVision.method_5584(), Math.max(slowFalling.method_5584(), jumpBoost.method_5584()));
		if (durationTicks <= 0) {
			return false;
		}

		return false;
	}

	/**
	 * Registers the client commands when the command callback fires; each executes block returns 1
	 * as its result.
	 */
	private static void registerCommands() {
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
			// cardshow, showcards, cardrefresh and показатькарты all call forceShowCards and do
			// nothing else.
			dispatcher.register(ClientCommandManager.literal("cardshow")
				.executes(context -> {
					SpaosiCardHandScreen.forceShowCards();
					return 1;
				}));
			dispatcher.register(ClientCommandManager.literal("showcards")
				.executes(context -> {
					SpaosiCardHandScreen.forceShowCards();
					return 1;
				}));
			dispatcher.register(ClientCommandManager.literal("cardrefresh")
				.executes(context -> {
					SpaosiCardHandScreen.forceShowCards();
					return 1;
				}));
			dispatcher.register(ClientCommandManager.literal("показатькарты")
				.executes(context -> {
					SpaosiCardHandScreen.forceShowCards();
					return 1;
				}));
			// Bare cardview shows the settings; each numeric subcommand takes a double that
			// Brigadier rejects outside the given bounds before the setter runs, so distance
			// accepts only 0.35 to 4.0.
			dispatcher.register(ClientCommandManager.literal("cardview")
				.executes(context -> {
					SpaosiCardHandScreen.showSettings();
					return 1;
				})
				.then(ClientCommandManager.literal("distance")
					.then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(0.35D, 4.0D))
						.executes(context -> {
							SpaosiCardHandScreen.setDistance(DoubleArgumentType.getDouble(context, "value"));
							return 1;
						})))
				.then(ClientCommandManager.literal("height")
					.then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(-1.4D, 1.2D))
						.executes(context -> {
							SpaosiCardHandScreen.setHeight(DoubleArgumentType.getDouble(context, "value"));
							return 1;
						})))
				.then(ClientCommandManager.literal("gap")
					.then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(0.10D, 0.90D))
						.executes(context -> {
							SpaosiCardHandScreen.setGap(DoubleArgumentType.getDouble(context, "value"));
							return 1;
						})))
				.then(ClientCommandManager.literal("radius")
					.then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(0.55D, 3.0D))
						.executes(context -> {
							SpaosiCardHandScreen.setRadius(DoubleArgumentType.getDouble(context, "value"));
							return 1;
						})))
				.then(ClientCommandManager.literal("scale")
					.then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(0.015D, 0.09D))
						.executes(context -> {
							SpaosiCardHandScreen.setScale(DoubleArgumentType.getDouble(context, "value"));
							return 1;
						})))
				.then(ClientCommandManager.literal("show")
					.executes(context -> {
						SpaosiCardHandScreen.forceShowCards();
						return 1;
					}))
				.then(ClientCommandManager.literal("debug")
					.then(ClientCommandManager.literal("on")
						.executes(context -> {
							SpaosiCardHandScreen.setDebugOverlay(true);
							return 1;
						}))
					.then(ClientCommandManager.literal("off")
						.executes(context -> {
							SpaosiCardHandScreen.setDebugOverlay(false);
							return 1;
						})))
			);
			// With no argument, the position is locked from the current view, and clear removes
			// the lock; cardpositon below registers the same tree under a second name.
			dispatcher.register(ClientCommandManager.literal("cardposition")
				.executes(context -> {
					SpaosiCardHandScreen.lockPositionFromView();
					return 1;
				})
				.then(ClientCommandManager.literal("clear")
					.executes(context -> {
						SpaosiCardHandScreen.clearLockedPosition();
						return 1;
					}))
			);
			dispatcher.register(ClientCommandManager.literal("cardpositon")
				.executes(context -> {
					SpaosiCardHandScreen.lockPositionFromView();
					return 1;
				})
				.then(ClientCommandManager.literal("clear")
					.executes(context -> {
						SpaosiCardHandScreen.clearLockedPosition();
						return 1;
					}))
			);
		});
	}

	private static int startMoss(int seconds, boolean badTrip, int doseLevel) {
		MossWhisperEffect.start(seconds * 20, intensityForMossDose(doseLevel, badTrip), badTrip, doseLevel);
		return 1;
	}

	private static int startLazurite(int seconds) {
		LazuriteDazeEffect.start(seconds * 20, 0.86F);
		return 1;
	}

	private static int startMushroom(int seconds) {
		MushroomHazeEffect.start(seconds * 20, 1.20F);
		return 1;
	}

	private static int startEnder(int seconds) {
		EnderDustEffect.start(seconds * 20, 1.18F);
		return 1;
	}

	private static int startSnus(int seconds, int power) {
		SnusRushEffect.start(seconds * 20, power);
		return 1;
	}

	/**
	 * valid is false for amplifiers that are not moss markers, and then doseLevel is 1 and badTrip
	 * is false.
	 */
	@Environment(EnvType.CLIENT)
	private record MarkerInfo(boolean valid, boolean badTrip, int doseLevel) {
	}
}

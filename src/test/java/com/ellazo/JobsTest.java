package com.ellazo;

import static com.ellazo.StandInServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One short test per job of the plug-in, driven through the stand-in server's console lines. */
class JobsTest {
    /**
     * JUnit supplies a new empty folder for each test, so saved toggles and config edits never
     * reach another test; j03 reuses the same folder across two servers on purpose.
     */
    @TempDir
    File dir;

    /** Moves along x at a fixed y and z, one line per x value. */
    static String[] walk(String name, double y, String ground, double... xs) {
        List<String> lines = new ArrayList<>();
        // For walk("alice", 64, "ground", 0.7, 0.9), this gives "move alice 0.7 64.0 0.5 ground"
        // and then the same line at 0.9. Doubles print with a decimal point, so 64 becomes 64.0.
        for (double x : xs) lines.add("move " + name + " " + x + " " + y + " 0.5 " + ground);
        return lines.toArray(new String[0]);
    }

    /**
     * Builds one move line per whole block, from fromY down to toY inclusive, at z 0.5. Each line
     * carries the given ground word except the last, which always says ground. For example,
     * fall("alice", 1.5, 73, 64, "air") gives ten lines from 73.0 to 64.0, with only the last one
     * landing. A fromY below toY gives an empty array.
     */
    static String[] fall(String name, double x, double fromY, double toY, String ground) {
        List<String> lines = new ArrayList<>();
        for (double y = fromY; y >= toY; y--) lines.add("move " + name + " " + x + " " + y + " 0.5 " + (y == toY ? "ground" : ground));
        return lines.toArray(new String[0]);
    }

    @Test
    void j01StartRegistersEverything() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("wait 2");
            // The start-up messages are read from printed, since none of them was caused by a run
            // line.
            List<String> all = s.printed();
            assertTrue(has(all, "QuantumAC: All checks registered."));
            assertTrue(has(all, "QuantumAC enabled"));
            assertTrue(has(all, "Entity & BlockEntity ESP packet bridges active."));
            assertTrue(has(all, "PacketEvents Anti-Freecam active."));
            assertTrue(has(all, "Check toggle GUI registered."));
            // The default config file must be written into the plug-in folder on start.
            assertTrue(new File(dir, "plugins/QuantumAC/config.yml").isFile());
        }
    }

    @Test
    void j01StartWithoutPacketEventsStillHidesContainers() {
        // The false argument starts the server without PacketEvents.
        try (StandInServer s = new StandInServer(dir, false)) {
            List<String> out = s.run("fill 10 64 -5 10 70 5 STONE", "setblock 30 64 0 CHEST", "wait 2", "join alice", "wait 3");
            assertTrue(has(out, "PacketEvents not found — ESP packet bridges disabled."));
            assertTrue(has(out, "PacketEvents not found — Anti-Freecam disabled."));
            // Even without the bridges, the chest behind the wall reaches alice as stone.
            assertTrue(has(out, "alice <- BLOCK_CHANGE 30 64 0 STONE"));
        }
    }

    @Test
    void j02QuantumacCommand() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("wait 1", "join alice");
            assertTrue(has(s.run("cmd alice /quantumac"), "alice <- QuantumAC commands: /quantumac checks"));
            // The bare /quantumac help is open to anyone, but the checks screen needs
            // quantumac.admin.
            assertTrue(has(s.run("cmd alice /quantumac checks"), "alice <- No permission."));
            s.run("perm alice quantumac.admin");
            // Once the permission is granted, the screen opens with 18 slots.
            assertTrue(has(s.run("cmd alice /quantumac checks"), "alice opened \"QuantumAC Checks\" (18 slots)"));
            assertTrue(has(s.run("cmd alice /quantumac foo"), "alice <- Unknown subcommand. Type /quantumac for help."));
            // The console is not a player and is refused.
            assertTrue(has(s.run("cmd console /quantumac"), "console <- This command must be run as a player."));
        }
    }

    @Test
    void j03ToggleScreenFlipsCheckAndConfig() throws Exception {
        // Three air moves rising one block each, followed by two ticks; these fail Flight when the
        // check is on.
        String[] flightCheat = {"move alice 0.5 65 0.5 air", "move alice 0.5 66 0.5 air", "move alice 0.5 67 0.5 air", "wait 2"};
        try (StandInServer s = new StandInServer(dir)) {
            s.run("wait 1", "join alice", "op alice", "cmd alice /quantumac checks");
            // Fourteen entries start out as Enabled; slot 0 holds Flight Check, so one click
            // toggles it.
            assertEquals(14, StandInServer.count(s.run("inv alice"), "[Enabled]"));
            assertTrue(has(s.run("click alice 0"), "alice <- Flight Check is now Disabled."));
            assertTrue(has(s.run("inv alice"), "slot 0: FEATHER \"Flight Check\" [Disabled]"));
            // With Flight turned off, the same rising moves must pass.
            assertFalse(has(s.run(flightCheat), "failed Flight"));
        }
        // Read after the first server has closed, the saved config must hold the disabled flag.
        // The second server on the same folder must then show Flight as Disabled before any click.
        assertTrue(Files.readString(new File(dir, "plugins/QuantumAC/config.yml").toPath()).contains("enabled: false"));
        try (StandInServer s = new StandInServer(dir)) {
            s.run("wait 1", "join alice", "op alice", "cmd alice /quantumac checks");
            assertTrue(has(s.run("inv alice"), "slot 0: FEATHER \"Flight Check\" [Disabled]"));
            assertTrue(has(s.run("click alice 0"), "alice <- Flight Check is now Enabled."));
            assertTrue(has(s.run(flightCheat), "failed Flight"));
        }
    }

    @Test
    void j04StaffPanelListsAndClearsViolations() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("wait 1", "join alice", "op alice", "join bob 5.5 64 5.5");
            // For bob, who has no rights, /sap gives the server's unknown-command reply.
            assertTrue(has(s.run("cmd bob /sap"), "bob <- Unknown command. Type \"/help\" for help."));
            // An air placement gives bob violations, so he appears on the panel.
            s.run("place bob 3 70 3 3 69 3 STONE");
            assertTrue(has(s.run("cmd alice /sap"), "alice opened \"QuantumAC Staff Panel\" (54 slots)"));
            List<String> panel = s.run("inv alice");
            assertTrue(has(panel, "PLAYER_HEAD \"bob\" [VL: "));
            // Clicking bob's head in slot 0 clears him, and after a tick his head is gone from the
            // panel.
            assertTrue(has(s.run("click alice 0"), "alice <- Cleared bob's violations (VL "));
            assertFalse(has(s.run("wait 1", "inv alice"), "\"bob\""));
            // bob gets new violations and the panel is opened again before the clear-all click.
            s.run("place bob 3 71 3 3 70 3 STONE", "cmd alice /sap");
            // Slot 53, the last of the 54, clears everyone, so no head is left.
            assertTrue(has(s.run("click alice 53"), "alice <- Cleared all violations."));
            assertFalse(has(s.run("wait 1", "inv alice"), "PLAYER_HEAD"));
        }
    }

    @Test
    void j05ConsoleFilterHidesSapOnly() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("wait 1", "join alice");
            // Only /sap is kept out of the command log; /quantumac is still logged.
            assertFalse(has(s.run("cmd alice /sap"), "issued server command"));
            assertTrue(has(s.run("cmd alice /quantumac"), "[INFO] alice issued server command: /quantumac"));
        }
    }

    @Test
    void j06ViolationsAlertAndKick() {
        try (StandInServer s = new StandInServer(dir)) {
            // alice is op so that she receives the alerts; bob stands away from her at 5.5 64 5.5.
            s.run("join alice", "op alice", "join bob 5.5 64 5.5");
            List<String> out = s.run("place bob 3 70 3 3 69 3 STONE");
            // A single air placement by bob puts him at VL 11. The alert goes both to the log and
            // to alice.
            assertTrue(has(out, "[WARNING] [QuantumAC] [QuantumAC] bob failed Scaffold-A (AirPlace)"));
            assertTrue(has(out, "alice <- [QuantumAC] bob failed Scaffold-A (AirPlace)/10 (VL:11)"));
            // A second air placement gets bob kicked within the one-tick wait, and alice is told
            // why.
            out = s.run("place bob 3 71 3 3 70 3 STONE", "wait 1");
            assertTrue(has(out, "bob kicked: Kicked by QuantumAC | Suspicious activity:"));
            assertTrue(has(out, "alice <- [QuantumAC] bob has been kicked because"));
        }
    }

    @Test
    void j07FlightFlagsRisingAirMovesButNotAJump() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice");
            // A jump arc rises by shrinking steps of 0.42, 0.33, 0.25, 0.17 and 0.08, falls back
            // and lands on the ground; it must pass.
            assertFalse(has(s.run("move alice 0.5 64.42 0.5 air", "move alice 0.5 64.75 0.5 air", "move alice 0.5 65 0.5 air",
                    "move alice 0.5 65.17 0.5 air", "move alice 0.5 65.25 0.5 air", "move alice 0.5 65.0 0.5 air",
                    "move alice 0.5 64.5 0.5 air", "move alice 0.5 64 0.5 ground", "wait 2"), "failed Flight"));
            // A steady rise of one block per air move fails Flight, and alice is teleported back
            // to the ground at y 64.
            List<String> out = s.run("move alice 0.5 65 0.5 air", "move alice 0.5 66 0.5 air", "move alice 0.5 67 0.5 air", "wait 2");
            assertTrue(has(out, "alice failed Flight/A"));
            assertTrue(has(out, "alice teleported to 0.50 64.00 0.50 (PLUGIN)"));
        }
    }

    @Test
    void j08SpeedFlagsLongGroundSteps() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice");
            // Steps of 0.2 on the ground pass.
            assertFalse(has(s.run(walk("alice", 64, "ground", 0.7, 0.9, 1.1, 1.3, 1.5, 1.7)), "failed Speed"));
            // The next walk starts at 2.7, one block from the last point at 1.7, and keeps
            // one-block steps.
            List<String> out = s.run(walk("alice", 64, "ground", 2.7, 3.7, 4.7, 5.7));
            out.addAll(s.run("wait 3"));
            // The long move is cancelled and alice is lagged back; the three-tick wait gives the
            // lag-back time to show up.
            assertTrue(has(out, "alice x- POSITION (cancelled)"));
            assertTrue(has(out, "alice failed Speed/A"));
            assertTrue(has(out, "Lagged back alice"));
            // A step after a teleport, once its grace is over, is measured from where it landed.
            assertFalse(has(s.run("teleport alice 40.5 64 0.5", "wait 30", "move alice 40.7 64 0.5 ground", "wait 2"), "failed Speed"));
        }
    }

    @Test
    void j09KillAuraFlagsAttacksAwayFromTargets() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice");
            // The zombies a, b and c stand two blocks off along +x, +z and -x, so one fixed look
            // of yaw 180 cannot face all three, and hitting them in a row fails KillAura.
            int a = s.spawn("ZOMBIE", 2.5, 64, 0.5), b = s.spawn("ZOMBIE", 0.5, 64, 2.5), c = s.spawn("ZOMBIE", -1.5, 64, 0.5);
            List<String> out = s.run("look alice 180 0", "attack alice " + a, "attack alice " + b, "attack alice " + c, "wait 1");
            assertTrue(has(out, "alice failed KillAura/"));
        }
        // Close hits looking at the middle of the body are possible attacks, though no corner is in view.
        try (StandInServer s = new StandInServer(new File(dir, "close"))) {
            // The separate subfolder gives this second server files of its own.
            s.run("join alice", "look alice 0 23");
            // The zombie is 1.5 blocks ahead along z and close enough that pitch 23 points at its
            // body. It is hit five times, a tick apart, and must never fail KillAura.
            int zombie = s.spawn("ZOMBIE", 0.5, 64, 2.0);
            List<String> out = new ArrayList<>();
            for (int i = 0; i < 5; i++) out.addAll(s.run("attack alice " + zombie, "wait 1"));
            assertFalse(has(out, "failed KillAura"));
        }
    }

    @Test
    void j10NoFallFlagsAHiddenFall() {
        try (StandInServer s = new StandInServer(dir)) {
            // The stone pillar at 0 0 runs from y 64 to 73. alice joins on its top at y 74 and
            // steps to x 1.2 while still on the ground.
            s.run("fill 0 64 0 0 73 0 STONE", "join alice 0.5 74 0.5", "move alice 1.2 74 0.5 ground");
            // Every step of the ten-block drop beside the pillar claims ground, so the fall is
            // hidden. The check flags it and applies 7.0 damage of its own kind.
            List<String> out = s.run(fall("alice", 1.5, 73, 64, "ground"));
            out.addAll(s.run("wait 2"));
            assertTrue(has(out, "alice failed NoFall/A"));
            assertTrue(has(out, "alice took 7.0 CUSTOM damage"));
            // alice goes back to the top of the pillar to repeat the same fall.
            s.run("teleport alice 0.5 74 0.5", "move alice 1.2 74 0.5 ground");
            // This time the fall is in air until the last line, so she takes 6.0 normal fall
            // damage and nothing is flagged.
            out = s.run(fall("alice", 1.5, 73, 64, "air"));
            out.addAll(s.run("wait 2"));
            assertTrue(has(out, "alice took 6.0 FALL damage"));
            assertFalse(has(out, "failed NoFall"));
        }
    }

    @Test
    void j11BoatFlyFlagsARisingBoatOnLand() {
        try (StandInServer s = new StandInServer(dir)) {
            // Water fills x -2 to 2, y 60 to 63 and z 8 to 12. bob's boat floats there, while
            // alice's boat sits on land at z 0.5.
            s.run("fill -2 60 8 2 63 12 WATER", "join alice", "join bob 0.5 63 10.5", "boat alice", "boat bob");
            List<String> out = new ArrayList<>();
            for (int i = 1; i <= 8; i++) {
                // alice rises 0.2 per move, from 64.2 up to 65.6. bob bobs through 63.2, 63.4,
                // 63.6 and 63.0 as i % 4 runs 1, 2, 3, 0, so only the boat on land fails.
                out.addAll(s.run("vmove alice 0.5 " + (64 + 0.2 * i) + " 0.5", "vmove bob 0.5 " + (63 + 0.2 * (i % 4)) + " 10.5"));
            }
            assertTrue(has(out, "alice failed BoatFly/A-Rise"));
            assertTrue(has(out, "alice teleported to"));
            assertFalse(has(out, "bob failed"));
        }
    }

    @Test
    void j12CriticalsFlagsPacketCritAndDamageRatio() {
        try (StandInServer s = new StandInServer(dir)) {
            // The move here makes a crit fail the packet sub-check A instead of the ground
            // sub-check B.
            s.run("join alice", "join bob 2.5 64 0.5", "move alice 0.5 64 0.6 ground");
            assertTrue(has(s.run("attack alice bob 1 crit"), "alice failed Criticals/A-PacketCrit"));
            // An attack dealing 5 with nothing held fails the damage-ratio sub-check.
            assertTrue(has(s.run("attack alice bob 5"), "alice failed Criticals/C-DamageRatio"));
            // Sharpness V adds 3 to the damage dealt, not to the attribute.
            assertFalse(has(s.run("hold alice DIAMOND_SWORD sharpness 5", "attack alice bob 4"), "failed Criticals"));
        }
    }

    @Test
    void j13FastBreakCancelsAnEarlyBreak() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice");
            // Breaking right after starting to dig is flagged and the break is cancelled.
            List<String> out = s.run("dig alice 2 63 0", "break alice 2 63 0");
            assertTrue(has(out, "alice failed FastBreak/A"));
            assertTrue(has(out, "alice break cancelled at 2 63 0"));
            // After 50 ticks of digging the break goes through, and the client gets air at that
            // spot.
            out = s.run("dig alice 3 63 0", "wait 50", "break alice 3 63 0");
            assertFalse(has(out, "failed FastBreak"));
            assertTrue(has(out, "alice <- BLOCK_CHANGE 3 63 0 AIR"));
        }
    }

    @Test
    void j14AntiKnockbackFlagsCancelledKnockback() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice");
            int zombie = s.spawn("ZOMBIE", 2.5, 64, 0.5);
            // Three hurts, each followed by the velocity the server sets, must pass.
            assertFalse(has(s.run("hurt " + zombie + " alice", "wait 3", "hurt " + zombie + " alice", "wait 3",
                    "hurt " + zombie + " alice", "wait 3"), "failed AntiKnockback"));
            // Knockback that slows a player running toward the attacker is a response too.
            List<String> running = new ArrayList<>();
            // A speed of 0.3 along x is set before each hurt, which must still count as a response
            // to knockback.
            for (int i = 0; i < 3; i++) running.addAll(s.run("velocity alice 0.3 0 0", "hurt " + zombie + " alice", "wait 3"));
            assertFalse(has(running, "failed AntiKnockback"));
            List<String> out = new ArrayList<>();
            // Setting the velocity to zero right after each hurt cancels the knockback, and this
            // fails AntiKnockback.
            for (int i = 0; i < 3; i++) out.addAll(s.run("hurt " + zombie + " alice", "velocity alice 0 0 0", "wait 3"));
            assertTrue(has(out, "alice failed AntiKnockback/"));
        }
    }

    @Test
    void j15JesusFlagsWalkingOnWater() {
        try (StandInServer s = new StandInServer(dir)) {
            // Water fills y 60 to 63, so alice at 63 is inside its top layer, while bob at 64
            // stands on its surface.
            s.run("fill -5 60 -5 5 63 5 WATER", "join alice 0.5 63 0.5", "join bob 0.5 64 2.5");
            // Ten 0.2 steps by alice claiming air, which is swimming, must pass.
            assertFalse(has(s.run(walk("alice", 63, "air", 0.7, 0.9, 1.1, 1.3, 1.5, 1.7, 1.9, 2.1, 2.3, 2.5)), "failed Jesus"));
            List<String> out = new ArrayList<>();
            // bob takes ten 0.2 steps at y 64, each claiming ground over water; he fails Jesus and
            // is lagged back.
            for (int i = 1; i <= 10; i++) out.addAll(s.run("move bob " + (0.5 + 0.2 * i) + " 64 2.5 ground"));
            out.addAll(s.run("wait 2"));
            assertTrue(has(out, "bob failed Jesus/A"));
            assertTrue(has(out, "Lagged back bob"));
        }
    }

    @Test
    void j16ReachFlagsFarHitsAndInteractions() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice");
            // near is two blocks and far is six blocks along x from alice.
            int near = s.spawn("ZOMBIE", 2.5, 64, 0.5), far = s.spawn("ZOMBIE", 6.5, 64, 0.5);
            // Two of each action on near, whether attack, block click or entity click, must pass.
            assertFalse(has(s.run("attack alice " + near, "attack alice " + near, "interact alice block 2 64 0",
                    "interact alice block 2 64 0", "interact alice entity " + near, "interact alice entity " + near), "failed Reach"));
            // Two attacks on far, six blocks away, fail ReachCombat.
            assertTrue(has(s.run("attack alice " + far, "attack alice " + far), "alice failed ReachCombat/"));
            // One right click, heard once for each hand, is still one click.
            assertFalse(has(s.run("interact alice block 8 64 0", "interact alice entity " + far), "failed Reach"));
            // Two separate clicks on the block at 8 64 0 fail ReachBlock, unlike the mixed pair
            // above.
            assertTrue(has(s.run("interact alice block 8 64 0", "interact alice block 8 64 0"), "alice failed ReachBlock/"));
            // Two separate clicks on far fail ReachEntity.
            assertTrue(has(s.run("interact alice entity " + far, "interact alice entity " + far), "alice failed ReachEntity/"));
        }
    }

    @Test
    void j17ScaffoldFlagsAirGhostAndImpossiblePlacements() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice", "hold alice STONE");
            // Each place line gives the placed block, then the block it is placed against, then an
            // optional type that is actually placed.
            assertTrue(has(s.run("place alice 0 64 -1 0 63 -1"), "alice failed Scaffold-B (ImpossiblePlace)"));
            // The placement against 3 69 3, up in the air, fails AirPlace.
            assertTrue(has(s.run("place alice 3 70 3 3 69 3"), "alice failed Scaffold-A (AirPlace)"));
            // Holding dirt while the placed block is stone fails GhostHand.
            assertTrue(has(s.run("hold alice DIRT", "place alice 1 64 0 1 63 0 STONE"), "alice failed Scaffold-C (GhostHand)"));
            // A sign held and placed against a wall becomes a wall sign.
            assertFalse(has(s.run("hold alice OAK_SIGN", "setblock 2 64 1 STONE", "place alice 2 64 0 2 64 1 OAK_WALL_SIGN"), "failed Scaffold"));
        }
    }

    @Test
    void j18BadPacketFlagsLookYSpoofAndMace() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice", "join bob 2.5 64 0.5");
            // A pitch of 120 lies outside the -90 to 90 range of a look, so the move is cancelled.
            List<String> out = s.run("look alice 0 120");
            assertTrue(has(out, "alice failed BadPacket-C (InvalidLook)"));
            assertTrue(has(out, "alice move cancelled, back at"));
            // A rise from 64 to 70 in one air move right after a plain move fails YSpoof and is
            // corrected back to 64.
            out = s.run("move alice 0.5 64 0.5", "move alice 0.5 70 0.5 air");
            assertTrue(has(out, "alice failed BadPacket-A (YSpoof)"));
            assertTrue(has(out, "alice move corrected to 0.50 64.00 0.50"));
            // A mace hit of 10 after a claimed 30-block fall fails MaceDMG, and bob's damage is
            // cancelled.
            out = s.run("hold alice MACE", "falldistance alice 30", "attack alice bob 10");
            assertTrue(has(out, "alice failed BadPacket-B (MaceDMG)"));
            assertTrue(has(out, "bob damage cancelled"));
            // Height gained in creative is the new baseline back in survival.
            assertFalse(has(s.run("gamemode alice CREATIVE", "move alice 0.5 80 0.5 air", "gamemode alice SURVIVAL",
                    "move alice 0.5 79.9 0.5 air"), "YSpoof"));
        }
        // A mace hit at the end of a fall longer than the Y history still counts the whole fall.
        try (StandInServer s = new StandInServer(new File(dir, "fall"))) {
            // alice starts at y 300 holding the mace and makes one air move to begin the fall.
            s.run("join alice 0.5 300 0.5", "hold alice MACE", "move alice 0.5 300 0.5 air");
            double y = 300, v = 0;
            for (int tick = 0; tick < 70; tick++) {
                // Each tick subtracts 0.08 from the speed and then scales it by 0.98. The first
                // tick gives v -0.0784 and y 299.9216, and the second gives v about -0.1552. Over
                // 70 moves the steps keep growing.
                v = (v - 0.08) * 0.98;
                y += v;
                s.run("move alice 0.5 " + y + " 0.5 air");
            }
            // The zombie is spawned at the landing height, 1.5 blocks off along x, so the hit
            // lands right at the end of the long fall.
            int zombie = s.spawn("ZOMBIE", 2.0, y, 0.5);
            assertFalse(has(s.run("attack alice " + zombie + " 10"), "MaceDMG"));
        }
    }

    @Test
    void j19TimerFlagsTooManyMovePackets() {
        try (StandInServer s = new StandInServer(dir)) {
            // alice joins and waits 61 ticks before the burst of moves starts.
            s.run("join alice", "wait 61");
            List<String> out = new ArrayList<>();
            // The 40 moves are sent with no wait between them, and they fail the packet-rate
            // check.
            for (int i = 0; i < 40; i++) out.addAll(s.run("move alice 0.5 64 0.5"));
            assertTrue(has(out, "alice failed Timer/A-PacketRate"));
        }
    }

    @Test
    void j20AntiEspHidesUntilInSight() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("fill 10 64 -5 10 70 5 STONE", "setblock 30 64 0 CHEST");
            int zombie = s.spawn("ZOMBIE", 30.5, 64, 3.5);
            s.run("wait 2", "join alice", "wait 5");
            // The zombie behind the wall is never sent, and the chest behind it shows as stone.
            assertFalse(has(s.run("client alice entities"), String.valueOf(zombie)));
            assertTrue(has(s.run("client alice block 30 64 0"), "alice sees 30 64 0 STONE"));
            // Once the wall is cleared, the 30-tick wait lets the scan send the zombie and the
            // real chest.
            List<String> out = s.run("fill 10 64 -5 10 70 5 AIR", "wait 30");
            assertTrue(has(out, "alice <- SPAWN_ENTITY " + zombie + " ZOMBIE"));
            assertTrue(has(s.run("client alice block 30 64 0"), "alice sees 30 64 0 CHEST"));
        }
    }

    @Test
    void j20AntiEspLiftsHidesItForgets() {
        try (StandInServer s = new StandInServer(dir, false)) {
            s.run("fill 10 64 -5 10 70 5 STONE");
            int zombie = s.spawn("ZOMBIE", 30.5, 64, 0.5);
            List<String> out = s.run("wait 2", "join alice", "join bob 30.5 64 3.5", "wait 5");
            // From a line such as "alice <- SPAWN_ENTITY 7 PLAYER", splitting on spaces gives
            // index 3, the id 7. orElseThrow fails the test if no player spawn was sent.
            String bob = out.stream().filter(l -> l.startsWith("alice <- SPAWN_ENTITY ") && l.endsWith(" PLAYER"))
                    .findFirst().orElseThrow().split(" ")[3];
            // bob, behind the wall, is removed from alice's view.
            assertTrue(has(out, "alice <- REMOVE_ENTITY " + bob));
            // A hidden player who dies and respawns in sight is seen again.
            s.run("kill bob", "respawn bob", "wait 5");
            assertTrue(has(s.run("client alice entities"), bob));
            // So is a hidden entity that comes into sight after the observer respawns.
            s.run("respawn alice", "fill 10 64 -5 10 70 5 AIR", "wait 10");
            assertTrue(has(s.run("client alice entities"), String.valueOf(zombie)));
        }
    }

    @Test
    void j20AntiEspDisabledAtStartHidesNothingUntilEnabled() throws Exception {
        // AntiESP starts disabled, so nothing is hidden at first.
        StandInServer.config(dir, "antiesp:\n  enabled: true", "antiesp:\n  enabled: false");
        try (StandInServer s = new StandInServer(dir, false)) {
            s.run("fill 10 64 -5 10 70 5 STONE", "setblock 30 64 0 CHEST");
            int zombie = s.spawn("ZOMBIE", 30.5, 64, 3.5);
            s.run("wait 2", "join alice", "wait 5");
            assertTrue(has(s.run("client alice block 30 64 0"), "alice sees 30 64 0 CHEST"));
            s.run("op alice", "cmd alice /quantumac checks");
            // The test expects slot 7 of the checks screen to turn AntiESP on, after which the
            // zombie behind the wall is removed.
            assertTrue(has(s.run("click alice 7", "wait 5"), "alice <- REMOVE_ENTITY " + zombie));
        }
    }

    @Test
    void j21EntityBridgeCancelsSoundsOfHiddenEntities() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("fill 10 64 -5 10 70 5 STONE");
            int hidden = s.spawn("ZOMBIE", 30.5, 64, 0.5), visible = s.spawn("ZOMBIE", 5.5, 64, 0.5);
            s.run("wait 2", "join alice", "wait 5");
            // The sound of the zombie behind the wall is held back from alice. The one at x 5.5,
            // on her side of the wall, reaches her.
            assertTrue(has(s.run("sound " + hidden), "alice -x ENTITY_SOUND_EFFECT " + hidden));
            assertTrue(has(s.run("sound " + visible), "alice <- ENTITY_SOUND_EFFECT " + visible));
        }
    }

    @Test
    void j21EntityBridgeRevealsEntitiesInSightOnItsOwn() throws Exception {
        // With AntiESP's scans off, the bridge's own reveal of an entity in plain sight goes through.
        StandInServer.config(dir, "antiesp:\n  enabled: true", "antiesp:\n  enabled: false");
        try (StandInServer s = new StandInServer(dir)) {
            s.run("wait 2", "join alice", "wait 2");
            // The zombie is spawned after alice has joined, ten blocks ahead in open ground.
            int zombie = s.spawn("ZOMBIE", 10.5, 64, 0.5);
            s.run("wait 3");
            assertTrue(has(s.run("client alice entities"), String.valueOf(zombie)));
        }
    }

    @Test
    void j22BlockEntityBridgeCancelsDataAndHidesNewChunks() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("fill 10 64 -5 10 70 5 STONE", "setblock 30 64 0 CHEST", "setblock 90 64 0 BARREL", "wait 2", "join alice", "wait 5");
            // Setting the chest again sends its data, which is held back from alice.
            assertTrue(has(s.run("setblock 30 64 0 CHEST"), "alice -x BLOCK_ENTITY_DATA 30 64 0"));
            // The barrel at x 90 lies in a chunk that is sent only after the teleport, and it
            // arrives as stone.
            assertTrue(has(s.run("teleport alice 50.5 64 0.5", "wait 3"), "alice <- BLOCK_CHANGE 90 64 0 STONE"));
        }
    }

    @Test
    void j23AntiFreecamFillsDeepCavesUntilThePlayerDescends() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("setblock 5 -10 5 AIR", "setblock 5 -40 5 AIR", "wait 2", "join alice");
            // The air at y -10 shows as deepslate to alice at her join point.
            assertTrue(has(s.run("client alice block 5 -10 5"), "alice sees 5 -10 5 DEEPSLATE"));
            // At y 20 the pocket at -10 is shown, while the deeper one at -40 stays filled.
            s.run("teleport alice 0.5 20 0.5", "wait 2");
            assertTrue(has(s.run("client alice block 5 -10 5"), "alice sees 5 -10 5 AIR"));
            assertTrue(has(s.run("client alice block 5 -40 5"), "alice sees 5 -40 5 DEEPSLATE"));
        }
    }

    @Test
    void j24AntiXrayHidesEnclosedOre() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("setblock 5 60 5 DIAMOND_ORE", "wait 2", "join alice", "wait 12");
            assertTrue(has(s.run("client alice block 5 60 5"), "alice sees 5 60 5 STONE"));
            // Breaking the stone above the ore exposes it, so it is shown.
            s.run("break alice 5 61 5");
            assertTrue(has(s.run("client alice block 5 60 5"), "alice sees 5 60 5 DIAMOND_ORE"));
            // Placing stone back at 5 61 5, against 5 62 5, encloses the ore again.
            s.run("hold alice STONE", "place alice 5 61 5 5 62 5");
            assertTrue(has(s.run("client alice block 5 60 5"), "alice sees 5 60 5 STONE"));
        }
    }
}

/*
 * Drives bob into failed checks on a StandInServer, then reads the printout and alice's /sap panel
 * to check alerts, bans, kicks, VL decay, bypass and the dropping of data on quit. Tests that need
 * other thresholds rewrite config.yml through StandInServer.config, each before its server is
 * opened, by swapping one exact setting text for another.
 */
package com.ellazo;

import static com.ellazo.StandInServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ViolationManager's thresholds, punishments, decay and bypass, and the data lifecycle behind them. */
class ViolationRulesTest {
    @TempDir
    File dir;

    /** Bob joins holding stone; an air placement in front of him is Scaffold-A alone: VL 11. */
    private static final String BOB = "join bob 5.5 64 5.5", HOLD = "hold bob STONE", AIR_PLACE = "place bob 5 70 8 5 69 8";

    @Test
    void alertsNeedOneChecksLevelAndTheAlertPermission() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice", "op alice", "join carol 0.5 64 8.5", BOB, HOLD);
            List<String> out = s.run("move bob 5.5 65 5.5 air", "move bob 5.5 66 5.5 air", "move bob 5.5 67 5.5 air", "wait 2");
            // The climb gives Flight/A only VL 1, too low to alert alice even though she is op.
            assertTrue(has(out, "bob failed Flight/A (vl:1)"));
            assertFalse(has(out, "alice <- [QuantumAC] bob failed"));
            out = s.run(AIR_PLACE);
            // Scaffold-A at VL 11 reaches alice; carol, who is not op, gets no alert.
            assertTrue(has(out, "alice <- [QuantumAC] bob failed Scaffold-A"));
            assertFalse(has(out, "carol <- [QuantumAC] bob failed"));
        }
    }

    @Test
    void banComesBeforeKickAndKeepsThePlayerOut() throws Exception {
        // Kick is set at 15 and ban at 20. The first placement leaves bob at 11, under both, so
        // the second must cross both limits at once, and the ban must win over the kick.
        StandInServer.config(dir, "kick-vl: 20", "kick-vl: 15", "ban-vl: 100", "ban-vl: 20");
        try (StandInServer s = new StandInServer(dir)) {
            s.run(BOB, HOLD, AIR_PLACE);
            List<String> out = s.run("place bob 6 70 9 6 69 9", "wait 1");
            assertTrue(has(out, "bob banned: Banned by QuantumAC | Excessive violations (7 days)"));
            assertFalse(has(out, "bob kicked"));
            // The ban outlasts the session: rejoining is refused.
            assertTrue(has(s.run("join bob"), "bob is banned"));
        }
    }

    @Test
    void banCommandRunsAsTheConsole() throws Exception {
        // Ban is set at 10, so the one placement at VL 11 bans bob through the configured command,
        // whose reason shows in the ban line.
        StandInServer.config(dir, "ban-vl: 100", "ban-vl: 10", "ban-command: ''", "ban-command: 'ban %player% caught cheating'");
        try (StandInServer s = new StandInServer(dir)) {
            assertTrue(has(s.run(BOB, HOLD, AIR_PLACE, "wait 1"), "bob banned: caught cheating"));
        }
    }

    @Test
    void violationLevelsDecayOverTime() throws Exception {
        StandInServer.config(dir, "vl-decay-interval-seconds: 30", "vl-decay-interval-seconds: 1");
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice", "op alice", BOB, "move bob 5.5 65 5.5 air", "move bob 5.5 66 5.5 air",
                    "move bob 5.5 67 5.5 air", "cmd alice /sap");
            // The climb's VL 1 shows on the panel before any decay.
            assertTrue(has(s.run("inv alice"), "\"bob\" [VL: 1]"));
            s.run("wait 22", "cmd alice /sap");
            // With decay every second, the wait leaves bob off the reopened panel.
            assertFalse(has(s.run("inv alice"), "\"bob\""));
        }
    }

    @Test
    void bypassHoldersAreNeverFlaggedOrLaggedBack() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run(BOB, HOLD, "perm bob quantumac.bypass");
            List<String> out = s.run(AIR_PLACE, "move bob 5.5 65 5.5 air", "move bob 5.5 66 5.5 air", "move bob 5.5 67 5.5 air", "wait 2");
            assertFalse(has(out, "failed"));
            // Bypass stops both the flag and the lag-back teleport.
            assertFalse(has(out, "teleported"));
        }
    }

    @Test
    void quittingDropsThePlayersData() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice", "op alice", BOB, HOLD, AIR_PLACE, "quit bob", BOB, "cmd alice /sap");
            // Bob rejoins after quitting, yet his earlier flag is gone from the panel.
            assertFalse(has(s.run("inv alice"), "\"bob\""));
        }
    }
}

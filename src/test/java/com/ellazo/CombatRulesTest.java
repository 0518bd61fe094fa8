package com.ellazo;

import static com.ellazo.StandInServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules behind the combat checks: ping-aware reach, honest aim, ground crits, creative placing. */
class CombatRulesTest {
    /**
     * JUnit supplies a new empty folder for each test.
     */
    @TempDir
    File dir;

    @Test
    void pingFromTheMovePacketWidensTheReachLimit() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice");
            int zombie = s.spawn("ZOMBIE", 4.9, 64, 0.5);
            // With no ping known yet, two hits on the zombie at x 4.9 fail the reach check.
            assertTrue(has(s.run("attack alice " + zombie, "attack alice " + zombie), "alice failed ReachCombat/"));
            // The ping is reported before a move, and after that the same two hits must pass.
            s.run("ping alice 200", "move alice 0.5 64 0.5");
            assertFalse(has(s.run("attack alice " + zombie, "attack alice " + zombie), "failed ReachCombat"));
        }
    }

    @Test
    void killAuraLeavesAimedHitsOnOneTargetAlone() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice");
            int zombie = s.spawn("ZOMBIE", 0.5, 64, 2.5);
            s.run("look alice 0 20");
            // Four hits four ticks apart, with a fixed look at the zombie two blocks ahead, must
            // never fail KillAura.
            for (int i = 0; i < 4; i++) assertFalse(has(s.run("attack alice " + zombie, "wait 4"), "failed KillAura"));
        }
    }

    @Test
    void criticalsFlagsACritOnTheGroundWithoutAMove() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice", "join bob 2.5 64 0.5");
            // No move follows the joins, so the crit fails the ground sub-check B.
            assertTrue(has(s.run("attack alice bob 1 crit"), "alice failed Criticals/B-GroundCrit"));
        }
    }

    @Test
    void scaffoldSkipsCreativePlayers() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice", "gamemode alice CREATIVE", "hold alice STONE");
            // The same air placement that fails Scaffold in survival must pass in creative.
            assertFalse(has(s.run("place alice 3 70 3 3 69 3"), "failed Scaffold"));
        }
    }
}

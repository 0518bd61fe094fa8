package com.ellazo;

import static com.ellazo.StandInServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hide-and-reveal branches of AntiESP, Anti-Freecam and Anti-XRay. */
class HidingRulesTest {
    /**
     * JUnit supplies a new empty folder for each test.
     */
    @TempDir
    File dir;

    /**
     * A stone wall at x 10, from z -5 to 5 and y 64 to 70, between a player near x 0.5 and things
     * placed at x 30.
     */
    private static final String WALL = "fill 10 64 -5 10 70 5 STONE";

    @Test
    void antiEspShowsEntitiesInsideTheRadiusAndRevealsForSpectators() {
        // The subfolder keeps this server's files apart from the second server below, which uses
        // the folder itself.
        try (StandInServer s = new StandInServer(new File(dir, "a"))) {
            s.run(WALL, "fill 20 64 -40 20 70 40 STONE");
            int ahead = s.spawn("ZOMBIE", 30.5, 64, 0.5), aside = s.spawn("ZOMBIE", 30.5, 64, 30.5);
            s.run("wait 2", "join alice", "wait 5");
            assertFalse(has(s.run("client alice entities"), String.valueOf(ahead)));
            // From x 12.5 the zombie ahead is 18 blocks away and is sent despite the wall at x 20.
            // The one at z 30.5, about 35 blocks away, stays hidden.
            assertTrue(has(s.run("teleport alice 12.5 64 0.5", "wait 3"), "alice <- SPAWN_ENTITY " + ahead + " ZOMBIE"));
            assertFalse(has(s.run("client alice entities"), String.valueOf(aside)));
        }
        // Without PacketEvents AntiESP hides on its own scans, and reveals all to a spectator.
        try (StandInServer s = new StandInServer(dir, false)) {
            s.run(WALL);
            int zombie = s.spawn("ZOMBIE", 30.5, 64, 0.5);
            // The zombie behind the wall is removed from alice's view within the five ticks after
            // she joins.
            assertTrue(has(s.run("wait 2", "join alice", "wait 5"), "alice <- REMOVE_ENTITY " + zombie));
            // Switching to spectator must send the hidden zombie again.
            assertTrue(has(s.run("gamemode alice SPECTATOR", "wait 2"), "alice <- SPAWN_ENTITY " + zombie + " ZOMBIE"));
        }
    }

    @Test
    void bypassHoldersSeeEverything() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run(WALL, "setblock 30 64 0 CHEST", "setblock 5 -10 5 AIR", "setblock 5 60 5 DIAMOND_ORE");
            int zombie = s.spawn("ZOMBIE", 30.5, 64, 0.5);
            // The permission is granted, then alice quits and rejoins, so every expectation below
            // is checked on a join made while she holds it.
            s.run("wait 2", "join alice", "perm alice quantumac.bypass", "quit alice", "join alice", "wait 12");
            assertTrue(has(s.run("client alice entities"), String.valueOf(zombie)));
            assertTrue(has(s.run("client alice block 30 64 0"), "CHEST"));
            // This is the deep air pocket that Anti-Freecam would otherwise show as filled.
            assertTrue(has(s.run("client alice block 5 -10 5"), "AIR"));
            assertTrue(has(s.run("client alice block 5 60 5"), "DIAMOND_ORE"));
        }
    }

    @Test
    void antiXrayLeavesExposedOreAndRevealsOnExplosionAndPiston() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("setblock 5 63 5 DIAMOND_ORE", "setblock 5 60 5 GOLD_ORE", "setblock 9 60 5 IRON_ORE", "wait 2", "join alice", "wait 12");
            // Ore at y 63 touches the air above the ground, so it is left as it is, while the gold
            // at y 60 is enclosed and shows as stone.
            assertTrue(has(s.run("client alice block 5 63 5"), "DIAMOND_ORE"));
            assertTrue(has(s.run("client alice block 5 60 5"), "STONE"));
            // An explosion at 5 58 5, two blocks below the gold ore, must make that ore visible
            // again.
            s.run("explode 5 58 5 1");
            assertTrue(has(s.run("client alice block 5 60 5"), "GOLD_ORE"));
            // A piston at 8 61 5 pushing down moves into 8 60 5, next to the iron ore at 9 60 5,
            // which must then be shown.
            s.run("piston 8 61 5 DOWN");
            assertTrue(has(s.run("client alice block 9 60 5"), "IRON_ORE"));
        }
    }

    @Test
    void antiXrayStaysOffWhenDisabled() throws Exception {
        // The config is rewritten before the server is built, so Anti-XRay is off from the start.
        StandInServer.config(dir, "antixray:\n  enabled: true", "antixray:\n  enabled: false");
        try (StandInServer s = new StandInServer(dir)) {
            s.run("setblock 5 60 5 DIAMOND_ORE", "wait 2", "join alice", "wait 12");
            assertTrue(has(s.run("client alice block 5 60 5"), "DIAMOND_ORE"));
        }
    }
}

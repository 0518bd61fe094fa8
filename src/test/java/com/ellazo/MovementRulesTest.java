/*
 * Runs movement and block lines on a StandInServer and searches the printout, checking that Speed,
 * Flight, BadPacket, Timer and FastBreak stay quiet in the cases they excuse, and that NoFall
 * still flags a hay landing. Each test uses a new server on its own folder. Because run returns
 * only what its own lines printed, the trailing wait lines are run and their output added, so
 * lines printed while waiting are searched too.
 */
package com.ellazo;

import static com.ellazo.JobsTest.fall;
import static com.ellazo.JobsTest.walk;
import static com.ellazo.StandInServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The exemptions and graces of the movement checks: Speed, Flight, NoFall, BadPacket, Timer, FastBreak. */
class MovementRulesTest {
    @TempDir
    File dir;

    /**
     * Three one-block climbs marked as in the air. Bob's same climb in ViolationRulesTest fails
     * Flight/A, so each run here tests one exemption.
     */
    private static final String[] RISE = {"move alice 0.5 65 0.5 air", "move alice 0.5 66 0.5 air", "move alice 0.5 67 0.5 air", "wait 2"};

    @Test
    void speedSkipsMovesRightAfterATeleportAndOnIce() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice", "move alice 0.5 64 0.5", "teleport alice 0.6 64 0.5");
            List<String> out = s.run(walk("alice", 64, "ground", 1.6, 2.6, 3.6, 4.6, 5.6));
            out.addAll(s.run("wait 2"));
            assertFalse(has(out, "failed Speed"));
            // Packed ice goes under the path from x -20 to 20. The wait puts time between the
            // teleport and the next walk, so that walk tests the ice exemption rather than the
            // teleport one.
            s.run("fill -20 63 -2 20 63 2 PACKED_ICE", "wait 25");
            out = s.run(walk("alice", 64, "ground", 6.5, 7.4, 8.3, 9.2, 10.1, 11.0, 11.9));
            out.addAll(s.run("wait 2"));
            assertFalse(has(out, "failed Speed"));
        }
    }

    @Test
    void flightExemptsCreativeLevitationWaterAndKnockback() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice", "gamemode alice CREATIVE");
            assertFalse(has(s.run(RISE), "failed Flight"));
            // Back in survival at ground level, so levitation is the only exemption left for the
            // second RISE.
            s.run("gamemode alice SURVIVAL", "teleport alice 0.5 64 0.5", "effect alice LEVITATION 0");
            assertFalse(has(s.run(RISE), "failed Flight"));
            s.run("join bob 20.5 64 0.5");
            int zombie = s.spawn("ZOMBIE", 22.5, 64, 0.5);
            List<String> out = s.run("hurt " + zombie + " bob", "move bob 20.5 65 0.5 air", "move bob 20.5 66 0.5 air",
                    "move bob 20.5 67 0.5 air", "wait 2");
            assertFalse(has(out, "failed Flight"));
            // Water fills y 50 to 63, 11 by 11 blocks across, with carol inside at y 55. Her seven
            // moves, up to y 62, stay below the top layer at 63.
            s.run("fill -30 50 -30 -20 63 -20 WATER", "join carol -25.5 55 -25.5");
            out = new ArrayList<>();
            for (int y = 56; y <= 62; y++) out.addAll(s.run("move carol -25.5 " + y + " -25.5 air"));
            out.addAll(s.run("wait 2"));
            assertFalse(has(out, "failed Flight"));
        }
    }

    @Test
    void noFallExemptsWaterLandingsAndSoftensHay() {
        try (StandInServer s = new StandInServer(dir)) {
            // Water fills x 1 to 3 at y 60 to 63. Alice stands on a stone column at x 0, steps out
            // over the water, then falls.
            s.run("fill 1 60 0 3 63 0 WATER", "fill 0 64 0 0 73 0 STONE", "join alice 0.5 74 0.5", "move alice 1.2 74 0.5 ground");
            List<String> out = s.run(fall("alice", 1.5, 73, 63, "ground"));
            out.addAll(s.run("wait 2"));
            assertFalse(has(out, "failed NoFall"));
            s.run("setblock 5 63 0 HAY_BLOCK", "fill 4 64 0 4 73 0 STONE", "join bob 4.5 74 0.5", "move bob 5.2 74 0.5 ground");
            out = s.run(fall("bob", 5.5, 73, 64, "ground"));
            out.addAll(s.run("wait 2"));
            // Hay does not exempt the landing: NoFall/A still flags it.
            assertTrue(has(out, "bob failed NoFall/A"));
            assertTrue(has(out, "bob took 1.4"));
        }
    }

    @Test
    void badPacketAndTimerGiveGraceAfterJoinAndTeleport() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice", "move alice 0.5 64 0.5", "teleport alice 0.5 70 0.5");
            assertFalse(has(s.run("move alice 0.5 64 0.5 air"), "YSpoof"));
            List<String> out = new ArrayList<>();
            // Forty moves with no wait between them, a burst Timer must allow right after the join
            // and the teleport.
            for (int i = 0; i < 40; i++) out.addAll(s.run("move alice 0.5 64 0.5"));
            assertFalse(has(out, "failed Timer"));
        }
    }

    @Test
    void fastBreakExemptsInstantBreaksAndCreative() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice", "setblock 2 64 0 TORCH");
            // The torch is broken with no time between dig and break, which must count as an
            // instant break.
            assertFalse(has(s.run("dig alice 2 64 0", "break alice 2 64 0"), "failed FastBreak"));
            s.run("gamemode alice CREATIVE");
            assertFalse(has(s.run("dig alice 2 63 0", "break alice 2 63 0"), "failed FastBreak"));
        }
    }
}

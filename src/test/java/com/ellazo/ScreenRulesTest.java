/*
 * Opens the plug-in's screens through commands on a StandInServer, clicks their slots and searches
 * the printout. It also checks which commands the console filter drops from the log.
 */
package com.ellazo;

import static com.ellazo.StandInServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The screens' permission paths and click handling, and what the console filter lets through. */
class ScreenRulesTest {
    @TempDir
    File dir;

    @Test
    void screensCancelEveryClick() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("wait 1", "join alice", "op alice", "cmd alice /quantumac checks");
            assertFalse(has(s.run("click alice 5", "click alice 16"), "took"));
            // Bob's placement puts him on the /sap panel, as the inv line in the next test shows.
            s.run("join bob 5.5 64 5.5", "place bob 3 70 3 3 69 3 STONE", "cmd alice /sap");
            assertFalse(has(s.run("click alice 20"), "took"));
        }
    }

    @Test
    void staffPanelChecksAccessAgainOnClick() {
        try (StandInServer s = new StandInServer(dir)) {
            // Admin is taken away after the panel opens, so the clicks on slots 0 and 53 must
            // check it again. The reopened panel still lists bob, which shows the refused clicks
            // cleared nothing.
            s.run("join alice", "op alice", "join bob 5.5 64 5.5", "place bob 3 70 3 3 69 3 STONE", "cmd alice /sap",
                    "perm alice quantumac.admin false");
            assertFalse(has(s.run("click alice 0", "click alice 53"), "Cleared"));
            s.run("perm alice quantumac.admin true", "cmd alice /sap");
            assertTrue(has(s.run("inv alice"), "\"bob\""));
        }
    }

    @Test
    void consoleFilterKeepsOtherCommandsStartingWithSap() {
        try (StandInServer s = new StandInServer(dir)) {
            s.run("join alice");
            assertTrue(has(s.run("cmd alice /sapling"), "alice issued server command: /sapling"));
            // Only the command named sap is dropped, even in capitals and with an argument;
            // /sapling merely shares its first letters.
            assertFalse(has(s.run("cmd alice /SAP list"), "issued server command"));
        }
    }
}

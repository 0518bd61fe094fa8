package com.ellazo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.Console;

/**
 * Starts the stand-in server in-process on the plug-in classes of the build, feeds it console
 * lines and returns what it printed.
 */
final class StandInServer implements AutoCloseable {
    private final List<String> out = new ArrayList<>();
    private final Console console;

    StandInServer(File dir, boolean packetEvents) {
        console = Console.start(dir, packetEvents, out::add, List.of(StandInServer.class.getClassLoader()));
    }

    StandInServer(File dir) { this(dir, true); }

    /** Writes the bundled config.yml with each "from" text replaced by the "to" that follows it. */
    static void config(File dir, String... fromTo) throws IOException {
        String yml;
        try (InputStream in = StandInServer.class.getResourceAsStream("/config.yml")) {
            yml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < fromTo.length; i += 2) yml = yml.replace(fromTo[i], fromTo[i + 1]);
        File file = new File(dir, "plugins/QuantumAC/config.yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), yml);
    }

    /** Runs the lines and returns what they printed. */
    List<String> run(String... lines) {
        int from = out.size();
        for (String line : lines) console.run(line);
        return new ArrayList<>(out.subList(from, out.size()));
    }

    /** Everything printed since the start. */
    List<String> printed() { return new ArrayList<>(out); }

    /** Spawns an entity and returns its id. */
    int spawn(String type, double x, double y, double z) {
        String line = run("spawn " + type + " " + x + " " + y + " " + z).get(0);
        return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    static boolean has(List<String> lines, String part) {
        for (String l : lines) if (l.contains(part)) return true;
        return false;
    }

    static long count(List<String> lines, String part) {
        return lines.stream().filter(l -> l.contains(part)).count();
    }

    @Override
    public void close() { console.stop(); }
}

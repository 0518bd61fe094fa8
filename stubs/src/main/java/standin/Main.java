// The stand-in game server's entry point: java -jar stand-in-all.jar [--no-packetevents] PLUGIN.jar...
// Loads each plug-in jar and reads console lines from standard input until "stop" or end of input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Main {
    private Main() { }

    public static void main(String[] args) throws IOException {
        boolean packetEvents = true;
        List<ClassLoader> loaders = new ArrayList<>();
        for (String arg : args) {
            if (arg.equals("--no-packetevents")) packetEvents = false;
            else loaders.add(new URLClassLoader(new URL[]{new File(arg).toURI().toURL()}, Main.class.getClassLoader()));
        }
        Console console = Console.start(new File("."), packetEvents, System.out::println, loaders);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equalsIgnoreCase("stop")) {
            console.run(line);
        }
        console.stop();
        System.out.flush();
    }
}

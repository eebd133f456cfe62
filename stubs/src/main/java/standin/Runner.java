// Host side of the Paper stand-in: the runner. It starts the stand-in server in a folder, loads the built
// plugin jar through its plugin.yml, enables it, lets one player join and ticks 20 times a second. Each
// line read from standard input is carried out by that player (see Host.VERBS); "wait N" holds the next
// lines for N ticks; "quit" or the end of input disables the plugin and stops.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar paper-standin-all.jar PLUGIN.jar [SERVER_FOLDER] [PLAYER_NAME]");
            System.exit(2);
        }
        File folder = new File(args.length > 1 ? args[1] : "run");
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Runner.class.getClassLoader());
        org.bukkit.Server.console(System.out::println);
        Host host = Host.start(folder, loader, args.length > 2 ? args[2] : "Steve");
        System.out.println("joined as " + host.player().getName() + "; type a line: " + Host.VERBS);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (java.io.IOException e) {
                System.err.println(e);
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        long waitUntil = 0;
        while (true) {
            long started = System.nanoTime();
            while (host.server().currentTick() >= waitUntil && !lines.isEmpty()) {
                String line = lines.poll().trim();
                if (line.isEmpty()) continue;
                if (line.equals("quit")) {
                    host.tick(1); // what the last lines sent for the next tick still arrives
                    host.stop();
                    System.out.println("stopped");
                    return;
                }
                if (line.startsWith("wait ")) {
                    waitUntil = host.server().currentTick() + Long.parseLong(line.substring(5).trim());
                    break;
                }
                host.type(line);
            }
            host.tick(1);
            long rest = 50 - (System.nanoTime() - started) / 1_000_000;
            if (rest > 0) Thread.sleep(rest);
        }
    }
}

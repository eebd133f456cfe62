package jp.sellavik.atelier.command;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;
import org.bukkit.Server;

class ScratchTest {
    @TempDir File dir;

    @Test
    void explore() {
        java.io.PrintStream out; try { out = new java.io.PrintStream(new java.io.FileOutputStream("/tmp/scratch.log"), true, "UTF-8"); } catch (Exception e) { throw new RuntimeException(e); } Server.console(out::println);
        Host host = Host.start(dir, getClass().getClassLoader(), "Alice");
        try {
            for (String line : new String[] {"/rkgk", "/rkgk canvas", "/rkgk area atelier", "/rkgk area pos1", "move 30 -60 30", "/rkgk area pos2",
                    "/rkgk area atelier", "wait 60", "/rkgk canvas 99", "/rkgk canvas 5", "wait 60", "/rkgk canvas", "/rkgk canvas list",
                    "place 15 -60 15 emerald_block", "place 15 -59 15 stone", "wait 5", "/rkgk canvas", "/rkgk scan", "wait 40", "/rkgk summon", "wait 40", "/rkgk dismiss", "wait 20",
                    "/rkgk code", "wait 40", "/rkgk battle", "wait 20", "/rkgk viewer zz", "/rkgk cup code zz", "/rkgk canvas save ねこ", "wait 40", "/rkgk place", "wait 40",
                    "/rkgk canvas remove", "/rkgk canvas remove ねこ", "wait 60", "/rkgk canvas list", "/rkgk guide", "/rkgk area remove", "/rkgk admin"}) {
                Server.console().accept(">>> " + line);
                if (line.startsWith("wait ")) host.tick(Integer.parseInt(line.substring(5))); else host.type(line);
                host.tick(1);
            }
        } finally {
            host.stop();
        }
    }
}

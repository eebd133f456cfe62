package jp.sellavik.atelier.battle;

import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class BattleListenerTest {

    @Test
    void explore(@TempDir Path dir) {
        Server.console(System.out::println);
        Host host = Host.start(dir.toFile(), getClass().getClassLoader(), "Alice");
        try {
            host.type("tp 40 -60 40");
            host.type("/rkgk area pos1");
            host.type("tp 100 -60 100");
            host.type("/rkgk area pos2");
            host.type("/rkgk area arena");
            host.tick(200);
            host.type("tp -100 -60 -100");
            host.type("/rkgk area pos1");
            host.type("tp -20 -60 -20");
            host.type("/rkgk area pos2");
            host.type("/rkgk area atelier");
            host.tick(200);
            host.type("/rkgk canvas 5");
            host.tick(100);
            host.type("inv");
            host.type("/rkgk canvas");
            host.type("entities");
        } finally {
            host.stop();
            Server.console(s -> { });
        }
    }
}

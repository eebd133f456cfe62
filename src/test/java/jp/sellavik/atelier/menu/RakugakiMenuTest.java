package jp.sellavik.atelier.menu;

import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class RakugakiMenuTest {

    @Test
    void explore(@TempDir Path dir) {
        Server.console(System.out::println);
        Host host = Host.start(dir.toFile(), getClass().getClassLoader(), "Alice");
        try {
            host.tick(80);
            host.type("give BOOK");
            host.type("give WHITE_WOOL");
            host.type("craft BOOK WHITE_WOOL");
            host.type("slot 0");
            host.type("inv");
            host.type("use");
            host.tick(2);
            host.type("/rkgk area pos1");
            host.type("tp 30 -60 30");
            host.type("/rkgk area pos2");
            host.type("/rkgk area atelier");
            host.tick(100);
            host.type("use");
            host.type("click 0");
            host.tick(200);
            host.type("use");
        } finally {
            host.stop();
            Server.console(s -> { });
        }
    }
}

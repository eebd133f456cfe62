/*
 * Drives the /rkgk command branches as a player through run, and uses assertShown to search the
 * text it returns. The tests cover area corners and the own atelier, including a break-protected
 * block that refuses the area. They also cover the canvas lifecycle, the admin-only setup of a
 * shared atelier and arena, and tower records and unlock-all changing the block limit. Scan,
 * summon, dismiss and place are covered too, as are battle codes and cups, a non-player sender
 * being refused, and the guide book.
 */
package jp.sellavik.atelier.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.sellavik.atelier.PlayerTest;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.Test;

class CommandsTest extends PlayerTest {

    private static void assertShown(String shown, String... parts) {
        // Each fragment must be a substring; the failure text, built only on failure, names the
        // missing fragment and shows all that was shown.
        for (String part : parts) {
            assertTrue(shown.contains(part), () -> "missing「" + part + "」 in:\n" + shown);
        }
    }

    /** Shared atelier and arena over 0..70; the canvas of the first plot lies at 5..9, -60..-56, 5..9. */
    private void sharedAreasAndCanvas() {
        // Corners 0 and 70 give a 71-wide shared atelier with one plot, plus an arena. Two blocks
        // go on its canvas, emerald and stone above it, which scan later counts as 2.
        run("op", "/rkgk area pos1", "move 70 -60 70", "/rkgk area pos2", "/rkgk admin atelier",
                "/rkgk admin arena", "20", "/rkgk canvas 5", "60", "place 7 -60 7 emerald_block",
                "place 7 -59 7 stone", "move 30 -60 30");
    }

    @Test
    void areaCommandsPickCornersAndPlaceTheOwnAtelier() {
        assertShown(run("/rkgk area atelier"), "先に /rkgk area pos1 と /rkgk area pos2 で");
        assertShown(run("/rkgk area pos1", "move 30 -60 30", "/rkgk area pos2"),
                "角 1 を (0, -60, 0) にしました。", "選んだ範囲: 横 31 × 奥 31");
        // A protected block away from each chunk's middle still keeps the area from being taken.
        boolean[] guarded = {true};
        host.server().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void guard(BlockBreakEvent event) {
                Block b = event.getBlock();
                // Only the block at 1, -60, 1 is protected, away from any chunk's middle.
                if (guarded[0] && b.getX() == 1 && b.getY() == -60 && b.getZ() == 1) event.setCancelled(true);
            }
        }, host.plugin());
        assertShown(run("/rkgk area atelier", "60"), "あなたが壊せない場所（保護された場所など）があります。");
        guarded[0] = false;
        // With the guard off, the same command succeeds; the area starts one below the floor, at y
        // -61.
        assertShown(run("/rkgk area atelier", "60"), "アトリエの範囲を決めました: world (0, -61, 0)");
        assertShown(run("/rkgk area remove ranch"), "自分の牧場の範囲はありません。");
    }

    @Test
    void canvasCommandsCreateShowListSaveClearAndRemove() {
        // An own atelier from 0,-60,0 to 30,-60,30; its canvas lies at 13..17, -60..-56, 13..17.
        ownAtelier(30, 60);
        assertShown(run("/rkgk canvas"), "キャンバスがありません。 /rkgk canvas <サイズ>");
        assertShown(run("/rkgk canvas 99", "/rkgk canvas 5 "),
                "今作れる大きさは 3 から 5 までです。", "名前は1文字から16文字にしてください。");
        assertShown(run("/rkgk canvas 5", "60", "place 15 -60 15 emerald_block", "/rkgk canvas"),
                "アトリエを作りました（5x5x5", "サイズ 5x5x5  ブロック 1/15");
        assertShown(run("/rkgk canvas save ねこ", "40", "/rkgk canvas list", "/rkgk canvas remove"),
                "「ねこ」として保存しました。", "5  ねこ", "名前を付けてください。 /rkgk canvas remove <名前>");
        assertShown(run("/rkgk canvas clear", "40"), "キャンバスを空にし");
        assertShown(run("/rkgk canvas remove ねこ", "60", "/rkgk canvas"), "キャンバスがありません。");
    }

    @Test
    void adminBranchIsForOpsAndSetsUpSharedAreas() {
        // Before op, the admin branch is not accepted at all.
        assertShown(run("/rkgk admin"), "Incorrect argument for command");
        assertShown(run("op", "/rkgk admin atelier"), "先に /rkgk area pos1 と /rkgk area pos2 で");
        assertShown(run("/rkgk area pos1", "move 30 -60 30", "/rkgk area pos2", "/rkgk admin atelier"),
                "みんなのアトリエにできません。横と奥はそれぞれ 64 ブロック以上にしてください");
        // Moving corner 2 to 70 makes the area 71 wide, enough for one plot.
        assertShown(run("move 70 -60 70", "/rkgk area pos2", "/rkgk admin atelier", "/rkgk admin arena", "20",
                        "/rkgk admin"),
                "みんなのアトリエを決めました", "（区画 1 個）", "みんなの闘技場を建てました",
                "みんなの闘技場: world (7, -61, 12)");
        // A sea lantern at 35, -61, 26 shows that the arena build was placed in the world.
        assertEquals(Material.SEA_LANTERN, host.player().getWorld().getBlockAt(35, -61, 26).getType());
        assertShown(run("/rkgk admin void skyland"), "空のワールド「skyland」を用意しました。");
        assertNotNull(Bukkit.getWorld("skyland"));
    }

    @Test
    void adminTowerAndGuideCommands() {
        ownAtelier(30, 60);
        // The open canvas takes each new record's block limit at once.
        assertShown(run("/rkgk canvas 5", "60", "op", "/rkgk admin tower 30", "/rkgk canvas"), "ブロック 0/240");
        // 500 is clamped to 100 floors, and unlock-all raises the limit to 3000.
        assertShown(run("/rkgk admin tower 500", "/rkgk admin unlockall", "/rkgk canvas", "/rkgk admin reload"),
                "タワーの記録を 100 層クリアにしました。", "全解放モードをオンにしました。", "ブロック 0/3000",
                "説明書を読み直しました。");
        // With unlock-all off again, the 100-floor record gives 765.
        assertShown(run("/rkgk admin unlockall", "/rkgk canvas"), "全解放モードをオフにしました。", "ブロック 0/765");
    }

    @Test
    void scanSummonDismissAndPlaceCommands() {
        sharedAreasAndCanvas();
        // Both placed blocks are counted, and both as body parts.
        assertShown(run("/rkgk scan", "40"), "スキャン完了（ブロック 2）  からだ:2");
        assertShown(run("/rkgk summon", "40", "/rkgk dismiss", "20"), "HP ", "ラクガキを戻して消しました。");
        assertShown(run("/rkgk place", "20", "/rkgk place ねこ", "60"),
                "名前を付けてください。 /rkgk place <名前>", "「ねこ」を置きました。");
    }

    @Test
    void battleCodeAndCupCommands() {
        sharedAreasAndCanvas();
        // The battle code is six characters from A-Z and 2-9.
        Matcher code = Pattern.compile("対戦コード: ([A-Z2-9]{6})").matcher(run("/rkgk code", "40"));
        assertTrue(code.find());
        // A lowercase code is still handled: it is refused here only because no cup is open.
        assertShown(run("/rkgk cup code " + code.group(1).toLowerCase(), "/rkgk viewer ZZZZZZ", "20"),
                "今は大会が開かれていません。", "対戦コード「ZZZZZZ」は見つかりません。");
        // Starting a battle with the code, then asking for a battle again, interrupts it and sends
        // the player back.
        assertShown(run("/rkgk battle " + code.group(1), "100", "/rkgk battle", "20"),
                "━━ コード対戦 ━━", "バトルを中断して、元の場所へ戻しました。");
        // With no battle running, a plain battle request goes to tower floor 1.
        assertShown(run("/rkgk battle", "100"), "━━ バトルタワー 1層 ━━");
    }

    @Test
    void nonPlayersAreRefusedAndTheGuideOpens() {
        List<String> told = new ArrayList<>();
        // This sender records each message as plain text and answers as an op with every
        // permission, so only its not being a player can cause the refusal.
        CommandSender console = new CommandSender() {
            @Override
            public void sendMessage(Component message) {
                told.add(PlainTextComponentSerializer.plainText().serialize(message));
            }

            @Override
            public String getName() {
                return "CONSOLE";
            }

            @Override
            public boolean isOp() {
                return true;
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }
        };
        host.server().dispatchCommand(console, "rkgk canvas list");
        // Exactly one message comes back: the players-only refusal.
        assertEquals(List.of("このコマンドはプレイヤーだけが使えます。"), told);
        assertShown(run("/rkgk guide"), "book: ラクガキ王国の説明書");
    }
}

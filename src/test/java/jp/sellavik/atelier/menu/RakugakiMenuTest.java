/*
 * Drives the menu book as a player would: each test starts with the menu book in hand, presses
 * menu entries and checks the lines shown to the player. Some tests first enter an own atelier and
 * place blocks on its canvas so there is a drawing to save, summon or turn into furniture. Others
 * use a sample drawing named スライム, a shared canvas, or a contents file written while the host is
 * stopped. The remaining tests cover the ranch, the tournament and the theme challenge, each
 * through a fixed order of presses whose messages show that one step depends on the one before.
 */
package jp.sellavik.atelier.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.sellavik.atelier.PlayerTest;
import jp.sellavik.atelier.canvas.CanvasBounds;
import jp.sellavik.atelier.canvas.CanvasPainter;

import org.bukkit.Material;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class RakugakiMenuTest extends PlayerTest {

    @BeforeEach
    void start() {
        menuBook();
    }

    /** Chooses a 31 x 31 atelier area and enters it from the menu. */
    private CanvasBounds atelier() {
        // Besides entering, it requires the creation message, so tests using it fail early if no
        // new atelier was made.
        CanvasBounds b = enterAtelier();
        saw("アトリエを作りました");
        return b;
    }

    /**
     * Places the block on the canvas's lowest row at the minimum z, dx columns east of the west
     * edge; with minX 10 and dx 3 the block goes to x 13.
     */
    private void put(CanvasBounds b, int dx, Material material) {
        host.type("place " + (b.minX() + dx) + " " + b.minY() + " " + b.minZ() + " " + material);
    }

    @Test
    void craftedBookOpensTheMenuAndNothingMovesInIt() {
        ItemStack book = host.player().getInventory().getItem(0);
        assertEquals(Material.BOOK, book.getType());
        host.type("use");
        saw("inventory: ラクガキ帳 [0=CRAFTING_TABLE x1 \"アトリエに入る\"");
        // A left click on raw slot 40 of the open view must also come back cancelled, so clicking
        // in the menu moves nothing.
        InventoryClickEvent own = new InventoryClickEvent(host.player().getOpenInventory(), 40, ClickType.LEFT);
        own.callEvent();
        assertTrue(own.isCancelled());
        press("13");
        saw("キャンバスがありません。メニューの「アトリエに入る」で作れます。");
        // A plain book is no menu book.
        host.player().getInventory().setItem(0, new ItemStack(Material.BOOK));
        // The list is cleared first, so the emptiness check below sees only what this use
        // produces.
        host.player().shown().clear();
        host.type("use");
        // A plain BOOK created without the menu book's marking must show nothing at all when used.
        assertTrue(host.player().shown().isEmpty(), host.player().shown().toString());
    }

    @Test
    void atelierButtonsReachTheCanvas() {
        CanvasBounds b = atelier();
        press("1");
        saw("名前がまだありません。");
        press("3");
        saw("キャンバスの前を");
        press("5");
        saw("部位をすべて外しました");
        press("6", "0");
        saw("キャンバスに絵がありません。");
        press("4 right");
        saw("キャンバスを 4×4×4 にします…");
        // The waits follow the resize, the save and the restore, so the next check runs only after
        // those ticks have passed.
        host.tick(200);
        put(b, 0, Material.STONE);
        press("0");
        host.tick(200);
        saw("として保存して、キャンバスを片付けます");
        press("2", "0 shift");
        host.tick(300);
        saw("を戻しました）");
    }

    @Test
    void editingASavedDrawingKeepsTheCurrentOneWhenItsSizeIsFull() throws Exception {
        // 100 drawings of size 5 are saved, so the sample 「スライム」 drawn on cannot be saved beside them.
        host.stop();
        // The layout is contents, then the player's UUID, then size '5', then named, then one
        // entry per drawing; each of d1 to d100 holds a single STONE block at 0,0,0.
        StringBuilder full = new StringBuilder("contents:\n  " + host.player().getUniqueId() + ":\n    '5':\n      named:\n");
        for (int i = 1; i <= 100; i++) full.append("        d").append(i).append(": ['0,0,0,STONE']\n");
        Files.writeString(new File(host.plugin().getDataFolder(), "canvas-contents.yml").toPath(), full);
        host = Host.start(dir.toFile(), getClass().getClassLoader(), "Alice");
        ownAtelier(30, 100);
        run("/rkgk canvas 5 スライム", "100");
        // The sample puts 15 blocks on the canvas; the same number is asserted again after the
        // rejected save.
        assertEquals(15, session().placedCount());
        press("2", "0 shift");
        host.tick(100);
        saw("このサイズは 100 件までです。");
        // The count must be 0: once the size is full the current drawing must not be saved under
        // its name.
        assertEquals(0, count("今の絵を「スライム」として保存しました。"));
        assertEquals(15, session().placedCount(), "the drawing stays on the canvas");
    }

    @Test
    void savedDrawingsSummonAndDelete() {
        press("2", "0");
        saw("スライム  HP");
        press("2", "0 right");
        saw("闘技場の場所がまだ決まっていません。");
        press("2", "0 drop");
        saw("「スライム」を削除しました。");
        press("2");
        // The newest shown entry is the reopened list, and it must no longer name スライム after the
        // delete.
        assertFalse(host.player().shown().getLast().contains("スライム"), host.player().shown().getLast());
    }

    @Test
    void pensAreGivenSizedAndWiped() {
        sharedAtelierCanvas();
        // This stone at x 7 is the block the pen paints on, from the spot and angle used below.
        host.type("place 7 -60 7 STONE");
        press("7", "0");
        assertTrue(CanvasPainter.isPen(host.player().getInventory().getItem(1)));
        run("slot 1", "tp 7.5 -60 3.5", "look 0 17.7", "use", "5", "slot 0");
        // Moved one block east, the paint is shown on the moved block only.
        press("6", "0");
        host.tick(40);
        // The distinct block x of every BlockDisplay must be exactly [8], so no display is left at
        // the old x 7.
        assertEquals(List.of(8), host.player().getWorld().getEntitiesByClass(BlockDisplay.class).stream()
                .map(d -> d.getLocation().getBlockX()).distinct().toList());
        press("7", "19");
        saw("ペンの太さ: 2");
        press("7", "22");
        saw("ペンで描いた線を全部消しました。");
    }

    @Test
    void summonOffersEachPiece() {
        CanvasBounds b = atelier();
        put(b, 0, Material.STONE);
        // Columns x+0 and x+3 leave two empty columns between the blocks, so they don't touch; the
        // summon list is expected to start with the STONE one as the first numbered drawing.
        put(b, 3, Material.DIRT);
        press("9");
        saw("召喚する [0=STONE x1 \"絵①");
        press("9", "1");
        saw("  HP ");
    }

    @Test
    void ranchNeedsItsPlaceThenTakesSavedDrawings() {
        // Releasing before any place is chosen must only print the prompt to choose the place
        // first.
        press("10", "6", "0");
        saw("先に「場所を決める」で牧場の範囲を決めてください。");
        host.type("/rkgk area pos1");
        // pos1 is taken where the player stands and pos2 after the teleport to 9 -60 9, giving the
        // two corners that slot 8 then confirms.
        host.type("tp 9 -60 9");
        host.type("/rkgk area pos2");
        press("10", "8");
        saw("牧場の範囲を決めました");
        press("10", "6", "0");
        saw("「スライム」を牧場に放しました。");
        press("10");
        // Once released, the drawing appears in the ranch list as a WOLF_SPAWN_EGG entry named
        // スライム, and pressing it returns the drawing.
        saw("牧場 [0=WOLF_SPAWN_EGG x1 \"スライム\"");
        press("10", "0");
        saw("「スライム」を牧場から戻しました。");
    }

    @Test
    void tournamentFromTheMenu() {
        press("12", "0");
        saw("がラクガキ大会を開きました");
        press("12", "1");
        saw("/rkgk cup code");
        press("12", "2", "0");
        // With only the host entered, both the entry and the list show 1 of 16.
        saw("エントリー 1/16");
        press("12", "4");
        saw("出場者 1/16");
        press("12", "5");
        // Starting with a single participant must be refused, since at least 2 are needed.
        saw("出場者が 2 組以上必要です。");
        press("12", "6");
        saw("大会は中止になりました。");
    }

    @Test
    void themeChallengeStartsCancelsAndCompletes() {
        press("8");
        // The theme challenge is refused until an atelier has been entered.
        saw("先にメニューの「アトリエに入る」でアトリエに入ってください。");
        atelier();
        press("8");
        saw("title: お題");
        press("17");
        saw("お題チャレンジをやめました。");
        press("8");
        // Pressing 8 twice after quitting starts a new theme and then completes it.
        press("8");
        saw("title: 完成！");
    }

    @Test
    void furnitureIsSavedCraftedAndDeleted() {
        CanvasBounds b = atelier();
        put(b, 0, Material.STONE);
        press("11", "45");
        // Saving as furniture before the drawing has a name only asks for one; the save to "isu"
        // must come first.
        saw("名前を付けてください。");
        host.type("/rkgk canvas save isu");
        host.tick(40);
        press("11", "45");
        saw("「isu」を椅子として保存しました。");
        press("11", "0");
        // Crafting the furniture item needs the drawing's blocks as material, so it fails until
        // STONE is given.
        saw("材料が足りません");
        host.type("give STONE");
        press("11", "0");
        assertEquals(2, count("「isu」の家具アイテムを渡しました。"));
        press("11", "0 drop");
        saw("家具「isu」を消しました");
    }
}

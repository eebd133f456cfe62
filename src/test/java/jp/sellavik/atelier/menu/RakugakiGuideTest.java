/*
 * Checks the guide book through a test player. Crafting it from paper and wool gives a written
 * book that shows one guide book when used, and another written book with only a different title
 * shows none. After guide.yml is rewritten and the admin reload command is run, the book crafted
 * earlier shows the new text. The welcome line is timed for tick 60 after joining and must not
 * come again after leaving and rejoining.
 */
package jp.sellavik.atelier.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import jp.sellavik.atelier.PlayerTest;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;

class RakugakiGuideTest extends PlayerTest {

    /** Crafts the guide from paper and wool into the held slot. */
    private void craftGuide() {
        host.type("give PAPER");
        host.type("give WHITE_WOOL");
        host.type("craft PAPER WHITE_WOOL");
    }

    @Test
    void guideCraftedFromPaperAndWoolOpensOnRightClick() {
        craftGuide();
        assertEquals(Material.WRITTEN_BOOK, host.player().getInventory().getItemInMainHand().getType());
        host.type("use");
        // The list of everything shown is the failure message, so a failing run prints what the
        // player actually saw.
        assertEquals(1, count("book: ラクガキ王国の説明書"), host.player().shown().toString());
        // A written book without the guide's mark is left to the server.
        ItemStack other = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) other.getItemMeta();
        meta.title(Component.text("日記"));
        other.setItemMeta(meta);
        host.player().getInventory().setItemInMainHand(other);
        host.type("use");
        // The count stays at 1 because the guide's own line from the first use is still counted,
        // so the diary must have added no line starting with "book: ".
        assertEquals(1, count("book: "), host.player().shown().toString());
    }

    @Test
    void heldGuideShowsTheReloadedText() throws Exception {
        craftGuide();
        // The file is written after the guide was crafted, so the held copy can only show the new
        // title if the text is read after the reload, not kept from crafting time.
        Files.writeString(host.plugin().getDataFolder().toPath().resolve("guide.yml"),
                "title: 新しい説明書\npages:\n- '<red>一ページ目'\n");
        host.type("op");
        host.type("/rkgk admin reload");
        host.type("use");
        // The YAML holds a single page entry, hence "(1 pages)".
        assertEquals(1, count("book: 新しい説明書 (1 pages)"), host.player().shown().toString());
    }

    @Test
    void welcomeComesSixtyTicksAfterTheFirstJoinOnly() {
        String welcome = "このサーバーでは「ラクガキ王国」が遊べます！";
        assertTrue(host.player().hasDiscoveredRecipe(new NamespacedKey(host.plugin(), "rakugaki_guide")));
        // Ticks 59 and then 1 more pin the welcome to exactly 60 ticks after the join: none at 59,
        // one at 60.
        host.tick(59);
        assertEquals(0, count(welcome));
        host.tick(1);
        assertEquals(1, count(welcome));
        host.type("leave");
        host.type("join");
        // 100 ticks after the rejoin is well past the 60-tick delay, so a second welcome would
        // already have appeared and raised the count to 2.
        host.tick(100);
        assertEquals(1, count(welcome), host.player().shown().toString());
    }
}

/*
 * Plays battles through the test host on a world that setUp builds: an arena, an atelier, and a
 * canvas holding three stones. The tests move time forward by ticks and fire interact and chat
 * events directly. A cancelled event shows that the plugin took the input. Results are checked by
 * counting the lines each player was shown.
 */
package jp.sellavik.atelier.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.papermc.paper.event.player.AsyncChatEvent;

import jp.sellavik.atelier.PlayerTest;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BattleListenerTest extends PlayerTest {

    /** An arena, an atelier and a 5-block canvas with three stones; two diamonds in the pocket. */
    @BeforeEach
    void setUp() {
        // Each number waits that many ticks. The 200-tick waits between the area, canvas and
        // placing steps give each step time to run before the next command.
        run("tp 40 -60 40", "/rkgk area pos1", "tp 100 -60 100", "/rkgk area pos2",
                "/rkgk area arena", "200", "tp -100 -60 -100", "/rkgk area pos1", "tp -20 -60 -20",
                "/rkgk area pos2", "/rkgk area atelier", "200", "/rkgk canvas 5", "200", "give STONE 3",
                "place -60 -60 -60", "place -60 -59 -60", "place -61 -60 -60", "give DIAMOND 2");
    }

    private Player alice() {
        return host.player();
    }

    /** Clicks the first action that is not blocked, as a right-click in the air; true if the click was cancelled. */
    private boolean clickAction() {
        // Only slots 0 to 3 are searched. A grey glass pane marks an action that cannot be chosen,
        // so the first other item is clicked.
        for (int slot = 0; slot < 4; slot++) {
            ItemStack item = alice().getInventory().getItem(slot);
            if (item != null && item.getType() != Material.GRAY_STAINED_GLASS_PANE) {
                alice().getInventory().setHeldItemSlot(slot);
                // callEvent returns false once a listener cancels the event. The negation is
                // therefore true when the plugin took the click instead of letting the item act.
                return !new PlayerInteractEvent(alice(), Action.RIGHT_CLICK_AIR, item, null, null, EquipmentSlot.HAND).callEvent();
            }
        }
        return false;
    }

    /** The tower's result, told in chat once the player is back. */
    private long ended() {
        // Counts both the win line and the loss line, so the value becomes 1 as soon as either is
        // shown.
        return count(alice(), "chat: 1層 突破") + count(alice(), "chat: 1層で負けてしまった");
    }

    private boolean chat(Player player, String text) {
        return new AsyncChatEvent(player, Component.text(text)).callEvent();
    }

    @Test
    void towerBattleIsFoughtToItsEndByClickingActionsAndTheCameraHoldsUntilRestored() {
        host.type("/rkgk battle");
        long prompts = 0;
        boolean cameraTried = false;
        // Runs one tick at a time, for up to 6000 ticks, until a result is shown. Each new prompt
        // line gets exactly one click because prompts tracks how many have been answered.
        for (int tick = 0; tick < 6000 && ended() == 0; tick++) {
            host.tick(1);
            if (count(alice(), "行動を選んで、クリック") > prompts) {
                prompts++;
                assertTrue(clickAction(), "the action item must not act");
            }
            // The first time Alice has a spectator target, the test tries to leave it by sneaking
            // and by switching to survival. Neither may take effect: the target must remain and
            // the mode must stay spectator.
            if (!cameraTried && alice().getSpectatorTarget() != null) {
                cameraTried = true;
                host.type("sneak");
                assertNotNull(alice().getSpectatorTarget(), "sneaking must not leave the battle camera");
                alice().setGameMode(GameMode.SURVIVAL);
                assertEquals(GameMode.SPECTATOR, alice().getGameMode());
                host.type("unsneak");
            }
        }
        assertTrue(prompts > 0 && cameraTried, alice().shown().toString());
        assertEquals(1, ended(), alice().shown().toString());
        // The plugin's own restore got through the camera guard.
        assertEquals(GameMode.SURVIVAL, alice().getGameMode());
        assertEquals(null, alice().getSpectatorTarget());
        assertTrue(alice().getInventory().contains(Material.DIAMOND));
    }

    @Test
    void viewerBattleCountsChatVotesAndKeepsThemOutOfChat() {
        Player bob = host.server().join("Bob");
        host.type("/rkgk code");
        host.tick(20);
        // Reads the code from everything Alice was shown. Group 1 holds the characters after the
        // label, up to the first whitespace.
        Matcher code = Pattern.compile("対戦コード: (\\S+)").matcher(String.join("\n", alice().shown()));
        assertTrue(code.find(), alice().shown().toString());
        host.type("/rkgk viewer " + code.group(1));
        // Waits up to 600 ticks for Bob, the viewer, to be shown the vote prompt.
        for (int tick = 0; tick < 600 && count(bob, "【視聴者投票】") == 0; tick++) host.tick(1);

        // Bob's full-width ２ must be cancelled as a vote while his other chat passes. Alice's 1
        // passes because the battle is her own.
        assertFalse(chat(bob, "２"), "a vote is held back from chat");
        assertTrue(chat(bob, "こんにちは"), "other chat passes");
        assertTrue(chat(alice(), "1"), "the streamer's own battle takes no vote from them");
        host.tick(1);
        assertEquals(1, count(bob, "『バリア』に投票しました！"));
        assertTrue(clickAction());
        // Waits up to 300 ticks for the tally, which must report Bob's single vote.
        for (int tick = 0; tick < 300 && count(alice(), "視聴者 1 票の結果") == 0; tick++) host.tick(1);
        assertEquals(1, count(alice(), "視聴者 1 票の結果 →『バリア』！"), alice().shown().toString());
    }

    @Test
    void quittingMidBattleGivesItemsPlaceAndModeBackOnJoiningAgain() {
        host.type("/rkgk battle");
        // Waits for the first action prompt, so the state is checked mid-battle: adventure mode,
        // inside the arena at x > 40, and a save file under battles/ named by her UUID.
        for (int tick = 0; tick < 600 && count(alice(), "行動を選んで、クリック") == 0; tick++) host.tick(1);
        assertEquals(GameMode.ADVENTURE, alice().getGameMode());
        assertTrue(alice().getLocation().getX() > 40, "in the arena");
        File saved = new File(host.plugin().getDataFolder(), "battles/" + alice().getUniqueId() + ".yml");
        assertTrue(saved.isFile());

        // Leaving mid-battle takes the diamonds away. Rejoining must give them back, restore
        // survival mode and the start position in the atelier (x < 0), and delete the save file.
        host.type("leave");
        assertFalse(alice().getInventory().contains(Material.DIAMOND));
        host.type("join");
        host.tick(5);
        assertEquals(1, count(alice(), "中断したバトルの持ち物と場所を戻しました。"));
        assertTrue(alice().getInventory().contains(Material.DIAMOND));
        assertEquals(GameMode.SURVIVAL, alice().getGameMode());
        assertTrue(alice().getLocation().getX() < 0, "back where the battle began: " + alice().getLocation());
        assertFalse(saved.exists());
    }

    @Test
    void outsideBattlesClicksAndChatAreLeftAlone() {
        ItemStack sword = new ItemStack(Material.IRON_SWORD);
        // With no battle running, the sword click and the chat "1" must both stay uncancelled.
        assertTrue(new PlayerInteractEvent(alice(), Action.RIGHT_CLICK_AIR, sword, null, null, EquipmentSlot.HAND).callEvent());
        assertTrue(chat(alice(), "1"), "no poll is open");
    }

    @Test
    void leftoverBattleDisplaysGoWhenTheirChunkLoads() {
        World world = alice().getWorld();
        NamespacedKey mark = new NamespacedKey(host.plugin(), "battle_display");
        // Only this display carries the battle_display marker; the unmarked one beside it is the
        // control.
        BlockDisplay leftover = world.spawn(new Location(world, 0, -60, 0), BlockDisplay.class,
                e -> e.getPersistentDataContainer().set(mark, PersistentDataType.STRING, "battle"));
        BlockDisplay other = world.spawn(new Location(world, 0, -60, 0), BlockDisplay.class);
        // Both stand in a chunk that has not loaded yet, as after a restart.
        leftover.moveTo(new Location(world, 3200, -60, 3200));
        other.moveTo(new Location(world, 3200, -60, 3200));
        // Block 3200 falls in chunk 200 because 3200 / 16 = 200. Loading that chunk must remove
        // the marked display and keep the other.
        world.loadChunk(200, 200);
        assertFalse(leftover.isValid());
        assertTrue(other.isValid());
    }
}

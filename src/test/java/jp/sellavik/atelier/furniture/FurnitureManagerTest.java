/*
 * Tests furniture placed from saved designs. Before the server starts, a furniture.yml gives the
 * player four one-stone designs in menu slots 0..3. Each test crafts one from a stone through the
 * menu book's furniture page and places it at 40, -60, 40. The block there stays air (light for a
 * lamp), drawn by block displays, backed by Interaction entities and recorded in
 * furniture-placed.yml. The tests then check sitting and standing, pickups, lamp return after its
 * design is deleted, another player being refused, bed respawn and sleeping to morning, and carpet
 * pickup.
 */
package jp.sellavik.atelier.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import jp.sellavik.atelier.PlayerTest;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FurnitureManagerTest extends PlayerTest {

    private World world;

    /** Alice's saved designs of one stone each (menu slots 0-3). */
    @Override
    protected void beforeStart() throws Exception {
        // Uses the server's offline-mode id for that player name, so the saved designs belong to
        // the player who joins.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        StringBuilder yml = new StringBuilder("players:\n  " + alice + ":\n");
        for (String kind : List.of("CHAIR", "LAMP", "BED", "CARPET")) {
            // Each design is a flow map keyed by the lowercase kind, with size 1 and a single
            // stone at 0,0,0; the lowercase key shows up as the name in messages and in the placed
            // file.
            yml.append("    ").append(kind.toLowerCase()).append(": {kind: ").append(kind)
                    .append(", size: 1, blocks: ['0,0,0,stone']}\n");
        }
        // Written under the plugin's data folder before start, so the designs are read as the
        // plugin loads.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/Rakugaki")).resolve("furniture.yml"), yml);
    }

    /** Her menu book in slot 0, standing before 40 -60 40. */
    @BeforeEach
    void start() {
        world = host.player().getWorld();
        menuBook();
        // Stands two blocks north of the spot where every test places its furniture.
        host.type("tp 40 -60 38");
    }

    /** Opens the menu's furniture page and clicks the button. */
    private void menu(String click) {
        host.type("slot 0");
        // Button 11 opens the furniture page; the second press picks the design or action.
        press("11", click);
    }

    /** Crafts the design from a stone in the menu and places it at 40 -60 40. */
    private Block place(int design) {
        host.type("give STONE");
        menu(design + "");
        host.type("slot 1");
        // The crafted furniture item is in slot 1, and placing it uses that slot.
        host.type("place 40 -60 40");
        host.tick(2);
        return world.getBlockAt(40, -60, 40);
    }

    private List<Interaction> parts() {
        return List.copyOf(world.getEntitiesByClass(Interaction.class));
    }

    private boolean drawn() {
        return !world.getEntitiesByClass(BlockDisplay.class).isEmpty();
    }

    private String placedFile() throws Exception {
        return Files.readString(host.plugin().getDataFolder().toPath().resolve("furniture-placed.yml"));
    }

    @Test
    void chairIsDrawnSatOnLeftBySneakingAndShiftClickedUp() throws Exception {
        Block at = place(0);
        Player alice = host.player();
        assertTrue(alice.getInventory().getItemInMainHand().isEmpty());
        // The chair leaves air at its spot; only the displays show it.
        assertEquals(Material.AIR, at.getType());
        assertTrue(drawn());
        assertTrue(placedFile().contains("name: chair"), placedFile());
        // The chair has one Interaction entity, which serves as its seat.
        String seat = parts().getFirst().getUniqueId().toString();
        host.type("interact " + seat);
        Entity stand = alice.getVehicle();
        assertInstanceOf(ArmorStand.class, stand);
        saw("座りました。しゃがむと立ちます。");
        host.type("sneak");
        host.tick(1);
        assertNull(alice.getVehicle());
        // Standing up removes the armor stand the player sat on.
        assertFalse(stand.isValid());
        // Still sneaking, a right-click picks the chair up instead.
        host.type("interact " + seat);
        assertFalse(drawn());
        assertTrue(parts().isEmpty());
        assertFalse(placedFile().contains("chair"), placedFile());
        assertEquals(Material.OAK_STAIRS, alice.getInventory().getItemInMainHand().getType());
    }

    @Test
    void lampLightsItsBlockAndHittingItGivesItBackEvenWhenItsDesignWasDeleted() throws Exception {
        Block at = place(1);
        assertEquals(Material.LIGHT, at.getType());
        // Deletes the lamp design from the menu before the placed lamp is hit.
        menu("1 drop");
        saw("家具「lamp」を消しました");
        host.type("attack " + parts().getFirst().getUniqueId());
        assertEquals(Material.AIR, at.getType());
        assertFalse(drawn());
        // Hitting the lamp still gives back a redstone lamp, though its design was deleted.
        assertEquals(Material.REDSTONE_LAMP, host.player().getInventory().getItem(1).getType());
        String designs = Files.readString(host.plugin().getDataFolder().toPath().resolve("furniture.yml"));
        assertTrue(designs.contains("lamp:"), designs);
    }

    @Test
    void someoneElsesFurnitureStays() {
        place(1);
        Player bob = host.server().join("Bob");
        // Fires the attack event directly as the second player, on the first player's lamp.
        new PrePlayerAttackEntityEvent(bob, parts().getFirst(), true).callEvent();
        assertTrue(bob.shown().contains("actionbar: ほかの人の家具は拾えません。"), bob.shown().toString());
        assertTrue(drawn());
    }

    @Test
    void bedSetsTheRespawnPointAndSleepingThroughTheNightBringsMorning() throws Exception {
        place(2);
        Player alice = host.player();
        // The bed has two Interaction entities; the last is the one used for sleeping.
        assertEquals(2, parts().size());
        String bed = parts().getLast().getUniqueId().toString();
        host.type("interact " + bed);
        saw("復活地点をこのベッドにしました。夜になったら寝られます。");
        Location respawn = alice.getRespawnLocation();
        // The respawn height is -59.6, 0.4 above the floor block at -60.
        assertEquals(-59.6, respawn.getY(), 1e-9);
        // 13000 puts the world into the night that sleeping needs.
        world.setTime(13000);
        host.type("interact " + bed);
        host.tick(1);
        assertTrue(alice.isSleeping());
        assertEquals(respawn.getX(), alice.getLocation().getX(), 1e-9);
        host.tick(40);
        // After 40 ticks the night is still on; morning comes only after the real 5-second wait
        // and further ticks.
        assertTrue(world.getTime() >= 13000);
        Thread.sleep(5000);
        host.tick(20);
        saw("朝になりました。");
        // Morning means the time is reset below 100.
        assertTrue(world.getTime() < 100, "morning: " + world.getTime());
        host.tick(1);
        // One more tick wakes the player.
        assertFalse(alice.isSleeping());
    }

    @Test
    void carpetIsPickedUpByShiftLeftClickOnTheFloor() {
        place(3);
        // A plain hit on the floor under the carpet leaves it placed; only a sneaking hit picks it
        // up.
        host.type("hit 40 -61 40");
        assertTrue(drawn());
        host.type("sneak");
        host.type("hit 40 -61 40");
        assertFalse(drawn());
        assertEquals(Material.WHITE_CARPET, host.player().getInventory().getItemInMainHand().getType());
    }
}

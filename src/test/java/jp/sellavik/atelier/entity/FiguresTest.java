/*
 * Tests entities tied to drawings. A summoned figure is found in the world as a Wolf. It follows
 * its owner, strikes a nearby zombie and follows across worlds. It can be ridden with input, swims
 * while ridden in water, and takes monster hits on its own HP shown by a text display, resting 30
 * s after it faints. A placed ornament is a barrier block broken by timed swings and returned as
 * an item. A ranch wolf keeps inside its area and is led back when moved out.
 */
package jp.sellavik.atelier.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import jp.sellavik.atelier.PlayerTest;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Wolf;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Text;

/** Figures that follow, fight and carry their owner, ornaments picked up and set down, ranch wolves. */
class FiguresTest extends PlayerTest {

    private World world;

    @BeforeEach
    void start() {
        world = host.player().getWorld();
    }

    /** Summons the sample drawing 「スライム」 at 100, 100 (away from any atelier) and returns its body. */
    private Wolf summon() {
        run("tp 100 -60 100", "/rkgk summon スライム", "40");
        // Takes the first wolf in the world; each test that calls this has summoned only one.
        return world.getEntitiesByClass(Wolf.class).iterator().next();
    }

    private static String id(Wolf wolf) {
        // The first eight characters of the UUID serve as the id that the interact commands name.
        return wolf.getUniqueId().toString().substring(0, 8);
    }

    @Test
    void summonedFigureFollowsItsOwnerAndFightsAMonster() {
        Wolf pet = summon();
        run("move 100 -60 90", "100");
        // The owner moved from z 100 to 90, and the figure is expected about 2.5 beyond, at 87.5
        // within 0.3.
        assertEquals(87.5, pet.getLocation().getZ(), 0.3, "walks to behind its owner");
        Zombie zombie = world.spawn(new Location(world, 103, -60, 88), Zombie.class);
        run("40");
        // A zombie starts at 20 health, so anything below shows a hit.
        assertTrue(zombie.getHealth() < 20, "the pet struck the zombie");
    }

    @Test
    void figureWhoseOwnerChangedWorldsLetsItsTargetGoAndFollows() {
        Wolf pet = summon();
        run("op", "/rkgk admin void skyland", "20");
        world.spawn(new Location(world, 103, -60, 103), Zombie.class);
        // The figure's world must follow the owner to skyland, even though a zombie stood near it
        // in the old world.
        run("12", "tp 0.5 70 0.5 skyland", "40");
        assertEquals("skyland", pet.getWorld().getName());
    }

    @Test
    void waterFigureFallsAgainOnceItsRiderGetsOff() {
        sharedAtelierCanvas();
        run("place 7 -60 7 blue_wool", "/rkgk summon", "40");
        Wolf pet = world.getEntitiesByClass(Wolf.class).iterator().next();
        // Turns the block at the figure's feet into water before riding it.
        pet.getLocation().getBlock().setType(Material.WATER);
        run("interact " + id(pet), "5");
        assertFalse(pet.hasGravity(), "it swims with its rider");
        run("dismount", "5");
        assertTrue(pet.hasGravity());
    }

    @Test
    void figureIsRiddenAndPutAwayBySneakRightClick() {
        Wolf pet = summon();
        run("move 100 -60 85", "10", "interact " + id(pet), "5");
        saw("actionbar: WASDで走る、スペースでジャンプ");
        double z = pet.getLocation().getZ();
        run("40");
        // Over 40 ticks without input, the ridden figure's z must not change.
        assertEquals(z, pet.getLocation().getZ(), 0.01, "a ridden figure stands still without input");
        run("input forward", "20", "input");
        assertTrue(pet.getLocation().getZ() > z + 5, "forward carries the rider");
        // The rider's z matches the figure's, so the rider moved with it.
        assertEquals(pet.getLocation().getZ(), host.player().getLocation().getZ(), 0.01);
        run("dismount", "sneak", "interact " + id(pet), "5");
        saw("ラクガキを戻して消しました。");
        // Putting it away removes the figure and every other entity, including its hologram.
        assertFalse(pet.isValid());
        assertTrue(world.getEntities().isEmpty(), () -> "left over: " + world.getEntities());
    }

    @Test
    void monsterHitsMakeThePetFaintAndRest() {
        Wolf pet = summon();
        Zombie zombie = world.spawn(pet.getLocation(), Zombie.class);
        // The first text display is the figure's hologram, read at full HP before the hit.
        TextDisplay hologram = world.getEntitiesByClass(TextDisplay.class).iterator().next();
        String full = Text.plain(hologram.text());
        pet.damage(5, zombie);
        // The wolf's own health stays at 20; the hit is taken from the figure's HP instead.
        assertEquals(20, pet.getHealth(), "the mob itself is not hurt");
        // A hit of 5 lowers 27 to 25, so the barrier keeps off 3 of it.
        assertTrue(full.endsWith("HP: 27 / 27") && Text.plain(hologram.text()).endsWith("HP: 25 / 27"),
                () -> "the hit less what the barrier keeps off: " + hologram.text());
        // A hit of 500 makes it faint, so the summon that follows is refused while it rests.
        pet.damage(500, zombie);
        run("5", "/rkgk summon スライム");
        saw("「スライム」はモンスターにやられてしまった… 30 秒たつとまた呼べます。");
        saw("ラクガキは休んでいます。あと 30 秒で呼べます。");
        assertFalse(pet.isValid());
    }

    @Test
    void ornamentIsPickedUpBySwingsAndPlacedAgain() throws Exception {
        run("tp 100 -60 100", "/rkgk place スライム", "20", "look 0 30", "give GOLDEN_AXE");
        // Facing south with yaw 0, the ornament stands as a barrier block two ahead, at z 102.
        assertEquals(Material.BARRIER, world.getBlockAt(100, -60, 102).getType());
        // In adventure mode no swing breaks it.
        host.player().setGameMode(GameMode.ADVENTURE);
        for (int i = 0; i < 6; i++) {
            run("swing");
            // Real sleeps are needed because swing gaps are measured in wall-clock time; 0.1 s
            // keeps each gap within the 0.3 s window.
            Thread.sleep(100);
        }
        assertEquals(Material.BARRIER, world.getBlockAt(100, -60, 102).getType());
        host.player().setGameMode(GameMode.SURVIVAL);
        // Each swing within 0.3 s of the last adds its gap (at most 0.25 s) times 12 / 3 for a golden axe.
        for (int i = 0; i < 10 && world.getBlockAt(100, -60, 102).getType() == Material.BARRIER; i++) {
            run("swing");
            Thread.sleep(100);
        }
        assertEquals(Material.AIR, world.getBlockAt(100, -60, 102).getType());
        // The ornament returns as one glass item named after the drawing.
        assertEquals("GLASS x1 \"スライム\"", host.player().getInventory().getItemInMainHand().toString());
        assertTrue(world.getEntities().isEmpty(), "its displays went with it");
        run("place 100 -60 105", "2");
        assertEquals(Material.BARRIER, world.getBlockAt(100, -60, 105).getType());
        assertTrue(host.player().getInventory().getItemInMainHand().isEmpty());
        assertFalse(world.getEntities().isEmpty());
        String saved = Files.readString(new File(host.plugin().getDataFolder(), "ornaments.yml").toPath());
        // ornaments.yml must hold the new z and the placed flag.
        assertTrue(saved.contains("z: 105") && saved.contains("placed: true"), saved);
    }

    @Test
    void ranchWolvesWanderInsideTheirArea() {
        // The ranch spans blocks 0..9, so positions up to 10 are still inside, since block 9
        // reaches to 10.
        run("/rkgk area pos1", "tp 9 -60 9", "/rkgk area pos2", "/rkgk area ranch", "40");
        menuBook();
        press("10", "6", "0");
        saw("「スライム」を牧場に放しました。");
        Wolf wolf = world.getEntitiesByClass(Wolf.class).iterator().next();
        Location first = wolf.getLocation();
        double farthest = 0;
        // Over 2000 single-tick steps, the wolf must always stay inside, and must move more than 1
        // from where it started.
        for (int t = 0; t < 2000; t++) {
            run("1");
            Location at = wolf.getLocation();
            farthest = Math.max(farthest, at.distance(first));
            assertTrue(at.getX() >= 0 && at.getX() <= 10 && at.getZ() >= 0 && at.getZ() <= 10, at::toString);
        }
        assertTrue(farthest > 1, "it walked");
        // Moves the wolf out to 40, 40; one tick later it must be back under 10 on both axes.
        wolf.teleport(new Location(world, 40, -60, 40), org.bukkit.event.player.PlayerTeleportEvent.TeleportCause.PLUGIN,
                io.papermc.paper.entity.TeleportFlag.EntityState.RETAIN_PASSENGERS);
        run("1");
        assertTrue(wolf.getLocation().getX() < 10 && wolf.getLocation().getZ() < 10, "led back into the ranch");
    }
}

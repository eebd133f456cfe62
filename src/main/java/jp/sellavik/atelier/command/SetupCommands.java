/*
 * Builds the two branches that RakugakiCommands attaches under /rkgk: admin, limited to ops, and
 * area for any player. Each player's two corners are kept in RakugakiAreas. pos1 and pos2 record
 * them, and selectionProblem gates each later step. setAtelier and setArena shape the selected
 * floor into a box, let AtelierPlots or ArenaHall check it, store it, and for the arena start
 * building the hall. tell is package-private so RakugakiCommands can send its messages the same
 * way.
 */
package jp.sellavik.atelier.command;

import java.util.UUID;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import jp.sellavik.atelier.battle.ArenaHall;
import jp.sellavik.atelier.canvas.AtelierPlots;
import jp.sellavik.atelier.config.AreaPlacer;
import jp.sellavik.atelier.config.RakugakiAreas;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * 範囲を決めるコマンドの枝。{@code /rkgk area} は自分の範囲、{@code /rkgk admin} は OP が
 * みんなのアトリエと闘技場、空のワールドを用意する。
 */
public final class SetupCommands {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private SetupCommands() {
    }

    /**
     * {@code /rkgk admin}: みんなのアトリエと闘技場を選んだ角から決め、空のワールドを開く。OP だけ。
     * RakugakiCommands.register がタワー記録と説明書の管理をここに足す。
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node(Plugin plugin, RakugakiAreas areas,
            AtelierPlots plots, ArenaHall hall) {
        // The op check sits on this node, so it also covers the children RakugakiCommands adds to
        // it.
        return Commands.literal("admin")
                .requires(source -> source.getSender().isOp())
                .executes(context -> {
                    CommandSender sender = context.getSource().getSender();
                    RakugakiAreas.Box atelier = areas.atelier();
                    RakugakiAreas.Box arena = areas.arena();
                    sender.sendMessage(Component.text("みんなのアトリエ: " + (atelier == null ? "未設定"
                            : atelier.describe() + "（区画 " + plots.capacity(atelier) + " 個）"), NamedTextColor.AQUA));
                    sender.sendMessage(Component.text("みんなの闘技場: " + (arena == null ? "未設定" : arena.describe()),
                            NamedTextColor.AQUA));
                    return Command.SINGLE_SUCCESS;
                })
                .then(Commands.literal("atelier").executes(RakugakiCommands.player((player, context) ->
                        setAtelier(player, areas, plots))))
                .then(Commands.literal("arena").executes(RakugakiCommands.player((player, context) ->
                        setArena(player, areas, hall))))
                .then(Commands.literal("void").then(Commands.argument("world", StringArgumentType.word())
                        .executes(context -> {
                            String name = StringArgumentType.getString(context, "world");
                            // A null world is reported as a failure, but the command still returns
                            // success.
                            World world = areas.createVoid(name);
                            context.getSource().getSender().sendMessage(world == null
                                    ? Component.text("空のワールド「" + name + "」を用意できませんでした。", NamedTextColor.RED)
                                    : Component.text("空のワールド「" + name + "」を用意しました。", NamedTextColor.GREEN));
                            return Command.SINGLE_SUCCESS;
                        })));
    }

    /**
     * {@code /rkgk area}: pos1・pos2 で角を選び、atelier・arena・ranch で自分の範囲を置き、
     * remove でやめる。
     */
    public static LiteralArgumentBuilder<CommandSourceStack> areaNode(Plugin plugin, RakugakiAreas areas,
            AtelierPlots plots, ArenaHall hall, AreaPlacer placer) {
        // Without a subcommand, area tells the player what the selection still lacks, or that it
        // is ready.
        LiteralArgumentBuilder<CommandSourceStack> area = Commands.literal("area")
                .executes(RakugakiCommands.player((player, context) -> {
                    String problem = areas.selectionProblem(player.getUniqueId());
                    tell(player, problem != null ? problem
                            : "範囲を選んであります。/rkgk area atelier・arena・ranch で決めてください。", NamedTextColor.GRAY);
                }));
        LiteralArgumentBuilder<CommandSourceStack> remove = Commands.literal("remove");
        for (int which = 1; which <= 2; which++) {
            // Copied into a final local because the lambda cannot capture the changing loop
            // variable; the loop makes pos1 and pos2.
            int corner = which;
            area.then(Commands.literal("pos" + corner).executes(RakugakiCommands.player((player, context) ->
                    pick(player, areas, corner))));
        }
        for (RakugakiAreas.Kind kind : RakugakiAreas.Kind.values()) {
            // Each Kind constant's name, lowercased, becomes both a placing literal and a remove
            // literal, so a new Kind gets both commands.
            String key = kind.name().toLowerCase();
            area.then(Commands.literal(key).executes(RakugakiCommands.player((player, context) ->
                    placer.place(player, kind))));
            remove.then(Commands.literal(key).executes(RakugakiCommands.player((player, context) ->
                    placer.remove(player, kind))));
        }
        // remove is attached only after the loop, so by then it holds a child for each kind.
        return area.then(remove);
    }

    /** Records the corner where the player stands and says what the selection still lacks. */
    private static void pick(Player player, RakugakiAreas areas, int which) {
        UUID id = player.getUniqueId();
        areas.pick(id, which, player.getLocation());
        // The corner is read back from areas, so the reply shows the block coordinates that were
        // stored, not the raw location.
        Location at = areas.corner(id, which);
        tell(player, "角 " + which + " を (" + at.getBlockX() + ", " + at.getBlockY() + ", " + at.getBlockZ()
                + ") にしました。", NamedTextColor.GREEN);
        // Only when no problem is reported is selection called for the floor.
        String problem = areas.selectionProblem(id);
        if (problem != null) {
            tell(player, problem, NamedTextColor.GRAY);
            return;
        }
        RakugakiAreas.Box floor = areas.selection(id);
        tell(player, "選んだ範囲: 横 " + floor.width() + " × 奥 " + floor.depth()
                + "。/rkgk area atelier・arena・ranch で決めてください。", NamedTextColor.GRAY);
    }

    /** The shared atelier: the selected floor, as tall as an atelier needs. */
    private static void setAtelier(Player player, RakugakiAreas areas, AtelierPlots plots) {
        UUID id = player.getUniqueId();
        String problem = areas.selectionProblem(id);
        if (problem != null) {
            tell(player, problem, NamedTextColor.RED);
            return;
        }
        RakugakiAreas.Box floor = areas.selection(id);
        // Takes width and depth from the selected floor and only the height from plots.need(), so
        // the atelier covers exactly the selected floor.
        RakugakiAreas.Box box = RakugakiAreas.shape(floor, floor.width(), plots.need()[1], floor.depth());
        // The world comes from corner 1; plots.check decides whether the box works there.
        problem = plots.check(box, areas.corner(id, 1).getWorld());
        if (problem != null) {
            tell(player, "みんなのアトリエにできません。" + problem, NamedTextColor.RED);
            return;
        }
        // Stored only after the check passes, so a rejected box leaves the earlier atelier in
        // place.
        areas.setAtelier(box);
        tell(player, "みんなのアトリエを決めました: " + box.describe() + "（区画 " + plots.capacity(box) + " 個）",
                NamedTextColor.GREEN);
    }

    /** The shared arena: a hall-sized box centred on the selected floor, built at once. */
    private static void setArena(Player player, RakugakiAreas areas, ArenaHall hall) {
        UUID id = player.getUniqueId();
        String problem = areas.selectionProblem(id);
        if (problem != null) {
            tell(player, problem, NamedTextColor.RED);
            return;
        }
        // The three values are passed to shape as width, height and depth, in that order.
        int[] need = hall.need();
        RakugakiAreas.Box box = RakugakiAreas.shape(areas.selection(id), need[0], need[1], need[2]);
        problem = hall.check(box);
        if (problem != null) {
            tell(player, "みんなの闘技場にできません。" + problem, NamedTextColor.RED);
            return;
        }
        // The arena box is stored before the build starts, and the success message comes only from
        // the build's callback.
        areas.setArena(box);
        int[] origin = hall.origin(box);
        tell(player, "闘技場を建てています…", NamedTextColor.AQUA);
        // The callback tells the same Player object once hall.build runs it.
        hall.build(areas.corner(id, 1).getWorld(), origin[0], origin[1], origin[2],
                () -> tell(player, "みんなの闘技場を建てました: " + box.describe(), NamedTextColor.GREEN));
    }

    /**
     * Package-private so RakugakiCommands can send messages the same way.
     */
    static void tell(Player player, String text, NamedTextColor color) {
        player.sendMessage(Component.text(text, color));
    }
}

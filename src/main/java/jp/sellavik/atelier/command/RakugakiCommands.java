/*
 * Builds the /rkgk Brigadier tree and registers it with Paper's COMMANDS lifecycle event. register
 * first adds three literals to the admin builder from SetupCommands, then attaches that builder
 * and the area builder as children of rkgk and builds the tree once. Nearly every subcommand goes
 * through player, which casts the executor to a Player or refuses with result 0, and passes the
 * player and context to the manager method named in the branch. Names and codes are read as greedy
 * strings, so each one is the last argument in its branch.
 */
package jp.sellavik.atelier.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import jp.sellavik.atelier.battle.BattleManager;
import jp.sellavik.atelier.battle.ThemeChallenge;
import jp.sellavik.atelier.battle.TournamentManager;
import jp.sellavik.atelier.canvas.CanvasManager;
import jp.sellavik.atelier.canvas.CanvasMode;
import jp.sellavik.atelier.entity.RkgkEntityManager;
import jp.sellavik.atelier.menu.RakugakiGuide;
import jp.sellavik.atelier.menu.RakugakiMenu;
import jp.sellavik.atelier.progress.TowerProgress;
import jp.sellavik.atelier.scan.CanvasScanner;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * {@code /rkgk} コマンド。どのサブコマンドも既存の公開メソッドを呼ぶだけで、結果はそのメソッドが伝える。
 */
public final class RakugakiCommands {

    /** プレイヤーが実行したときの中身。 */
    @FunctionalInterface
    interface PlayerAction {
        /**
         * Gets the executor already cast to Player, and the context for reading the branch's
         * arguments.
         */
        void run(Player player, CommandContext<CommandSourceStack> context);
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private RakugakiCommands() {
    }

    /**
     * {@code /rkgk} を COMMANDS ライフサイクルイベントで登録する。admin と area の枝は SetupCommands
     * が作り、タワー記録と説明書の管理はここで admin に足す。
     */
    public static void register(Plugin plugin, CanvasManager canvases, CanvasScanner scanner,
            RkgkEntityManager figures, BattleManager battles, CanvasMode mode, RakugakiMenu menu,
            TournamentManager cup, ThemeChallenge themes, TowerProgress progress,
            LiteralArgumentBuilder<CommandSourceStack> admin, LiteralArgumentBuilder<CommandSourceStack> area,
            RakugakiGuide guide) {
        // mode, menu and themes are reached through the menu's buttons; no command needs them.
        admin.then(Commands.literal("tower").then(Commands.argument("floors", IntegerArgumentType.integer())
                .executes(player((player, context) -> {
                    // integer() sets no bounds, so any int, negative included, goes to setCleared;
                    // the reply reads the record back, so it shows what was actually stored.
                    progress.setCleared(player.getUniqueId(), IntegerArgumentType.getInteger(context, "floors"));
                    // Called after the record changes so the player's own canvas limit follows the
                    // new floor count.
                    canvases.syncLimit(player.getUniqueId());
                    SetupCommands.tell(player, "タワーの記録を " + progress.cleared(player.getUniqueId())
                            + " 層クリアにしました。", NamedTextColor.GREEN);
                }))))
                .then(Commands.literal("unlockall").executes(context -> {
                    // Toggles one shared flag, so every open session is re-synced below, not only
                    // the caller's.
                    progress.setUnlockAll(!progress.unlockAll());
                    canvases.sessions().forEach(session -> canvases.syncLimit(session.ownerId()));
                    // Reads the flag again after the toggle, so the reply tells the new state.
                    context.getSource().getSender().sendMessage(Component.text("全解放モードを"
                            + (progress.unlockAll() ? "オン" : "オフ") + "にしました。", NamedTextColor.GREEN));
                    return Command.SINGLE_SUCCESS;
                }))
                .then(Commands.literal("reload").executes(context -> {
                    guide.reload();
                    context.getSource().getSender().sendMessage(
                            Component.text("説明書を読み直しました。", NamedTextColor.GREEN));
                    return Command.SINGLE_SUCCESS;
                }));
        // admin must already hold its extra literals here, because build() copies the tree as it
        // stands. Under canvas, a number goes to the size branch and an optional name after it
        // picks the create overload that takes the name.
        LiteralCommandNode<CommandSourceStack> rkgk = Commands.literal("rkgk")
                .then(Commands.literal("canvas")
                        .executes(player((player, context) -> canvases.showInfo(player)))
                        .then(Commands.literal("list").executes(player((player, context) -> canvases.listSaved(player))))
                        .then(Commands.literal("clear").executes(player((player, context) -> canvases.clear(player))))
                        .then(Commands.literal("save").then(text("name").executes(player((player, context) ->
                                canvases.saveNamed(player, name(context))))))
                        .then(Commands.literal("remove")
                                .executes(player((player, context) -> canvases.remove(player)))
                                .then(text("name").executes(player((player, context) ->
                                        canvases.remove(player, name(context))))))
                        .then(Commands.argument("size", IntegerArgumentType.integer())
                                .executes(player((player, context) -> canvases.create(player, size(context))))
                                .then(text("name").executes(player((player, context) ->
                                        canvases.create(player, size(context), name(context)))))))
                .then(Commands.literal("place")
                        .executes(player((player, context) -> figures.place(player)))
                        .then(text("name").executes(player((player, context) -> figures.place(player, name(context))))))
                .then(Commands.literal("summon")
                        .executes(player((player, context) -> figures.summon(player)))
                        .then(text("name").executes(player((player, context) -> figures.summon(player, name(context))))))
                .then(Commands.literal("dismiss").executes(player((player, context) -> figures.dismiss(player))))
                .then(Commands.literal("scan").executes(player((player, context) ->
                        canvases.findByOwner(player.getUniqueId()).ifPresentOrElse(
                                session -> scanner.scan(player, session),
                                () -> SetupCommands.tell(player, "キャンバスがありません。", NamedTextColor.RED)))))
                .then(Commands.literal("battle")
                        .executes(player((player, context) -> battles.start(player)))
                        .then(text("code").executes(player((player, context) -> battles.startCode(player, code(context))))))
                .then(Commands.literal("viewer").then(text("code").executes(player((player, context) ->
                        battles.startViewer(player, code(context))))))
                .then(Commands.literal("code").executes(player((player, context) -> battles.createCode(player))))
                .then(Commands.literal("cup").then(Commands.literal("code").then(text("code").executes(
                        player((player, context) -> cup.addCode(player, code(context)))))))
                .then(Commands.literal("guide").executes(player((player, context) -> guide.open(player))))
                .then(area)
                .then(admin)
                .build();
        // The node is built once, and the handler registers that same node with its description
        // each time the event fires.
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS,
                event -> event.registrar().register(rkgk, "ラクガキ王国のコマンド"));
    }

    /** A command only a player can run; anyone else gets the refusal. */
    static Command<CommandSourceStack> player(PlayerAction action) {
        // The executor is checked instead of the sender, so /execute as a player runs the command
        // as that player while any refusal goes back to the sender.
        return context -> {
            if (!(context.getSource().getExecutor() instanceof Player player)) {
                context.getSource().getSender().sendMessage(
                        Component.text("このコマンドはプレイヤーだけが使えます。", NamedTextColor.RED));
                // Returning 0 tells Brigadier the command did not succeed.
                return 0;
            }
            // Exceptions from the action are not caught here.
            action.run(player, context);
            return Command.SINGLE_SUCCESS;
        };
    }

    /** The rest of the line: names may be Japanese, and codes may hold spaces that the code ignores. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> text(String name) {
        // greedyString takes everything left on the line, spaces included, so nothing can follow
        // it in the same branch.
        return Commands.argument(name, StringArgumentType.greedyString());
    }

    /**
     * name, code and size read arguments by name; Brigadier throws if one is called from a branch
     * without that argument, and each call here sits in a branch that declares it.
     */
    private static String name(CommandContext<CommandSourceStack> context) {
        return StringArgumentType.getString(context, "name");
    }

    private static String code(CommandContext<CommandSourceStack> context) {
        return StringArgumentType.getString(context, "code");
    }

    private static int size(CommandContext<CommandSourceStack> context) {
        return IntegerArgumentType.getInteger(context, "size");
    }
}

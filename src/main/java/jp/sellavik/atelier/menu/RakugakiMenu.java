package jp.sellavik.atelier.menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import jp.sellavik.atelier.battle.BattleManager;
import jp.sellavik.atelier.battle.ThemeChallenge;
import jp.sellavik.atelier.battle.TournamentManager;
import jp.sellavik.atelier.canvas.CanvasManager;
import jp.sellavik.atelier.canvas.CanvasMode;
import jp.sellavik.atelier.canvas.CanvasPainter;
import jp.sellavik.atelier.canvas.CanvasSession;
import jp.sellavik.atelier.config.AreaPlacer;
import jp.sellavik.atelier.config.RakugakiAreas;
import jp.sellavik.atelier.entity.RkgkEntityManager;
import jp.sellavik.atelier.furniture.FurnitureKind;
import jp.sellavik.atelier.furniture.FurnitureManager;
import jp.sellavik.atelier.progress.TowerProgress;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * The menu book 「ラクガキ帳」 and the chest screens it opens.
 *
 * <p>The book carries a PDC marker and right-clicking it opens the main page. Every button
 * calls the matching manager method, which tells the player the outcome itself. Anything that
 * needs typed text (a name, a code) is done with the {@code /rkgk} commands instead.
 */
public final class RakugakiMenu implements Listener {

    /** What a button does when clicked. */
    private interface Button {
        void press(Player player, ClickType click);
    }

    /** What a name in a list does when clicked. */
    private interface Choice {
        void choose(Player player, String name, ClickType click);
    }

    private final Plugin plugin;
    private final CanvasManager canvases;
    private final CanvasMode mode;
    private final RkgkEntityManager figures;
    private final BattleManager battles;
    private final TowerProgress progress;
    private final TournamentManager cup;
    private final ThemeChallenge themes;
    private final NamespacedKey bookKey;
    private RakugakiAreas areas;
    private AreaPlacer placer;
    private CanvasPainter painter;
    private FurnitureManager furniture;

    public RakugakiMenu(Plugin plugin, CanvasManager canvases, CanvasMode mode,
            RkgkEntityManager figures, BattleManager battles, TowerProgress progress,
            TournamentManager cup, ThemeChallenge themes) {
        this.plugin = plugin;
        this.canvases = canvases;
        this.mode = mode;
        this.figures = figures;
        this.battles = battles;
        this.progress = progress;
        this.cup = cup;
        this.themes = themes;
        bookKey = new NamespacedKey(plugin, "menu_book");
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void setAreas(RakugakiAreas areas, AreaPlacer placer) {
        this.areas = areas;
        this.placer = placer;
    }

    public void setPainter(CanvasPainter painter) {
        this.painter = painter;
    }

    public void setFurniture(FurnitureManager furniture) {
        this.furniture = furniture;
    }

    /** A fresh menu book; a new stack on every call, so the recipe can take it as its result. */
    public ItemStack book() {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("ラクガキ帳", NamedTextColor.GOLD)
                .decoration(TextDecoration.ITALIC, false));
        meta.getPersistentDataContainer().set(bookKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    /** Opens the main page. Which first button and theme buttons show depends on the player's state. */
    public void open(Player player) {
        UUID id = player.getUniqueId();
        Screen page = new Screen(2, "ラクガキ帳");
        if (mode.isActive(player)) {
            page.button(0, Material.CHEST, "保存して片付ける", List.of(), call(canvases::leaveAndSave));
        } else {
            page.button(0, Material.CRAFTING_TABLE, "アトリエに入る", List.of(), call(canvases::enter));
        }
        page.button(1, Material.WRITABLE_BOOK, "保存する",
                List.of(hint("名前を付けるときは /rkgk canvas save <名前>")), call(canvases::saveCurrent));
        page.button(2, Material.PAINTING, "保存したラクガキ", List.of(),
                show(p -> list("保存したラクガキ", canvases.savedNames(id),
                        List.of(hint("クリック: 召喚　Shift+クリック: 編集　右クリック: タワーに挑む　Q: 削除")),
                        this::savedClicked)));
        page.button(3, Material.COMPASS, "前の向きを変える", List.of(), call(canvases::turnFront));
        page.button(4, Material.SCAFFOLDING, "大きさを変える",
                List.of(hint("クリック: 1 大きく　右クリック: 1 小さく　Shift+クリック: いちばん大きく")),
                (p, click) -> {
                    p.closeInventory();
                    int size = canvases.findByOwner(id).map(s -> s.bounds().size()).orElse(0);
                    canvases.resize(p, click.isShiftClick() ? 0 : click.isRightClick() ? size - 1 : size + 1);
                });
        page.button(5, Material.WATER_BUCKET, "部位をやり直す", List.of(), call(canvases::resetParts));
        page.button(6, Material.PISTON, "絵を動かす", List.of(), show(p -> move()));
        page.button(7, Material.FEATHER, "ペン", List.of(), show(p -> pens()));
        if (themes.isRunning(player)) {
            page.button(8, Material.BELL, "完成！", List.of(), call(p -> themes.complete(p, false)));
            page.button(17, Material.BARRIER, "お題をやめる", List.of(), call(themes::cancel));
        } else {
            page.button(8, Material.CLOCK, "お題チャレンジ", List.of(), call(themes::start));
        }
        page.button(9, Material.ARMOR_STAND, "召喚する", List.of(), (p, click) ->
                figures.findPieces(p, pieces -> p.openInventory(summon(pieces).getInventory())));
        page.button(10, Material.LEAD, "牧場", List.of(), show(this::ranch));
        page.button(11, Material.OAK_STAIRS, "家具", List.of(), show(this::furniture));
        page.button(12, Material.GOLDEN_HELMET, "大会", List.of(), show(p -> tournament()));
        page.button(13, Material.IRON_SWORD, "バトルタワー（" + progress.nextFloor(id) + "層）", List.of(),
                call(battles::start));
        player.openInventory(page.getInventory());
    }

    private void savedClicked(Player player, String name, ClickType click) {
        if (click.isShiftClick()) {
            canvases.editSaved(player, name);
        } else if (click.isRightClick()) {
            battles.startTowerWithSaved(player, name);
        } else if (click == ClickType.DROP) {
            canvases.deleteNamed(player, name);
        } else {
            figures.summon(player, name);
        }
    }

    /** One button per name; the page closes before the choice runs. */
    private Screen list(String title, List<String> names, List<Component> lore, Choice choice) {
        Screen page = new Screen(6, title);
        // A six-row chest holds 54 names; any beyond that are not shown.
        for (int i = 0; i < names.size() && i < 54; i++) {
            String name = names.get(i);
            page.button(i, Material.PAINTING, name, lore, (p, click) -> {
                p.closeInventory();
                choice.choose(p, name, click);
            });
        }
        return page;
    }

    private Screen move() {
        Screen page = new Screen(1, "絵を動かす");
        String[] names = {"東", "西", "上", "下", "南", "北"};
        int[][] steps = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int i = 0; i < names.length; i++) {
            int[] step = steps[i];
            page.button(i, Material.ARROW, names[i] + "へ 1 マス", List.of(),
                    call(p -> canvases.moveDrawing(p, step[0], step[1], step[2])));
        }
        return page;
    }

    /** Colours 1 to 16 and the eraser (0), the three widths, and wiping the paint. */
    private Screen pens() {
        Screen page = new Screen(3, "ペン");
        for (int color = 0; color <= 16; color++) {
            int chosen = color;
            page.item(color == 0 ? 16 : color - 1, CanvasPainter.pen(color), call(p -> painter.give(p, chosen)));
        }
        for (int width = 1; width <= 3; width++) {
            int chosen = width;
            page.button(17 + width, Material.STICK, "太さ " + width, List.of(),
                    call(p -> painter.setWidth(p, chosen)));
        }
        page.button(22, Material.SPONGE, "線を全部消す", List.of(), call(painter::clear));
        return page;
    }

    /** The pieces found on the canvas, and the whole canvas at the end. */
    private Screen summon(List<RkgkEntityManager.Piece> pieces) {
        Screen page = new Screen(2, "召喚する");
        for (int i = 0; i < pieces.size(); i++) {
            int index = i;
            RkgkEntityManager.Piece piece = pieces.get(i);
            page.button(i, piece.icon(), piece.label(), List.of(), call(p -> figures.summonPiece(p, index)));
        }
        page.button(17, Material.ITEM_FRAME, "キャンバスまるごと", List.of(), call(figures::summon));
        return page;
    }

    private Screen ranch(Player player) {
        UUID id = player.getUniqueId();
        Screen page = new Screen(1, "牧場");
        List<String> names = figures.ranchNames(id);
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            page.button(i, Material.WOLF_SPAWN_EGG, name, List.of(hint("クリック: 牧場から戻す")),
                    call(p -> figures.removeFromRanch(p, name)));
        }
        page.button(6, Material.LEAD, "放す（" + names.size() + "/" + RkgkEntityManager.RANCH_LIMIT + "）",
                List.of(), show(p -> list("牧場に放す", canvases.savedNames(id), List.of(),
                        (who, name, click) -> figures.addToRanch(who, name))));
        RakugakiAreas.Box box = areas.own(id, RakugakiAreas.Kind.RANCH);
        page.button(8, Material.OAK_FENCE, "場所を決める", box == null ? List.of() : List.of(hint(box.describe())),
                call(p -> placer.place(p, RakugakiAreas.Kind.RANCH)));
        return page;
    }

    /** Saved designs (up to MAX_DESIGNS, five rows) and, in the last row, one button per kind. */
    private Screen furniture(Player player) {
        UUID id = player.getUniqueId();
        Screen page = new Screen(6, "家具");
        List<String> names = furniture.designNames(id);
        for (int i = 0; i < names.size() && i < FurnitureManager.MAX_DESIGNS; i++) {
            String name = names.get(i);
            // kindOf is null for a kind that no longer exists.
            FurnitureKind kind = furniture.kindOf(id, name);
            List<Component> lore = new ArrayList<>(furniture.costLines(id, name));
            lore.add(hint("クリック: 作る　Q: 消す"));
            page.button(i, kind == null ? Material.BARRIER : kind.icon(), name, lore, (p, click) -> {
                p.closeInventory();
                if (click == ClickType.DROP) {
                    furniture.deleteDesign(p, name);
                } else {
                    furniture.craft(p, name);
                }
            });
        }
        FurnitureKind[] kinds = FurnitureKind.values();
        for (int i = 0; i < kinds.length; i++) {
            FurnitureKind kind = kinds[i];
            page.button(45 + i, kind.icon(), "今の絵を" + kind.label() + "にする", List.of(hint(kind.detail())),
                    call(p -> saveDesign(p, kind)));
        }
        return page;
    }

    /** Copies the canvas and saves it as a design under the canvas's name. */
    private void saveDesign(Player player, FurnitureKind kind) {
        String name = canvases.findByOwner(player.getUniqueId()).map(CanvasSession::label).orElse(null);
        // copyLines finishes on a region thread, so the save hops back to the player's scheduler.
        canvases.copyLines(player, (size, lines) -> player.getScheduler().run(plugin,
                t -> furniture.saveDesign(player, name, kind, size, lines), null));
    }

    private Screen tournament() {
        Screen page = new Screen(1, "大会");
        page.button(0, Material.BELL, "大会を開く", List.of(), call(cup::open));
        page.button(1, Material.NAME_TAG, "対戦コードで出す", List.of(), call(p -> p.sendMessage(
                Component.text("対戦コードは /rkgk cup code <コード> で出せます。", NamedTextColor.YELLOW))));
        page.button(2, Material.PAINTING, "保存したラクガキで出る", List.of(),
                show(p -> list("大会に出る", canvases.savedNames(p.getUniqueId()), List.of(),
                        (who, name, click) -> cup.joinWithSaved(who, name))));
        page.button(3, Material.ITEM_FRAME, "今のキャンバスで出る", List.of(), call(cup::joinWithCanvas));
        page.button(4, Material.PAPER, "出場者", List.of(), call(cup::list));
        page.button(5, Material.IRON_SWORD, "大会を始める", List.of(), call(cup::start));
        page.button(6, Material.BARRIER, "大会をやめる", List.of(), call(cup::cancel));
        List<Component> ranking = new ArrayList<>();
        for (String line : cup.ranking(10)) {
            ranking.add(hint(line));
        }
        // The ranking is read when the page opens and shown as the lore; clicking it does nothing.
        page.button(8, Material.GOLD_INGOT, "ランキング", ranking, null);
        return page;
    }

    /** Closes the menu, then runs the action. */
    private static Button call(Consumer<Player> action) {
        return (player, click) -> {
            player.closeInventory();
            action.accept(player);
        };
    }

    /** Opens the page the function builds. */
    private static Button show(Function<Player, Screen> page) {
        return (player, click) -> player.openInventory(page.apply(player).getInventory());
    }

    private static Component hint(String text) {
        return Component.text(text, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false);
    }

    @EventHandler
    public void onUse(PlayerInteractEvent event) {
        // Skips the off-hand event so a single right-click does not open the menu twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        ItemStack item = event.getItem();
        if (item == null || !item.hasItemMeta() || !item.getItemMeta().getPersistentDataContainer()
                .has(bookKey, PersistentDataType.BYTE)) {
            return;
        }
        event.setCancelled(true);
        open(event.getPlayer());
    }

    /** Nothing can be taken from or put into a menu screen; a button's action runs next tick. */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Screen page)) {
            return;
        }
        event.setCancelled(true);
        // Raw slots below the screen's size are its own; the player's inventory has none mapped.
        Button button = page.buttons.get(event.getRawSlot());
        if (button != null && event.getWhoClicked() instanceof Player player) {
            ClickType click = event.getClick();
            // Opening or closing a view inside the click event is not allowed, so it runs next.
            player.getScheduler().run(plugin, t -> button.press(player, click), null);
        }
    }

    /** One chest screen of the menu and what its buttons do, by slot. */
    private static final class Screen implements InventoryHolder {
        private final Inventory inventory;
        private final Map<Integer, Button> buttons = new HashMap<>();

        Screen(int rows, String title) {
            inventory = Bukkit.createInventory(this, rows * 9, Component.text(title));
        }

        void button(int slot, Material icon, String name, List<Component> lore, Button button) {
            ItemStack item = new ItemStack(icon);
            ItemMeta meta = item.getItemMeta();
            meta.displayName(Component.text(name, NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false));
            meta.lore(lore);
            item.setItemMeta(meta);
            item(slot, item, button);
        }

        void item(int slot, ItemStack item, Button button) {
            inventory.setItem(slot, item);
            buttons.put(slot, button);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}

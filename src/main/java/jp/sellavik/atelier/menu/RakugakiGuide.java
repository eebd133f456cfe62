/*
 * Builds the instruction manual from guide.yml as a Book and offers it in two ways: as a
 * command-free written-book item, and through open(). The constructor loads the book, then
 * registers two shapeless recipes (book + any wool gives the supplied menu book, paper + any wool
 * gives the guide item), then registers itself as a listener; reload repeats the first two steps.
 * The guide item is marked with a PDC byte. When a player right-clicks a marked book, onRead opens
 * the latest loaded Book rather than the pages stored in the item. onJoin handles recipe discovery
 * and a one-time welcome.
 */
package jp.sellavik.atelier.menu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * The in-game instruction manual.
 *
 * <p>The book text lives in {@code guide.yml} (MiniMessage pages); the item
 * carries a PDC marker, it is craftable (paper + wool shapeless), and
 * right-clicking it opens the book. The menu book is craftable from book + wool.
 * New players get a short welcome message on their first join.
 */
public final class RakugakiGuide implements Listener {
    private final Plugin plugin;
    private final Supplier<ItemStack> menuBook;
    private final NamespacedKey guideKey;
    private final NamespacedKey bookRecipe;
    private final NamespacedKey guideRecipe;
    private final NamespacedKey welcomedKey;
    /**
     * Replaced as a whole on each load, so open and guideItem see either the old book or the new
     * one, never a half-built one.
     */
    private volatile Book guide;

    public RakugakiGuide(Plugin plugin, Supplier<ItemStack> menuBook) {
        this.plugin = plugin;
        this.menuBook = menuBook;
        guideKey = new NamespacedKey(plugin, "guide_book");
        bookRecipe = new NamespacedKey(plugin, "rakugaki_book");
        guideRecipe = new NamespacedKey(plugin, "rakugaki_guide");
        welcomedKey = new NamespacedKey(plugin, "welcomed");
        // Must precede registerRecipes, because guideItem reads guide and would fail while it is
        // still null.
        load();
        registerRecipes();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /** Re-reads guide.yml and re-registers the recipes. */
    public void reload() {
        load();
        registerRecipes();
    }

    /** Opens the instruction manual for the player. */
    public void open(Player player) {
        player.openBook(guide);
    }

    /** Removes the recipes. */
    public void unregister() {
        Bukkit.removeRecipe(bookRecipe);
        Bukkit.removeRecipe(guideRecipe);
    }

    private void load() {
        File file = new File(plugin.getDataFolder(), "guide.yml");
        if (!file.isFile()) {
            // The false flag means saveResource never overwrites, and it is only reached when the
            // file is missing, so an edited guide.yml is kept.
            plugin.saveResource("guide.yml", false);
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        MiniMessage mini = MiniMessage.miniMessage();
        List<Component> pages = new ArrayList<>();
        for (String page : yaml.getStringList("pages")) {
            try {
                pages.add(mini.deserialize(page));
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("guide.yml のページを読めませんでした（"
                        + ex.getMessage() + "）。そのままの文字で出します。");
                pages.add(Component.text(page));
            }
        }
        // A missing or empty "pages" list still yields a one-page book that tells the admin what
        // to fill in.
        if (pages.isEmpty()) {
            pages.add(Component.text("説明書の中身がありません。guide.yml を書いてください。"));
        }
        guide = Book.book(
                Component.text(yaml.getString("title", "ラクガキ王国の説明書")),
                Component.text(yaml.getString("author", "ラクガキ王国")),
                pages);
    }

    private ItemStack guideItem() {
        ItemStack item = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) item.getItemMeta();
        meta.title(guide.title());
        meta.author(guide.author());
        meta.pages(guide.pages());
        // colorIfAbsent keeps any colour already on the title; italic is switched off because
        // custom item names otherwise show in italics.
        meta.displayName(guide.title().colorIfAbsent(NamedTextColor.GOLD)
                .decoration(TextDecoration.ITALIC, false));
        // Only the presence of this key is checked, in onRead; the byte value itself is not read.
        meta.getPersistentDataContainer().set(guideKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    private void registerRecipes() {
        // Clearing both keys first lets reload add recipes under the same keys again.
        Bukkit.removeRecipe(bookRecipe);
        Bukkit.removeRecipe(guideRecipe);
        // Tag.WOOL matches every wool colour, so any one wool block satisfies either recipe.
        RecipeChoice wool = new RecipeChoice.MaterialChoice(Tag.WOOL);
        ShapelessRecipe book = new ShapelessRecipe(bookRecipe, menuBook.get());
        book.addIngredient(Material.BOOK);
        book.addIngredient(wool);
        // The true flag resends recipe data to online players, so a reload shows up without them
        // rejoining.
        Bukkit.addRecipe(book, true);
        ShapelessRecipe guideRecipe = new ShapelessRecipe(this.guideRecipe, guideItem());
        guideRecipe.addIngredient(Material.PAPER);
        guideRecipe.addIngredient(wool);
        Bukkit.addRecipe(guideRecipe, true);
    }

    /** Every join discovers both recipes; the first join also gets a welcome message. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Discovery runs on every join, before the welcome check, so returning players also learn
        // recipes added later.
        player.discoverRecipes(List.of(bookRecipe, guideRecipe));
        PersistentDataContainer data = player.getPersistentDataContainer();
        if (data.has(welcomedKey, PersistentDataType.BYTE)) {
            return;
        }
        // The marker is written before the 60-tick delay, so a player who quits during it is still
        // counted as welcomed and misses the message.
        data.set(welcomedKey, PersistentDataType.BYTE, (byte) 1);
        // Sent three seconds (60 ticks) after joining.
        player.getScheduler().runDelayed(plugin, task -> {
            player.sendMessage(Component.text("このサーバーでは「ラクガキ王国」が遊べます！",
                    NamedTextColor.GOLD));
            player.sendMessage(Component.text("・紙 ＋ 羊毛 で「説明書」、本 ＋ 羊毛 で「ラクガキ帳」をクラフトできます。",
                    NamedTextColor.YELLOW));
            player.sendMessage(Component.text("・/rkgk guide でも説明書を読めます。",
                    NamedTextColor.GRAY));
        }, null, 60L);
    }

    @EventHandler
    public void onRead(PlayerInteractEvent event) {
        // The interact event can fire once per hand; accepting only the main hand keeps the book
        // from opening twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        ItemStack item = event.getItem();
        if (item == null || item.getType() != Material.WRITTEN_BOOK || !item.hasItemMeta()) {
            return;
        }
        if (!item.getItemMeta().getPersistentDataContainer()
                .has(guideKey, PersistentDataType.BYTE)) {
            return;
        }
        // Cancelling stops the vanilla book view of the item's own saved pages, and open shows the
        // current guide instead.
        event.setCancelled(true);
        open(event.getPlayer());
    }
}

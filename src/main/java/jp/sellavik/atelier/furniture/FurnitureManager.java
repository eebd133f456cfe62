/*
 * Stores each player's furniture designs in one YAML file and placed pieces in another, and draws
 * every placed piece from non-persistent BlockDisplay entities. Solid kinds also get Interaction
 * hit boxes tagged with the placement id. saveDesign and craft hand out an item carrying an
 * owner/name reference; onPlace resolves it, copies the design's lines into a Placed record,
 * persists it and calls render. render normalises the lines into a Shape (shape, rebase, turn) and
 * hands it to one of three renderers, which record entity UUIDs in shown and, for carpet and
 * wallpaper, covered blocks in flatCells. Chunk loads and a delayed start-up pass redraw pieces,
 * while pickUp, chunk unload and shutdown tear them down; chairs spawn a temporary seat, and beds
 * feed the sleepers map that a once-a-second check uses to end the night.
 */
package jp.sellavik.atelier.furniture;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.sellavik.atelier.canvas.BlockPos;
import jp.sellavik.atelier.canvas.CanvasContents;
import jp.sellavik.atelier.canvas.CanvasPaint;
import jp.sellavik.atelier.scan.FigureBoxes;
import jp.sellavik.atelier.scan.FigureFront;
import jp.sellavik.atelier.scan.FigureTurn;
import jp.sellavik.atelier.scan.FigureVoxel;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Light;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * ラクガキの家具 — 図面を、ブロックではなく表示用エンティティで置く。
 *
 * <ul>
 *   <li>家具（設計図）は {@code furniture.yml}、置いた家具は
 *       {@code furniture-placed.yml} に保存する</li>
 *   <li>箱は {@link BlockDisplay} で描く。同じ中身の箱は {@link FigureBoxes} がまとめる</li>
 *   <li>立体の家具には、叩けるように {@link Interaction} をつける</li>
 *   <li>表示は保存されないので、チャンクが読み込まれるたびに描き直す</li>
 * </ul>
 */
public final class FurnitureManager implements Listener {

  /** 敷物・壁紙で、図面の1マスが占める大きさ（ブロック）。 */
  private static final float FLAT = 0.25f;

  /** プレイヤーあたりの家具保存数の上限。 */
  public static final int MAX_DESIGNS = 45;

  /**
   * One placed piece, keyed by a random UUID string. lines is a frozen copy of the design taken at
   * placement, so editing or deleting the design later leaves it unchanged. x, y, z is the placed
   * block for most kinds but the wall block behind a wallpaper. turn indexes STEPS for solid kinds
   * and holds the clicked face index for wallpaper.
   */
  private record Placed(String id, UUID owner, String name, FurnitureKind kind,
                        int size, UUID world, int x, int y, int z, int turn,
                        java.util.List<String> lines) {
  }

  private final Plugin plugin;
  /**
   * Key on furniture items; its value is "ownerUUID/designName", which onPlace splits to find the
   * design.
   */
  private final NamespacedKey itemKey;
  /**
   * Key on every Interaction hit box, holding the Placed id so attack and interact events can find
   * the furniture behind the entity.
   */
  private final NamespacedKey partKey;
  /**
   * Marks the armor stands spawned by sit, so onStand removes only those.
   */
  private final NamespacedKey seatKey;
  private final File designFile;
  private final File placedFile;
  /**
   * Design tree under players.<uuid>.<name> with kind, size and blocks. Every read and write
   * happens under the instance lock, through synchronized methods or blocks.
   */
  private final YamlConfiguration designs;
  /**
   * Write-side mirror of the placed map; storePlaced clears and rebuilds its placed section on
   * each save.
   */
  private final YamlConfiguration placedYaml;

  /** 置いた家具（配置インスタンス）。 */
  private final Map<String, Placed> placed = new ConcurrentHashMap<>();

  /** 家具 → 表示体のUUID。 */
  private final Map<String, java.util.List<UUID>> shown = new ConcurrentHashMap<>();

  /** 敷物・壁紙が占めるマス: "world:x,y,z" → 家具ID。 */
  private final Map<String, String> flatCells = new ConcurrentHashMap<>();

  /** いま横になっているプレイヤー → 眠り始めた時刻(ms)。 */
  private final Map<UUID, Long> sleepers = new ConcurrentHashMap<>();

  public FurnitureManager(Plugin plugin) {
    this.plugin = plugin;
    this.itemKey = new NamespacedKey(plugin, "furniture_item");
    this.partKey = new NamespacedKey(plugin, "furniture_part");
    this.seatKey = new NamespacedKey(plugin, "furniture_seat");
    this.designFile = new File(plugin.getDataFolder(), "furniture.yml");
    this.placedFile = new File(plugin.getDataFolder(), "furniture-placed.yml");
    // A missing file starts as an empty configuration, and the first save creates it.
    this.designs = designFile.isFile()
            ? YamlConfiguration.loadConfiguration(designFile)
            : new YamlConfiguration();
    this.placedYaml = placedFile.isFile()
            ? YamlConfiguration.loadConfiguration(placedFile)
            : new YamlConfiguration();
    // Records are loaded before events are registered, so onChunkLoad always sees the furniture
    // that is already on disk.
    loadPlaced();
    plugin.getServer().getPluginManager().registerEvents(this, plugin);

    // 起動から少し待って、読み込み済みのチャンクにある家具を描く。
    plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, t -> {
      // Chunks loaded before this listener existed never reach onChunkLoad, so this pass draws
      // furniture whose chunk is already loaded. x >> 4 is the chunk coordinate and floors
      // negatives too (-1 >> 4 = -1). render itself moves the work to the chunk's region.
      for (Placed p : placed.values()) {
        World w = Bukkit.getWorld(p.world());
        if (w != null && w.isChunkLoaded(p.x() >> 4, p.z() >> 4)) render(p);
      }
    }, 40L);

    // 毎秒、家具のベッドで寝ている人を見る。
    plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin,
            t -> checkSleep(), 20L, 20L);
  }

  // ========== 図面 ==========

  /** 家具の図面を保存し、最初の1個を渡す。 */
  public void saveDesign(Player player, String name, FurnitureKind kind,
                         int size, java.util.List<String> lines) {
    // checkName returns an error message or null; a bad name stops the save before anything is
    // written.
    String err = CanvasContents.checkName(name);
    if (err != null) {
      player.sendMessage(Component.text(err, NamedTextColor.RED));
      return;
    }
    // A design with no voxel line that FigureVoxel.parse accepts would draw nothing, so it is
    // refused. Other unparsable lines are kept and skipped later by costOf and shape.
    boolean hasBlock = lines.stream().anyMatch(l -> FigureVoxel.parse(l) != null);
    if (!hasBlock) {
      player.sendMessage(Component.text("中身が無いので保存しませんでした。",
              NamedTextColor.YELLOW));
      return;
    }
    synchronized (this) {
      String path = "players." + player.getUniqueId();
      // The limit applies only when the player already has designs and the name is new. A first
      // save (mine is null) passes, and so does overwriting an existing name: with 45 stored, a
      // new 46th name is refused but re-saving one of the 45 works.
      ConfigurationSection mine = designs.getConfigurationSection(path);
      // 名前の上書きは数に数えない。
      if (mine != null && !mine.contains(name)
          && mine.getKeys(false).size() >= MAX_DESIGNS) {
        player.sendMessage(Component.text(
                "家具は " + MAX_DESIGNS + " 個まで保存できます。"
                        + "いらないものを消してください。", NamedTextColor.RED));
        return;
      }
      // The three keys replace any earlier design of the same name, and the file is written while
      // the lock is still held.
      designs.set(path + "." + name + ".kind", kind.name());
      designs.set(path + "." + name + ".size", size);
      designs.set(path + "." + name + ".blocks", lines);
      saveDesigns();
    }
    player.sendMessage(Component.text("「" + name + "」を" + kind.label()
            + "として保存しました。最初の 1 個を渡します。", NamedTextColor.GREEN));
    player.sendMessage(Component.text(
            "2 個目からは、メニューの「家具」で同じ材料（ブロック）を使って作れます。",
            NamedTextColor.GRAY));
    // giveItem reads the design back through kindOf, so it must run after the writes above.
    giveItem(player, name);
  }

  /**
   * 家具1個を作るのに要る材料（アイテム → 必要個数）。
   *
   * <p>作る時もメニューも、ここを見る。</p>
   */
  public synchronized Map<Material, Integer> costOf(UUID owner, String name) {
    // Each parsed voxel costs exactly one item of its material; for example, three oak-plank
    // voxels and one glass voxel give OAK_PLANKS→3 and GLASS→1. The TreeMap keeps the entries in a
    // fixed key order, so menu lines and shortage messages always list materials in the same
    // order.
    Map<Material, Integer> cost = new TreeMap<>();
    for (String line : designs.getStringList("players." + owner + "." + name + ".blocks")) {
      FigureVoxel v = FigureVoxel.parse(line);
      if (v == null) continue;
      Material item = itemOf(v.material());
      // アイテムにならない材料は数えない。
      if (item != null) cost.merge(item, 1, Integer::sum);
    }
    return cost;
  }

  /** ブロックを手に持てるアイテムへ。なれなければ null。 */
  private static Material itemOf(Material block) {
    // A block that is already an item is returned as it is. Otherwise the block's placement
    // material is used. A result that throws, is not an item, or is air yields null, and costOf
    // then leaves it out of the cost.
    if (block.isItem()) return block;
    try {
      Material m = block.createBlockData().getPlacementMaterial();
      return (m.isItem() && !m.isAir()) ? m : null;
    } catch (RuntimeException ex) {
      return null;
    }
  }

  /** 必要な材料の行。 */
  public List<Component> costLines(UUID owner, String name) {
    // Builds one indented, non-italic line per material. The translation key lets each client show
    // the material name in its own language, followed by the count, such as " ×3".
    List<Component> out = new ArrayList<>();
    for (var e : costOf(owner, name).entrySet()) {
      out.add(Component.text("  ", NamedTextColor.GRAY)
              .decoration(TextDecoration.ITALIC, false)
              .append(Component.translatable(e.getKey().translationKey(),
                      NamedTextColor.WHITE))
              .append(Component.text(" ×" + e.getValue(), NamedTextColor.WHITE)));
    }
    return out;
  }

  /**
   * 材料を数えて足りていれば組み立てる。足りなければ何が何個足りないかを教える。
   */
  public void craft(Player player, String name) {
    // kindOf returns null once the design is gone, and crafting then does nothing.
    UUID owner = player.getUniqueId();
    FurnitureKind kind = kindOf(owner, name);
    if (kind == null) return;

    if (player.getGameMode() == GameMode.CREATIVE) {
      giveItem(player, name);   // クリエイティブでは材料を取らない。
      return;
    }

    // The first pass only counts. Each shortfall is appended to a single message, with "、" between
    // entries from the second one on; needing 5 planks while holding 2 reports "あと 3 個". Nothing
    // is taken unless every material is covered.
    Map<Material, Integer> cost = costOf(owner, name);
    Component missing = Component.empty();
    boolean anyShort = false;
    for (var e : cost.entrySet()) {
      int have = count(player, e.getKey());
      if (have < e.getValue()) {
        missing = missing
                .append(Component.text(anyShort ? "、" : "",
                        NamedTextColor.RED))
                .append(Component.translatable(e.getKey().translationKey(),
                        NamedTextColor.RED))
                .append(Component.text(" があと " + (e.getValue() - have) + " 個",
                        NamedTextColor.RED));
        anyShort = true;
      }
    }
    if (anyShort) {
      player.sendMessage(Component.text("材料が足りません: ", NamedTextColor.RED)
              .append(missing));
      return;
    }
    // 足りているのを確かめてから、まとめて抜く。
    for (var e : cost.entrySet()) {
      // The second pass removes exactly the required amount of each material as a plain stack, the
      // same kind of stack count() counted.
      player.getInventory().removeItem(
              new ItemStack(e.getKey(), e.getValue()));
    }
    giveItem(player, name);
  }

  /** そのアイテムを持っている数。メタ付き（名前付きなど）は数えない。 */
  private static int count(Player player, Material material) {
    // Only storage slots are scanned, and any stack with item meta is skipped, so renamed items
    // and furniture items never count as materials. For example, 40 plain planks plus 20 named
    // planks count as 40.
    int total = 0;
    for (ItemStack s
            : player.getInventory().getStorageContents()) {
      if (s != null && s.getType() == material && !s.hasItemMeta()) {
        total += s.getAmount();
      }
    }
    return total;
  }

  /**
   * Returns a fresh copy of the names, or an empty immutable list, so callers can iterate without
   * holding the lock.
   */
  public synchronized java.util.List<String> designNames(UUID owner) {
    ConfigurationSection mine = designs.getConfigurationSection("players." + owner);
    return mine == null ? java.util.List.of()
            : new java.util.ArrayList<>(mine.getKeys(false));
  }

  /** 図面の種類。図面が無ければ null。 */
  public synchronized FurnitureKind kindOf(UUID owner, String name) {
    // The stored kind string is the enum name written by saveDesign or pickUp.
    return FurnitureKind.of(designs.getString("players." + owner + "." + name + ".kind"));
  }

  /**
   * Removing the whole name section also frees a slot under MAX_DESIGNS. Placed copies keep their
   * own lines, and pickUp by the owner restores the design from them.
   */
  public synchronized void deleteDesign(Player player, String name) {
    designs.set("players." + player.getUniqueId() + "." + name, null);
    saveDesigns();
    // 置いてあるものは消さない。置いた家具は箱の内容を持っていて、拾い直せる。
    player.sendMessage(Component.text(
            "家具「" + name + "」を消しました（置いてある家具はそのままです）。",
            NamedTextColor.GREEN));
  }

  // ========== アイテム ==========

  /**
   * 設計図から家具アイテムを作って渡す。
   *
   * <p>アイテムは（持ち主, 家具名）の参照だけを持つ。</p>
   */
  public void giveItem(Player player, String name) {
    // The item stores only a reference, so after its design is deleted the item cannot be placed
    // until the owner restores the design by picking up a placed copy.
    FurnitureKind kind = kindOf(player.getUniqueId(), name);
    if (kind == null) return;

    ItemStack item = new ItemStack(kind.icon());
    ItemMeta meta = item.getItemMeta();
    meta.displayName(Component.text("【" + kind.label() + "】", NamedTextColor.AQUA)
            .decoration(TextDecoration.ITALIC, false)
            .append(Component.text(name, NamedTextColor.GOLD)
                    .decoration(TextDecoration.ITALIC, false)));
    meta.lore(java.util.List.of(
            Component.text("ラクガキの家具。ブロックのように置けます。",
                            NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false),
            Component.text(kind.detail(), NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false),
            Component.text(kind.flat() ? "Shift+左クリックで拾えます。"
                            : "叩くと拾えます。", NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false)));
    // onPlace splits this value at the first '/'. Names containing '/' still survive, because a
    // UUID string never contains one.
    meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING,
            player.getUniqueId() + "/" + name);
    meta.setEnchantmentGlintOverride(true);
    item.setItemMeta(meta);
    // 持ちきれない分は足元に落とす。
    Map<Integer, ItemStack> left =
            player.getInventory().addItem(item);
    left.values().forEach(s -> player.getWorld().dropItem(player.getLocation(), s));
    player.sendMessage(Component.text("「" + name + "」の家具アイテムを渡しました。",
            NamedTextColor.GREEN));
  }

  // ========== 設置 ==========

  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void onPlace(BlockPlaceEvent event) {
    // アイテムに焼き込んだ(プレイヤー, 家具名)参照から図面を引く。
    ItemStack hand = event.getItemInHand();
    // A placed item without this key is left alone, so ordinary block placement is unaffected even
    // at LOWEST priority.
    String ref = hand.hasItemMeta()
            ? hand.getItemMeta().getPersistentDataContainer()
                  .get(itemKey, PersistentDataType.STRING) : null;
    if (ref == null) return;
    event.setCancelled(true);   // この家具はブロックではない。何も生やさない。

    // With no '/', indexOf gives -1 and substring throws; the catch turns that into a plain
    // return. The event is already cancelled, so nothing is placed either way.
    int sep = ref.indexOf('/');
    UUID owner;
    try {
      owner = UUID.fromString(ref.substring(0, sep));
    } catch (RuntimeException e) {
      return;
    }
    String name = ref.substring(sep + 1);
    Player player = event.getPlayer();

    FurnitureKind kind;
    int size;
    java.util.List<String> lines;
    // The design is read under the lock, and size defaults to 1 if missing. An unknown kind or an
    // empty blocks list means the design was deleted or never existed.
    synchronized (this) {
      String path = "players." + owner + "." + name;
      kind = FurnitureKind.of(designs.getString(path + ".kind"));
      size = designs.getInt(path + ".size", 1);
      lines = designs.getStringList(path + ".blocks");
    }
    if (kind == null || lines.isEmpty()) {
      player.sendMessage(Component.text(
              "この家具の絵が見つかりません（消されたのかもしれません）。",
              NamedTextColor.RED));
      return;
    }

    Block at = event.getBlockPlaced();
    Block against = event.getBlockAgainst();
    int x = at.getX(), y = at.getY(), z = at.getZ();
    int turn;
    // Wallpaper is anchored to the block that was clicked, not the empty block in front of it, and
    // its turn records which side face was used. Faces 0 and 1 are refused.
    if (kind == FurnitureKind.WALLPAPER) {
      BlockFace face = against.getFace(at);
      int f = face == null ? -1 : CanvasPaint.faceIndex(face);
      if (f < 2) {   // 上下は壁ではない
        player.sendMessage(Component.text(
                "壁紙は、壁（ブロックの横の面）に貼ってください。",
                NamedTextColor.YELLOW));
        return;
      }
      turn = f;        // 向き = 貼った面の番号
      x = against.getX(); y = against.getY(); z = against.getZ();
    } else {
      // Other kinds face the placer: adding 180° to the player's yaw points the piece back toward
      // them before FigureTurn.quarter snaps it to a quarter.
      turn = FigureTurn.quarter(player.getLocation().getYaw() + 180f);
    }
    // List.copyOf freezes the design's lines into the record, and the record is written to disk
    // before it is drawn.
    String id = java.util.UUID.randomUUID().toString();
    Placed p = new Placed(id, owner, name, kind, size,
            at.getWorld().getUID(), x, y, z, turn, java.util.List.copyOf(lines));
    placed.put(id, p);
    storePlaced();
    render(p);

    // Cancelling the event stops the game from using up the item, so survival players lose one
    // here; creative players keep the stack.
    if (player.getGameMode() != GameMode.CREATIVE) {
      hand.setAmount(hand.getAmount() - 1);
    }
  }

  // ========== 拾う・座る・寝る ==========

  @EventHandler(priority = EventPriority.HIGH)
  public void onAttack(PrePlayerAttackEntityEvent event) {
    // Only entities tagged with partKey (the hit boxes) count as furniture. The attack is always
    // cancelled so furniture takes no damage, and pickUp decides whether this player may take it.
    String id = event.getAttacked().getPersistentDataContainer()
            .get(partKey, PersistentDataType.STRING);
    if (id == null) return;
    event.setCancelled(true);
    pickUp(event.getPlayer(), id);
  }

  @EventHandler(priority = EventPriority.HIGH)
  public void onUseEntity(PlayerInteractEntityEvent event) {
    String id = event.getRightClicked().getPersistentDataContainer()
            .get(partKey, PersistentDataType.STRING);
    // Interact events fire once per hand; only the main hand is handled, so one click acts once.
    // The event is cancelled even when the id is stale, so a leftover hit box does nothing.
    if (id == null || event.getHand() != EquipmentSlot.HAND) return;
    event.setCancelled(true);
    Placed p = placed.get(id);
    if (p == null) return;
    Player player = event.getPlayer();

    if (player.isSneaking()) {       // 右クリックの Shift は「拾う」
      pickUp(player, id);
      return;
    }
    // Only chairs and beds react to a plain right-click; every other kind ignores it.
    switch (p.kind()) {
      case CHAIR -> sit(player, p);
      case BED -> sleep(player, p);
      default -> { }
    }
  }

  /**
   * 敷物・壁紙は当たり判定を持たないので、ブロックのクリックで拾う。
   * Shift+左クリックの時だけ反応させる（普通の破壊を家具が横取りしない）。
   */
  @EventHandler(priority = EventPriority.HIGH)
  public void onClickBlock(PlayerInteractEvent event) {
    if (event.getAction() != Action.LEFT_CLICK_BLOCK) return;
    if (!event.getPlayer().isSneaking()) return;
    // The isEmpty check skips the lookup on every sneak-left-click while no carpet or wallpaper is
    // drawn.
    if (event.getClickedBlock() == null || flatCells.isEmpty()) return;
    Block b = event.getClickedBlock();
    // Carpet cells are recorded at the placement block, one above the floor the player actually
    // hits, which is why the lookup also tries y + 1. Wallpaper cells are the wall blocks
    // themselves and match directly.
    String id = flatCells.get(cell(b.getWorld(), b.getX(), b.getY(), b.getZ()));
    if (id == null) {
      // クリックしたブロックの一つ上のマスも見る。
      id = flatCells.get(cell(b.getWorld(), b.getX(), b.getY() + 1, b.getZ()));
    }
    if (id == null) return;
    event.setCancelled(true);
    pickUp(event.getPlayer(), id);
  }

  /**
   * Only the owner or an operator may remove furniture. The record leaves placed before unrender
   * runs, so unrender's LAMP branch sees it gone and clears the light block. The file is rewritten
   * at once.
   */
  private void pickUp(Player player, String id) {
    Placed p = placed.get(id);
    if (p == null) return;
    if (!p.owner().equals(player.getUniqueId()) && !player.isOp()) {
      player.sendActionBar(Component.text("ほかの人の家具は拾えません。",
              NamedTextColor.RED));
      return;
    }
    placed.remove(id);
    storePlaced();
    unrender(p);

    // 図面が消されていたら、持ち主が拾った時に箱の内容から図面を戻す。
    synchronized (this) {
      String path = "players." + p.owner() + "." + p.name();
      // The design is restored only for the owner and only when the whole name is missing, so a
      // newer design saved under the same name is never overwritten by this older copy.
      if (!designs.contains(path) && p.owner().equals(player.getUniqueId())) {
        designs.set(path + ".kind", p.kind().name());
        designs.set(path + ".size", p.size());
        designs.set(path + ".blocks", p.lines());
        saveDesigns();
      }
    }
    // An operator clearing someone else's furniture gets no item; the piece is simply removed.
    if (p.owner().equals(player.getUniqueId())) {
      giveItem(player, p.name());
    } else {
      player.sendMessage(Component.text("家具を片付けました。", NamedTextColor.GRAY));
    }
  }

  // ---- 椅子 ----

  private void sit(Player player, Placed p) {
    // A player already riding something is ignored. The seat is centred on the placed block, 0.05
    // above its floor, and faces turn × 90°; turn 3 gives 270°.
    if (player.getVehicle() != null) return;
    World w = Bukkit.getWorld(p.world());
    Location seat = new Location(w, p.x() + 0.5, p.y() + 0.05, p.z() + 0.5,
            p.turn() * 90f % 360f, 0);
    // The stand is an invisible, gravity-free, non-persistent marker, so it is never saved with
    // the chunk. seatKey lets onStand recognise it.
    ArmorStand stand = w.spawn(seat, ArmorStand.class, s -> {
      s.setInvisible(true);
      s.setMarker(true);
      s.setSmall(true);
      s.setGravity(false);
      s.setInvulnerable(true);
      s.setPersistent(false);
      s.getPersistentDataContainer().set(seatKey, PersistentDataType.BYTE, (byte) 1);
    });
    stand.addPassenger(player);
    player.sendActionBar(Component.text("座りました。しゃがむと立ちます。",
            NamedTextColor.AQUA));
  }

  /** 座り用の目に見えない台は、降りた時点で消す。 */
  @EventHandler
  public void onStand(EntityDismountEvent event) {
    // Any dismount from a tagged stand, by sneaking or otherwise, deletes it. The removal runs on
    // the stand's own entity scheduler.
    if (!event.getDismounted().getPersistentDataContainer()
            .has(seatKey, PersistentDataType.BYTE)) return;
    Entity seat = event.getDismounted();
    seat.getScheduler().run(plugin, t -> seat.remove(), null);
  }

  // ---- ベッド ----

  private void sleep(Player player, Placed p) {
    // Using the bed always sets the respawn point to the bed's centre, forced, even in daytime,
    // before checking whether sleep is possible.
    World w = Bukkit.getWorld(p.world());
    Location bed = bedTop(p, w);
    player.setRespawnLocation(bed, true);

    long time = w.getTime();
    // Sleep is allowed when world time is between 12542 and 23459 ticks inclusive, or at any time
    // during a thunderstorm.
    boolean canSleep = (time >= 12542 && time <= 23459) || w.isThundering();
    if (!canSleep) {
      player.sendMessage(Component.text(
              "復活地点をこのベッドにしました。夜になったら寝られます。",
              NamedTextColor.GREEN));
      return;
    }
    // 向きは今のまま、位置はベッドの真ん中へ。
    bed.setYaw(player.getLocation().getYaw());
    // The teleport is asynchronous. The pose change and the sleepers entry wait for it to finish
    // and run on the player's own scheduler. Passing true holds the pose until onWake or
    // checkSleep resets it with false.
    player.teleportAsync(bed).thenRun(() -> player.getScheduler().run(plugin, t -> {
      player.setPose(Pose.SLEEPING, true);
      sleepers.put(player.getUniqueId(), System.currentTimeMillis());
      player.sendActionBar(Component.text("おやすみなさい… しゃがむと起きます。",
              NamedTextColor.AQUA));
    }, null));
  }

  /** 2マスにまたがるベッドの真ん中（復活地点・寝る位置）。 */
  private Location bedTop(Placed p, World w) {
    // The bed's second block lies at (x − dx, z − dz), so the midpoint is half a block back along
    // STEPS[turn]. For turn 0 the step is (0, 1), giving a centre at (x + 0.5, z), on the line
    // between blocks z − 1 and z.
    int dx = STEPS[p.turn()][0], dz = STEPS[p.turn()][1];
    // 置いたマスから、2マス目の側へ半歩。
    double bx = p.x() + 0.5 - dx * 0.5;
    double bz = p.z() + 0.5 - dz * 0.5;
    return new Location(w, bx, p.y() + 0.4, bz);
  }

  @EventHandler
  public void onWake(PlayerToggleSneakEvent event) {
    // Only the moment sneaking starts counts. Players not in sleepers, including anyone in a
    // vanilla bed, are left alone.
    if (!event.isSneaking()) return;
    if (sleepers.remove(event.getPlayer().getUniqueId()) != null) {
      event.getPlayer().setPose(Pose.STANDING, false);
    }
  }

  /**
   * ワールドごとに、全員が眠りについて5秒たったら朝にする。
   * ひとりも寝ていない時は何もしない。
   */
  private void checkSleep() {
    // Runs once a second. Keys are copied before looping, so offline or unknown players can be
    // dropped from sleepers while the loop runs.
    if (sleepers.isEmpty()) return;
    // ワールドごとに寝ている人を集める。
    Map<World, java.util.List<Player>> byWorld = new HashMap<>();
    for (UUID u : new java.util.ArrayList<>(sleepers.keySet())) {
      Player p = Bukkit.getPlayer(u);
      if (p == null || !p.isOnline()) { sleepers.remove(u); continue; }
      byWorld.computeIfAbsent(p.getWorld(), w -> new java.util.ArrayList<>()).add(p);
    }
    // getOrDefault(now) makes a player who left sleepers between the two passes count as 0 ms,
    // which holds the world back. Example: a player who lay down at 1,000 ms gives 4,500 at the
    // 5,500 check (wait) and 5,500 at the 6,500 check (morning).
    long now = System.currentTimeMillis();
    for (var en : byWorld.entrySet()) {
      World w = en.getKey();
      // そのワールドにいる全員が寝たか。スペクテイターは数えない。
      boolean everyoneAsleep = w.getPlayers().stream()
              .allMatch(p -> p.isSleeping() || sleepers.containsKey(p.getUniqueId())
                      || p.getGameMode() == GameMode.SPECTATOR);
      // 家具のベッドで寝た人が、みな5秒以上横になっているか。
      boolean allResting = en.getValue().stream().allMatch(
              p -> now - sleepers.getOrDefault(p.getUniqueId(), now) >= 5000);
      if (!everyoneAsleep || !allResting) continue;
      // Morning sets time to 0 and clears rain and thunder. Each furniture sleeper is then
      // released and stood up on their own scheduler.
      w.setTime(0);
      w.setStorm(false);
      w.setThundering(false);
      for (Player p : en.getValue()) {
        sleepers.remove(p.getUniqueId());
        p.getScheduler().run(plugin, t -> p.setPose(Pose.STANDING, false), null);
        p.sendMessage(Component.text("朝になりました。", NamedTextColor.YELLOW));
      }
    }
  }

  // ========== 表示 ==========

  /** チャンクが読み込まれたら、そこにある家具を描く。 */
  @EventHandler
  public void onChunkLoad(ChunkLoadEvent event) {
    // x >> 4 and z >> 4 pick the records whose block lies in this chunk. Drawing is delayed one
    // tick and runs on the chunk's region.
    Chunk chunk = event.getChunk();
    UUID world = chunk.getWorld().getUID();
    for (Placed p : placed.values()) {
      if (!p.world().equals(world)) continue;
      if ((p.x() >> 4) != chunk.getX() || (p.z() >> 4) != chunk.getZ()) continue;
      // 描くのはそのチャンクのリージョンタスクで。
      plugin.getServer().getRegionScheduler().runDelayed(plugin,
              chunk.getWorld(), chunk.getX(), chunk.getZ(), t -> render(p), 1L);
    }
  }

  @EventHandler
  public void onChunkUnload(ChunkUnloadEvent event) {
    // Displays and hit boxes are non-persistent, so only the bookkeeping is dropped here. The
    // records stay in placed and are drawn again on the next load.
    Chunk chunk = event.getChunk();
    UUID world = chunk.getWorld().getUID();
    for (Placed p : placed.values()) {
      if (!p.world().equals(world)) continue;
      if ((p.x() >> 4) != chunk.getX() || (p.z() >> 4) != chunk.getZ()) continue;
      shown.remove(p.id());   // 表示体はチャンクと一緒に消えている
    }
  }

  /** 向きごとの一歩 (x, z)。 */
  private static final int[][] STEPS = {
          {0, 1}, {-1, 0}, {0, -1}, {1, 0}
  };

  /**
   * 家具を描き直す。家具のあるチャンクのリージョンで動く。
   */
  private void render(Placed p) {
    // Each run first erases whatever was drawn for this id, so repeated renders of the same record
    // (start-up pass plus a chunk load) leave a single set of entities. An unknown world skips
    // drawing.
    World world = Bukkit.getWorld(p.world());
    if (world == null) return;
    plugin.getServer().getRegionScheduler().execute(plugin, world,
            p.x() >> 4, p.z() >> 4, () -> {
      unrender(p);
      // The Shape is rebuilt from the stored lines on every render. An empty shape leaves the
      // piece undrawn, with no shown entry.
      Shape shape = shape(p.lines(), p.size());
      if (shape.voxels().isEmpty()) return;

      java.util.List<UUID> ids = new java.util.ArrayList<>();
      switch (p.kind()) {
        case CARPET -> renderCarpet(world, p, shape, ids);
        case WALLPAPER -> renderWallpaper(world, p, shape, ids);
        default -> renderSolid(world, p, shape, ids);
      }
      // shown is filled only after every entity exists; unrender and shutdown use it to find them
      // again.
      shown.put(p.id(), ids);
    });
  }

  /**
   * Entities are looked up by UUID and removed if still present, and flat cells pointing at this
   * id are dropped by value. The LAMP light is removed only after the record has left placed, and
   * only while its chunk is loaded: the redraw inside render keeps the light, while pickUp clears
   * it.
   */
  private void unrender(Placed p) {
    java.util.List<UUID> old = shown.remove(p.id());
    if (old != null) {
      for (UUID id : old) {
        Entity e = Bukkit.getEntity(id);
        if (e != null) e.remove();
      }
    }
    flatCells.values().removeIf(p.id()::equals);
    if (p.kind() == FurnitureKind.LAMP) {
      // 灯り(LIGHT)は、置いた家具として残っていない時だけ消す。
      World w = Bukkit.getWorld(p.world());
      if (w != null && w.isChunkLoaded(p.x() >> 4, p.z() >> 4)) {
        Block b = w.getBlockAt(p.x(), p.y(), p.z());
        if (b.getType() == Material.LIGHT && !placed.containsKey(p.id())) {
          b.setType(Material.AIR, false);
        }
      }
    }
  }

  /** 敷物・壁紙以外の、立体の家具。同じ中身の箱はまとめて描く。 */
  private void renderSolid(World world, Placed p, Shape base, java.util.List<UUID> ids) {
    // Solid pieces are turned to the placement quarter before sizing, so w and d already match the
    // footprint.
    Shape shape = turn(base, p.turn());
    boolean bed = p.kind() == FurnitureKind.BED;
    int[] step = STEPS[p.turn()];
    // ベッドは2マス、それ以外は1マスに収まるまで縮める。
    float wx = bed ? 1 + Math.abs(step[0]) : 1f;
    // A bed spans two blocks along its STEPS axis: turn 0 or 2 gives 1 × 2, turn 1 or 3 gives 2 ×
    // 1.
    float wz = bed ? 1 + Math.abs(step[1]) : 1f;
    // s fits the shape into the footprint without exceeding one block of height. A 4 × 8 × 2 (w ×
    // h × d) piece gives s = min(1/4, 1/2, 1/8) = 0.125, then ox = (1 − 0.5)/2 = 0.25 and oz = (1
    // − 0.25)/2 = 0.375 centre it.
    float s = Math.min(Math.min(wx / shape.w(), wz / shape.d()), 1f / shape.h());
    // ベッドの2マス目が負の側にある時は、角をそちらへずらす。
    int originX = (bed && step[0] > 0) ? p.x() - 1 : p.x();
    // For turn 0 on z = 10, originZ is 9, so the bed covers z 9 to 11, matching its hit boxes at
    // 10.5 and 9.5.
    int originZ = (bed && step[1] > 0) ? p.z() - 1 : p.z();
    Location origin = new Location(world, originX, p.y(), originZ);
    float ox = (wx - shape.w() * s) / 2f, oz = (wz - shape.d() * s) / 2f;
    // Each merged box becomes one BlockDisplay scaled by s. blockData(0) is used because turn
    // already baked the rotation into the voxel data.
    for (FigureBoxes.Box b : FigureBoxes.merge(shape.voxels())) {
      FigureVoxel v = b.voxel();
      ids.add(spawnBox(world, origin, v.blockData(0),
              ox + b.x() * s, b.y() * s, oz + b.z() * s,
              b.w() * s, b.h() * s, b.d() * s, null));
    }
    // 塗り絵: 塗った面の上に、色の塊を薄い板として重ねる。
    for (var face : shape.paints()) {
      // placement's first three values are used as an offset and its last three as a size, in
      // voxel units, scaled and shifted exactly like the boxes.
      for (CanvasPaint.Rect r : CanvasPaint.rects(face.pixels())) {
        float[] bb = CanvasPaint.placement(face.face(), r, 0.06f, 0.02f);
        ids.add(spawnBox(world, origin, CanvasPaint.material(r.color()).createBlockData(),
                ox + (face.x() + bb[0]) * s, (face.y() + bb[1]) * s, oz + (face.z() + bb[2]) * s,
                bb[3] * s, bb[4] * s, bb[5] * s, null));
      }
    }

    // 叩ける当たり判定（BED は占有する2ブロック分つける）。始点はブロックの中心。
    int parts = bed ? 2 : 1;
    // Hit boxes stand at block centres, one block wide and at least 0.3 high; the j = 1 box covers
    // the bed's second block.
    for (int j = 0; j < parts; j++) {
      Location c = new Location(world, p.x() + 0.5 - step[0] * j, p.y(), p.z() + 0.5 - step[1] * j);
      float h = Math.max(0.3f, shape.h() * s);
      Interaction hitBox = world.spawn(c, Interaction.class, i -> {
        i.setInteractionWidth(1f);
        i.setInteractionHeight(h);
        i.setResponsive(true);
        i.setPersistent(false);
        i.getPersistentDataContainer().set(partKey, PersistentDataType.STRING, p.id());
      });
      ids.add(hitBox.getUniqueId());
    }

    // 灯りは、置いたマスが空いていれば光ブロックを置く。
    if (p.kind() == FurnitureKind.LAMP) {
      // The light is set without physics and only into air, so an existing block is never
      // replaced. unrender removes it only while it is still LIGHT.
      Block b = world.getBlockAt(p.x(), p.y(), p.z());
      if (b.getType().isAir()) {
        Light data = (Light) Material.LIGHT.createBlockData();
        data.setLevel(15);
        b.setBlockData(data, false);
      }
    }
  }

  /** 敷物: 上から見えるブロックだけを、薄い板にして床に張る。 */
  private void renderCarpet(World world, Placed p, Shape base, java.util.List<UUID> ids) {
    Shape shape = turn(base, p.turn());
    // 上から見て、各タイルで一番上に居る箱がどれかを決める。
    FigureVoxel[][] top = new FigureVoxel[shape.w()][shape.d()];
    for (FigureVoxel v : shape.voxels()) {
      FigureVoxel t = top[v.x()][v.z()];
      if (t == null || v.y() > t.y()) top[v.x()][v.z()] = v;
    }

    // Each design cell is a quarter block. A design 8 wide gives spanX = 2 and ox = 0.5 − 1 =
    // −0.5, centring two blocks of carpet on the placed block.
    float spanX = shape.w() * FLAT, spanZ = shape.d() * FLAT;
    Location at = new Location(world, p.x(), p.y(), p.z());
    float ox = 0.5f - spanX / 2f, oz = 0.5f - spanZ / 2f;
    // Each merged rectangle becomes a slab 0.02 thick, lifted 0.01 off the floor, coloured by the
    // top voxel at the rectangle's corner cell.
    for (int[] r : rects2d(top, shape.w(), shape.d())) {
      FigureVoxel v = top[r[0]][r[1]];
      ids.add(spawnBox(world, at, v.blockData(0),
              ox + r[0] * FLAT, 0.01f, oz + r[1] * FLAT,
              r[2] * FLAT, 0.02f, r[3] * FLAT, null));
    }
    // 上の面（0）の塗り絵だけ、一番上の箱の上に薄く張る。
    for (var face : shape.paints()) {
      // Paint pixels sit at 0.031, just above the slab's top at 0.03, and are 0.004 thick.
      FigureVoxel t = face.face() == 0 && face.x() < shape.w() && face.z() < shape.d()
              ? top[face.x()][face.z()] : null;
      if (t == null || t.y() != face.y()) continue;  // 最上段以外には張れない
      for (CanvasPaint.Rect r : CanvasPaint.rects(face.pixels())) {
        float ps = FLAT / CanvasPaint.GRID;  // 1/8タイル = 1絵ピクセル
        ids.add(spawnBox(world, at, CanvasPaint.material(r.color()).createBlockData(),
                ox + face.x() * FLAT + r.u() * ps, 0.031f, oz + face.z() * FLAT + r.v() * ps,
                r.w() * ps, 0.004f, r.h() * ps, null));
      }
    }

    // 当たり判定は持たないので、床のどのマスが敷物かを控えておく。
    // Shift+左クリックで拾う時に使う。
    for (int gx = (int) Math.floor(p.x() + ox); gx <= (int) Math.floor(p.x() + ox + spanX - 0.001); gx++) {
      // Continuing the example, x runs from floor(x − 0.5) = x − 1 to floor(x + 1.499) = x + 1,
      // three blocks. The − 0.001 stops an edge that lands exactly on a block boundary from
      // claiming the next block.
      for (int gz = (int) Math.floor(p.z() + oz); gz <= (int) Math.floor(p.z() + oz + spanZ - 0.001); gz++) {
        flatCells.put(cell(world, gx, p.y(), gz), p.id());
      }
    }
  }

  /**
   * 壁紙: 正面から見える箱を、壁に沿った薄い板として張る。
   */
  private void renderWallpaper(World world, Placed p, Shape shape, java.util.List<UUID> ids) {
    // 正面から見て、各マスで一番手前に出ている箱を取り出す。
    FigureVoxel[][] front = new FigureVoxel[shape.w()][shape.h()];
    for (FigureVoxel v : shape.voxels()) {
      FigureVoxel t = front[v.x()][v.y()];
      if (t == null || v.z() > t.z()) front[v.x()][v.y()] = v;
    }
    int f = p.turn();   // 貼った面の番号
    // For face 2, outward is −z and right runs along −x; faces 3 and 4 and the default case give
    // the other three side orientations, each with right at a right angle to fwd.
    int[] fwd = switch (f) {    // 壁から外へ向く向き
      case 2 -> new int[]{0, 0, -1};
      case 3 -> new int[]{0, 0, 1};
      case 4 -> new int[]{-1, 0, 0};
      default -> new int[]{1, 0, 0};
    };
    int[] right = switch (f) {  // 壁に沿って横へ進む向き
      case 2 -> new int[]{-1, 0, 0};
      case 3 -> new int[]{1, 0, 0};
      case 4 -> new int[]{0, 0, 1};
      default -> new int[]{0, 0, -1};
    };
    float spanX = shape.w() * FLAT;
    // 壁の手前のマスと同じ明るさで照らす。
    Block wallBlock = world.getBlockAt(p.x() + fwd[0], p.y(), p.z() + fwd[2]);
    // Brightness is taken from the block in front of the wall rather than the wall block the piece
    // is anchored to.
    Display.Brightness lit = new Display.Brightness(
            wallBlock.getLightFromBlocks(), wallBlock.getLightFromSky());

    // 面の中心から、横へ spanX/2 戻したところが板の左端。
    Location at = new Location(world, p.x(), p.y(), p.z());
    // px, pz place the board's left end on the clicked face. For face 2 with spanX = 1: px = 0.5 +
    // 0.5 = 1.0 and pz = 0.5 − 0.5 = 0, the wall block's north face; along then runs from x offset
    // 1.0 down to 0.0.
    double px = 0.5 + fwd[0] * 0.5 - right[0] * spanX / 2.0;
    double pz = 0.5 + fwd[2] * 0.5 - right[2] * spanX / 2.0;

    java.util.List<float[]> boxes = new java.util.ArrayList<>();
    for (int[] r : rects2d(front, shape.w(), shape.h())) {
      // 横位置 / 高さ / 幅 / 縦幅 / 壁との隙間 / 厚さ / 元のマス (u, v) / 未使用
      boxes.add(new float[]{r[0] * FLAT, r[1] * FLAT, r[2] * FLAT, r[3] * FLAT,
              0.004f, 0.02f, r[0], r[1], -1});
    }
    // Each merged rectangle becomes a board 0.02 thick starting 0.004 off the wall, coloured by
    // the front voxel at its corner cell.
    for (var bx : boxes) {
      FigureVoxel v = front[(int) bx[6]][(int) bx[7]];
      ids.add(spawnFlat(world, at, v.blockData(0), px, pz, right, fwd,
              bx[0], bx[1], bx[2], bx[3], bx[4], bx[5], lit));
    }

    // 塗り絵: 手前の面（3）の塗りのうち、一番手前の箱に乗っているものだけを薄い板として重ねる。
    for (var pf : shape.paints()) {
      // Paint boards start 0.025 from the wall, just past the voxel boards' outer side at 0.024,
      // and are 0.004 thick.
      if (pf.face() != 3) continue;
      FigureVoxel fv = pf.x() < shape.w() && pf.y() < shape.h() ? front[pf.x()][pf.y()] : null;
      if (fv == null || fv.z() != pf.z()) continue;   // 奥の箱の面には張れない
      float ps = FLAT / CanvasPaint.GRID;   // 1絵ピクセル = 1/8タイル
      for (CanvasPaint.Rect r : CanvasPaint.rects(pf.pixels())) {
        ids.add(spawnFlat(world, at, CanvasPaint.material(r.color()).createBlockData(), px, pz, right, fwd,
                pf.x() * FLAT + r.u() * ps, pf.y() * FLAT + r.v() * ps, r.w() * ps, r.h() * ps,
                0.025f, 0.004f, lit));
      }
    }

    // 壁紙が覆うマスを控えておく（Shift+左クリックで拾う時に使う）。
    int h = (int) Math.ceil(shape.h() * FLAT);
    // The recorded cells are the wall blocks: step back half a block along fwd, then sample block
    // centres along right. For face 2 with spanX = 1, i = 0 and 1 give x + 0.5 and x − 0.5, so
    // blocks x and x − 1 at z, for each of the h rows from p.y up.
    for (int i = 0; i < Math.ceil(spanX) + 1; i++) {
      double sx = p.x() + px - fwd[0] * 0.5 + right[0] * (i + 0.5);
      double sz = p.z() + pz - fwd[2] * 0.5 + right[2] * (i + 0.5);
      for (int j = 0; j < h; j++) {
        flatCells.put(cell(world, (int) Math.floor(sx), p.y() + j, (int) Math.floor(sz)),
                p.id());
      }
    }
  }

  /**
   * 面の平面に張る薄い板を置く。
   *
   * <p>right は壁に沿って横へ進む向き、fwd は壁から外へ向く向き。
   * 隙間と厚さは fwd の軸に取る。</p>
   */
  private UUID spawnFlat(World world, Location at, BlockData block,
                         double px, double pz, int[] right, int[] fwd,
                         float along, float h, float aw, float ah, float gap, float thick,
                         Display.Brightness light) {
    // along and aw are measured along right from (px, pz); min and abs keep the extent positive
    // whichever way right points. The outward axis is then replaced by [gap, gap + thick] outside
    // the face, or [−gap − thick, −gap] when fwd is negative. For fwd z = −1 and pz = 0, gap 0.004
    // and thick 0.02 give z0 = −0.024 and sz = 0.02.
    double cx = px + right[0] * along, cx2 = px + right[0] * (along + aw);
    double cz = pz + right[2] * along, cz2 = pz + right[2] * (along + aw);
    double x0 = Math.min(cx, cx2), z0 = Math.min(cz, cz2);
    double sx = Math.abs(cx2 - cx), sz = Math.abs(cz2 - cz);
    if (fwd[0] != 0) { x0 = fwd[0] > 0 ? px + gap : px - gap - thick; sx = thick; }
    else { z0 = fwd[2] > 0 ? pz + gap : pz - gap - thick; sz = thick; }
    return spawnBox(world, at, block, (float) x0, h, (float) z0, (float) sx, ah, (float) sz, light);
  }

  /**
   * Each box is one BlockDisplay at the anchor with translation (x, y, z) and scale (w, h, d) in
   * block units and no rotation. Being non-persistent, displays must be redrawn on chunk load.
   * Brightness is fixed only when one is given.
   */
  private UUID spawnBox(World world, Location at, BlockData block,
                        float x, float y, float z, float w, float h, float d,
                        Display.Brightness brightness) {
    BlockDisplay display = world.spawn(at, BlockDisplay.class, b -> {
      b.setBlock(block);
      b.setTransformation(new Transformation(
              new Vector3f(x, y, z),
              new Quaternionf(),
              new Vector3f(w, h, d),
              new Quaternionf()));
      b.setPersistent(false);
      b.setViewRange(0.6f);
      if (brightness != null) b.setBrightness(brightness);
    });
    return display.getUniqueId();
  }

  /**
   * 格子の中で、同じ中身（行の最後の項目が同じ）の箱を長方形の塊に束ねて、
   * 各塊の (始点u, 始点v, 幅, 高さ) を返す。
   */
  private static java.util.List<int[]> rects2d(FigureVoxel[][] grid, int w, int h) {
    // Greedy rectangle packing over a w × h grid, scanned row by row. From each unused, non-null
    // cell it extends right while cells match, then down while the whole run matches, and marks
    // the result done. A 3 × 2 grid of one block yields a single {0, 0, 3, 2}.
    boolean[][] done = new boolean[w][h];
    java.util.List<int[]> out = new java.util.ArrayList<>();
    for (int v = 0; v < h; v++) {
      for (int u = 0; u < w; u++) {
        FigureVoxel c = grid[u][v];
        if (c == null || done[u][v]) continue;
        // Grouping key is the voxel line's last item, the block: its full state or material.
        String key = c.line().split(",", 4)[3];
        int rw = 1, rh = 1;
        while (u + rw < w && !done[u + rw][v] && same(grid[u + rw][v], key)) rw++;
        scan: while (v + rh < h) {
          for (int i = 0; i < rw; i++) if (done[u + i][v + rh] || !same(grid[u + i][v + rh], key)) break scan;
          rh++;
        }
        for (int i = 0; i < rw; i++) for (int j = 0; j < rh; j++) done[u + i][v + j] = true;
        out.add(new int[]{u, v, rw, rh});
      }
    }
    return out;
  }

  /**
   * A null cell never matches, so gaps in the grid split rectangles.
   */
  private static boolean same(FigureVoxel c, String key) {
    return c != null && c.line().split(",", 4)[3].equals(key);
  }

  // ========== 形 ==========

  /** 図面の向き付きの形: {@link FigureVoxel} と、同じ向きに送った塗り絵。 */
  private record Shape(List<FigureVoxel> voxels, List<CanvasPaint.Face> paints, int w, int h, int d) {
  }

  /** 図面の絵から形を作る: 正面ステッカーで向きを戻して正規化する。 */
  private static Shape shape(List<String> lines, int size) {
    // 正面ステッカーが向いている面。
    int front = FigureFront.frontOf(lines);
    // Lines that FigureVoxel.parse rejects are left out of the voxel list; paint is read from the
    // same lines by CanvasPaint.parseAll. front = 1 turns the paint three quarters, while front =
    // 0 gives floorMod(4, 4) = 0.
    List<FigureVoxel> raw = new java.util.ArrayList<>();
    for (String l : lines) {
      FigureVoxel v = FigureVoxel.parse(l);
      if (v != null) raw.add(v);
    }
    // 向きを正規化しながら AABB の原点へずらす。塗り絵も同じ向きに送る（回す数は 4−front）。
    return rebase(FigureFront.normalize(raw, size, front),
            CanvasPaint.turn(
                    CanvasPaint.parseAll(lines),
                    Math.max(0, size - 1), Math.floorMod(4 - front, 4)));
  }

  /** 箱を AABB の原点（一番小さい角）へずらし、同じだけずらした塗り絵を添えて返す。 */
  private static Shape rebase(List<FigureVoxel> vs, List<CanvasPaint.Face> paints) {
    // An empty list still yields a 1 × 1 × 1 shape, so sizes are never zero. Voxels with x from 2
    // to 4 shift to 0–2, giving w = 3. Paint faces shift by the same amounts and are kept only
    // where a voxel occupies their cell, matched through BlockPos.pack keys.
    if (vs.isEmpty()) return new Shape(List.of(), List.of(), 1, 1, 1);
    int minX = Integer.MAX_VALUE, minY = minX, minZ = minX;
    int maxX = Integer.MIN_VALUE, maxY = maxX, maxZ = maxX;
    for (FigureVoxel v : vs) {
      minX = Math.min(minX, v.x()); minY = Math.min(minY, v.y()); minZ = Math.min(minZ, v.z());
      maxX = Math.max(maxX, v.x()); maxY = Math.max(maxY, v.y()); maxZ = Math.max(maxZ, v.z());
    }
    java.util.List<FigureVoxel> out = new java.util.ArrayList<>(vs.size());
    for (FigureVoxel v : vs) {
      out.add(new FigureVoxel(v.x() - minX, v.y() - minY, v.z() - minZ, v.material(), v.data()));
    }
    // 箱の無いマスの塗りは添えない。
    Set<Long> solid = new HashSet<>();
    for (FigureVoxel v : out) solid.add(BlockPos.pack(v.x(), v.y(), v.z()));
    java.util.List<CanvasPaint.Face> faces = new java.util.ArrayList<>();
    for (CanvasPaint.Face p : paints) {
      int x = p.x() - minX, y = p.y() - minY, z = p.z() - minZ;
      if (solid.contains(BlockPos.pack(x, y, z))) {
        faces.add(new CanvasPaint.Face(x, y, z, p.face(), p.pixels()));
      }
    }
    return new Shape(out, faces, maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
  }

  /** 箱を quarter 回（90°ずつ）回して、0始点へ詰め直す。 */
  private static Shape turn(Shape shape, int quarter) {
    // A multiple of four returns the shape unchanged. Otherwise each x, z is rotated inside an (n
    // + 1)-square, with n = max(w, d) − 1, and rebase re-zeros the result, because a non-square
    // footprint can land away from the origin. Paint is turned the same way.
    if (java.lang.Math.floorMod(quarter, 4) == 0) return shape;
    int n = Math.max(shape.w(), shape.d()) - 1;
    List<FigureVoxel> rotated = new java.util.ArrayList<>(shape.voxels().size());
    for (FigureVoxel v : shape.voxels()) {
      int[] xz = FigureTurn.xz(v.x(), v.z(), n, quarter);
      // ブロックの向きも回した状態に焼き直す。
      String data = v.data() == null ? null : FigureVoxel.stateOf(v.blockData(quarter));
      rotated.add(new FigureVoxel(xz[0], v.y(), xz[1], v.material(), data));
    }
    return rebase(rotated, CanvasPaint.turn(shape.paints(), n, quarter));
  }

  // ========== 保存 ==========

  /** ワールドと座標をひとつのキーにする。 */
  private static String cell(World world, int x, int y, int z) {
    // Keys look like "<world uuid>:x,y,z"; onClickBlock builds the same form from the clicked
    // block.
    return world.getUID() + ":" + x + "," + y + "," + z;
  }

  /**
   * Entries with an unknown kind are skipped silently. A malformed UUID throws inside the try and
   * is logged and skipped, so one bad entry does not stop the rest from loading.
   */
  private void loadPlaced() {
    ConfigurationSection root = placedYaml.getConfigurationSection("placed");
    if (root == null) return;
    for (String id : root.getKeys(false)) {
      ConfigurationSection s = root.getConfigurationSection(id);
      FurnitureKind kind = FurnitureKind.of(s.getString("kind"));
      if (kind == null) continue;
      try {
        placed.put(id, new Placed(id,
                UUID.fromString(s.getString("owner")), s.getString("name"), kind,
                s.getInt("size"),
                UUID.fromString(s.getString("world")),
                s.getInt("x"), s.getInt("y"), s.getInt("z"), s.getInt("turn"),
                s.getStringList("blocks")));
      } catch (RuntimeException ex) {
        plugin.getLogger().warning("置いた家具の記録を読み飛ばしました: " + id);
      }
    }
  }

  /**
   * Rebuilds the whole placed section from the in-memory map and saves it at once. synchronized
   * keeps concurrent callers from interleaving their rebuilds.
   */
  private synchronized void storePlaced() {
    placedYaml.set("placed", null);
    for (Placed p : placed.values()) {
      String path = "placed." + p.id();
      placedYaml.set(path + ".owner", p.owner().toString());
      placedYaml.set(path + ".name", p.name());
      placedYaml.set(path + ".kind", p.kind().name());
      placedYaml.set(path + ".size", p.size());
      placedYaml.set(path + ".world", p.world().toString());
      placedYaml.set(path + ".x", p.x());
      placedYaml.set(path + ".y", p.y());
      placedYaml.set(path + ".z", p.z());
      placedYaml.set(path + ".turn", p.turn());
      placedYaml.set(path + ".blocks", p.lines());
    }
    try {
      placedYaml.save(placedFile);
    } catch (IOException ex) {
      plugin.getLogger().warning("置いた家具を保存できませんでした: " + ex.getMessage());
    }
  }

  /**
   * Called only while the instance lock is held. A failed write is logged, and the in-memory
   * designs stay as they are.
   */
  private void saveDesigns() {
    try {
      designs.save(designFile);
    } catch (IOException ex) {
      plugin.getLogger().warning("家具を保存できませんでした: " + ex.getMessage());
    }
  }

  /** 無効化時に、出している表示をすべて消す。 */
  public void shutdown() {
    // Removes every display and hit box listed in shown. The records stay in placed and on disk.
    for (Placed p : placed.values()) {
      java.util.List<UUID> old = shown.remove(p.id());
      if (old == null) continue;
      for (UUID id : old) {
        Entity e = Bukkit.getEntity(id);
        if (e != null) e.remove();
      }
    }
  }
}

package jp.sellavik.atelier.battle;

import com.destroystokyo.paper.event.player.PlayerStopSpectatingEntityEvent;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * バトルに関わるプレイヤーの操作を {@link BattleManager} へ渡す。
 * 行動アイテムのクリック、視聴者の投票チャット、参加・退出、残った表示物の片付けと、
 * バトル中にカメラから離れないようにする見張り。
 */
public final class BattleListener implements Listener {

    private final BattleManager battles;

    public BattleListener(BattleManager battles) {
        this.battles = battles;
    }

    /** 中断したバトルの持ち物・場所・ゲームモードが残っていれば戻す。 */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        battles.restoreIfSaved(event.getPlayer());
    }

    /** 抜けた人のバトルを片付ける。保存は残り、次に入ったときに戻る。 */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        battles.abandon(event.getPlayer());
    }

    /** バトル中に手に持ったアイテムをクリックすると、その行動を選ぶ。アイテム本来の動きはさせない。 */
    @EventHandler
    public void onUse(PlayerInteractEvent event) {
        // Clicks in the air arrive already cancelled, so cancelled events are not skipped. The
        // off-hand event is skipped so one click chooses once.
        if (event.getHand() != EquipmentSlot.HAND || event.getItem() == null) return;
        Player player = event.getPlayer();
        if (!battles.inBattle(player)) return;
        event.setCancelled(true);
        battles.choose(player, event.getItem());
    }

    /** 視聴者バトルの投票。票として受け付けたチャットは流さない。 */
    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // The vote is cast here on the chat thread, so the message can be held back when it
        // counted. The poll keeps its votes in a concurrent map for this, and vote sends its reply
        // through the voter's own scheduler.
        if (battles.vote(event.getPlayer(), event.signedMessage().message())) {
            event.setCancelled(true);
        }
    }

    /** 読み込まれたエンティティやチャンクに残った、バトルの表示物を消す。 */
    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        battles.cleanEntities(event.getEntities());
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        battles.cleanChunk(event.getChunk());
    }

    /** カメラで観戦している人は、自分からカメラを離れられない。戻し処理のあいだは通す。 */
    @EventHandler(ignoreCancelled = true)
    public void onStopSpectating(PlayerStopSpectatingEntityEvent event) {
        if (battles.cameraLocked(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onGameMode(PlayerGameModeChangeEvent event) {
        // Only leaving spectator is refused. The camera itself puts players into spectator, and
        // the start of a battle switches the host to adventure.
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.SPECTATOR && event.getNewGameMode() != GameMode.SPECTATOR
                && battles.cameraLocked(player)) {
            event.setCancelled(true);
        }
    }
}

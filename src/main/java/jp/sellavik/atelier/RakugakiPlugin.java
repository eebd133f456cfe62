/*
 * Builds and wires the atelier features when the plugin is enabled. It loads settings and the core
 * registry, creates shared services, then the canvas manager, sidebar, tool and mode, then the
 * scanner, figure and battle managers, and finally the tournament, theme challenge, listeners,
 * menu, area placer, guard, furniture, guide and commands. Objects that depend on each other are
 * created first and linked afterwards through setters. Only six objects are kept in fields, so
 * that onDisable can tear them down in a fixed order.
 */
package jp.sellavik.atelier;

import jp.sellavik.atelier.battle.ArenaHall;
import jp.sellavik.atelier.battle.BattleCodes;
import jp.sellavik.atelier.battle.BattleListener;
import jp.sellavik.atelier.battle.BattleManager;
import jp.sellavik.atelier.battle.ThemeChallenge;
import jp.sellavik.atelier.battle.TournamentManager;
import jp.sellavik.atelier.build.CanvasBuildListener;
import jp.sellavik.atelier.canvas.AtelierGuard;
import jp.sellavik.atelier.canvas.AtelierPlots;
import jp.sellavik.atelier.canvas.CanvasManager;
import jp.sellavik.atelier.canvas.CanvasMode;
import jp.sellavik.atelier.canvas.CanvasPainter;
import jp.sellavik.atelier.canvas.CanvasSidebar;
import jp.sellavik.atelier.canvas.CanvasTool;
import jp.sellavik.atelier.command.RakugakiCommands;
import jp.sellavik.atelier.command.SetupCommands;
import jp.sellavik.atelier.config.AreaPlacer;
import jp.sellavik.atelier.config.RakugakiAreas;
import jp.sellavik.atelier.config.RakugakiSettings;
import jp.sellavik.atelier.core.CoreRegistry;
import jp.sellavik.atelier.entity.RkgkEntityManager;
import jp.sellavik.atelier.feedback.PlayerFeedback;
import jp.sellavik.atelier.furniture.FurnitureManager;
import jp.sellavik.atelier.menu.RakugakiGuide;
import jp.sellavik.atelier.menu.RakugakiMenu;
import jp.sellavik.atelier.progress.TowerProgress;
import jp.sellavik.atelier.scan.CanvasScanner;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * アトリエプラグインの本体。各機能を組み立てて登録し、無効化時に後始末する。
 */
public final class RakugakiPlugin extends JavaPlugin {

    /**
     * Each of these fields is null until onEnable assigns it, so it stays null if enable throws
     * before reaching its assignment; onDisable checks each one for that reason.
     */
    private CanvasManager canvases;
    private CanvasMode mode;
    private RkgkEntityManager figures;
    private BattleManager battles;
    private RakugakiGuide guide;
    private FurnitureManager furniture;

    @Override
    public void onEnable() {
        RakugakiSettings settings = RakugakiSettings.load(this);
        CoreRegistry cores = CoreRegistry.load(this, settings);
        PlayerFeedback feedback = new PlayerFeedback(this);
        TowerProgress progress = new TowerProgress(this, settings.maxSize());
        RakugakiAreas areas = new RakugakiAreas(this);
        AtelierPlots plots = new AtelierPlots(this, settings, areas);
        ArenaHall hall = new ArenaHall(this, settings);
        canvases = new CanvasManager(this, settings, feedback, plots, progress);
        // The canvas manager, sidebar and mode need one another. Each is constructed with what
        // already exists, and the missing links are filled in by the setters that follow, so
        // nothing should rely on those links until the setters have run.
        CanvasSidebar sidebar = new CanvasSidebar(this, canvases, cores, progress);
        sidebar.setTool(new CanvasTool(this, canvases, sidebar));
        canvases.setSidebar(sidebar);
        mode = new CanvasMode(this, canvases);
        canvases.setMode(mode);
        mode.setSidebar(sidebar);
        sidebar.setMode(mode);
        CanvasScanner scanner = new CanvasScanner(this, cores, feedback);
        figures = new RkgkEntityManager(this, settings, canvases, scanner, feedback, progress);
        BattleCodes codes = new BattleCodes(this);
        battles = new BattleManager(this, settings, canvases, scanner, feedback, progress,
                codes, mode, areas, hall);
        // The battle manager gets only a callback into the figure manager, not the manager itself.
        // It is set before sweepLeftovers is called.
        battles.setBeforeBattle(figures::dismissForBattle);
        battles.sweepLeftovers();
        TournamentManager cup = new TournamentManager(this, battles, codes, mode);
        ThemeChallenge themes = new ThemeChallenge(this, canvases, mode, battles, progress);
        // Listeners are registered only after the objects they receive are fully built, so no
        // event reaches a half-wired manager.
        getServer().getPluginManager().registerEvents(
                new CanvasBuildListener(canvases, feedback, sidebar, progress), this);
        getServer().getPluginManager().registerEvents(new BattleListener(battles), this);
        RakugakiMenu menu = new RakugakiMenu(this, canvases, mode, figures,
                battles, progress, cup, themes);
        AreaPlacer placer = new AreaPlacer(this, settings, areas, plots, hall, canvases, mode, battles);
        menu.setAreas(areas, placer);
        menu.setPainter(new CanvasPainter(this, canvases));
        // The result is not stored, so nothing in this class can reach the guard later.
        new AtelierGuard(this, canvases, mode);
        furniture = new FurnitureManager(this);
        menu.setFurniture(furniture);
        figures.setAreas(areas);
        placer.setRanchChanged(figures::ranchChanged);
        // The guide receives a reference to menu::book rather than a finished book, so the book is
        // produced only when the guide asks for it.
        guide = new RakugakiGuide(this, menu::book);
        // Both setup command nodes are built from the same areas, plots and hall instances that
        // the placer and menu use.
        RakugakiCommands.register(this, canvases, scanner, figures,
                battles, mode, menu, cup, themes, progress,
                SetupCommands.node(this, areas, plots, hall),
                SetupCommands.areaNode(this, areas, plots, hall, placer),
                guide);
        getLogger().info("アトリエ機能を有効化しました (Paper 26.2 / Folia 対応スケジューラ)");
    }

    @Override
    public void onDisable() {
        // Teardown runs from the outer features inward: guide, furniture, battles, figures, mode
        // and finally canvases.
        if (guide != null) guide.unregister();
        if (furniture != null) furniture.shutdown();
        if (battles != null) battles.shutdown();
        if (figures != null) figures.dismissAll();
        if (mode != null) mode.endOnline();
        if (canvases != null) canvases.discardAll();
        getLogger().info("アトリエの登録を破棄しました。ガラス枠はワールドに残ります。");
    }

    /**
     * Returns null if called before onEnable has assigned the manager.
     */
    public CanvasManager canvases() {
        return canvases;
    }
}

// A stand-in of the Paper API for running the plugin here: the server's side of the command API.
package standin;

import java.util.Collection;
import java.util.Set;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Holds the commands plugins registered and runs the lines players type. */
public final class CommandHost {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public CommandHost() {
    }

    /** Runs the plugin's COMMANDS handlers; the trees they register join the dispatcher. */
    public void register(Plugin plugin) {
        Commands registrar = new Commands() {
            @Override
            public Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description,
                    Collection<String> aliases) {
                // The plugin registers no aliases; the tree joins the dispatcher under its own name.
                dispatcher.getRoot().addChild(node);
                return Set.of(node.getLiteral());
            }
        };
        plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, () -> registrar);
    }

    /**
     * Parses and runs a typed line (without the leading '/'). A line that does not parse, or a
     * command that throws, gets the sender a red message as a server sends, and false.
     */
    public boolean dispatch(CommandSender sender, String line) {
        Entity executor = sender instanceof Entity entity ? entity : null;
        CommandSourceStack source = new CommandSourceStack(sender, executor,
                executor == null ? null : executor.getLocation());
        try {
            dispatcher.execute(line, source);
            return true;
        } catch (CommandSyntaxException ex) {
            sender.sendMessage(Component.text(ex.getMessage(), NamedTextColor.RED));
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command",
                    NamedTextColor.RED));
        }
        return false;
    }
}

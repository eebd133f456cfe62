// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

/**
 * A class extending ItemMeta here, whereas in Paper both BookMeta and ItemMeta are interfaces.
 */
public class BookMeta extends ItemMeta {
    private Component title;
    private Component author;
    private List<Component> pages = new ArrayList<>();

    public Component title() { return title; }
    public BookMeta title(Component title) { this.title = title; return this; }
    public Component author() { return author; }
    public BookMeta author(Component author) { this.author = author; return this; }
    public List<Component> pages() { return List.copyOf(pages); }
    public BookMeta pages(List<Component> pages) { this.pages = new ArrayList<>(pages); return this; }
    public BookMeta pages(Component... pages) { return pages(List.of(pages)); }

    @Override
    public BookMeta clone() {
        BookMeta copy = (BookMeta) super.clone();
        copy.pages = new ArrayList<>(pages);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof BookMeta b && Objects.equals(b.title, title)
                && Objects.equals(b.author, author) && b.pages.equals(pages);
    }

    @Override
    public int hashCode() { return Objects.hash(super.hashCode(), title, author, pages); }
}

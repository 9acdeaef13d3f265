/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.network.chat;

/** A chat text: its own text, a style, and appended siblings. */
public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The plain text of this component and its siblings, in order. */
    String getString();

    Style getStyle();
}

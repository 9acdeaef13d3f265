/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft;

/** Chat colours, with their code after the section sign. */
public enum ChatFormatting {
    AQUA('b'),
    GRAY('7'),
    GOLD('6');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    public char getChar() { return code; }
}

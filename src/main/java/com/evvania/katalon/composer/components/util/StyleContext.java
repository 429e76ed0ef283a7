package com.evvania.katalon.composer.components.util;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/**
 * A style scope for the component builders: between {@link #begin()} and {@link #end()}, every
 * widget a {@link ComponentBuilder} builds takes the scope's background, text colour and font,
 * unless the builder sets its own. Scopes nest; an inner scope starts with its outer one's style.
 */
public class StyleContext {

    private static final ThreadLocal<Deque<Style>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private static class Style {
        Color background;

        Color color;

        Font font;
    }

    private StyleContext() {
    }

    public static void begin() {
        Style style = new Style();
        Style outer = SCOPES.get().peek();
        if (outer != null) {
            style.background = outer.background;
            style.color = outer.color;
            style.font = outer.font;
        }
        SCOPES.get().push(style);
    }

    public static void end() {
        SCOPES.get().poll();
    }

    public static boolean isActive() {
        return !SCOPES.get().isEmpty();
    }

    public static void setBackground(Color background) {
        if (isActive()) {
            SCOPES.get().peek().background = background;
        }
    }

    public static Color getBackground() {
        return isActive() ? SCOPES.get().peek().background : null;
    }

    public static void setColor(Color color) {
        if (isActive()) {
            SCOPES.get().peek().color = color;
        }
    }

    public static Color getColor() {
        return isActive() ? SCOPES.get().peek().color : null;
    }

    public static void setFont(Font font) {
        if (isActive()) {
            SCOPES.get().peek().font = font;
        }
    }

    public static Font getFont() {
        return isActive() ? SCOPES.get().peek().font : null;
    }
}

// Stand-in for Minecraft's client: the local player and level, the open screen, the window size,
// and work handed to the main thread.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import standin.Console;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private int width = 854, height = 480;
    public Screen screen;
    public Player player;
    public Level level;
    public Font font = new Font();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Replaces the open screen and lays out the next one, if any, at the window size. */
    public void setScreen(Screen next) {
        screen = next;
        if (next != null) next.init(this, width, height);
    }

    /** Runs the work on the main thread after the current step. */
    public void execute(Runnable work) {
        Console.execute(work);
    }

    public void resizeWindow(int width, int height) {
        this.width = width;
        this.height = height;
        if (screen != null) screen.resize(this, width, height);
    }

    /** A client tick: the open screen's tick. */
    public void tick() {
        if (screen != null) screen.tick();
    }

    /** Back to no screen, player or level, and the window's first size. */
    public void reset() {
        screen = null;
        player = null;
        level = null;
        width = 854;
        height = 480;
    }
}

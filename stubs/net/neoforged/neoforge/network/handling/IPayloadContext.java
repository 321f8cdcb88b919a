// Stand-in for NeoForge's payload context: the player at the other end, and the main thread.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

import standin.Console;

public record IPayloadContext(Player player) {
    /** Runs the work on the main thread after the current step. */
    public void enqueueWork(Runnable work) {
        Console.execute(work);
    }
}

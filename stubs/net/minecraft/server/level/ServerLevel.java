// Stand-in for Minecraft's server world: game time, scheduled block ticks and saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.DimensionDataStorage;

public final class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage storage;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private long gameTime;

    private record Scheduled(BlockPos pos, Block block, long due) {
    }

    public ServerLevel(MinecraftServer server, Path dataFolder) {
        super(false);
        this.server = server;
        this.storage = new DimensionDataStorage(dataFolder);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return storage;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    /** A tick already pending for the same block at the same position is kept, as in the game. */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        if (scheduled.stream().noneMatch(entry -> entry.pos().equals(pos) && entry.block() == block)) {
            scheduled.add(new Scheduled(pos.immutable(), block, gameTime + delay));
        }
    }

    /** One game tick: time moves on, then the due block ticks run where their block still stands. */
    public void tick() {
        gameTime++;
        List<Scheduled> due = scheduled.stream().filter(entry -> entry.due() <= gameTime).toList();
        scheduled.removeAll(due);
        for (Scheduled entry : due) {
            if (getBlockState(entry.pos()).is(entry.block())) getBlockState(entry.pos()).tick(this, entry.pos(), random);
        }
    }
}

// Stand-in for Minecraft's entity: an id, a world, a position and facing, and NeoForge's data
// attachments.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.attachment.AttachmentType;

public abstract class Entity {
    private final UUID uuid;
    private final Level level;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private double x;
    private double y;
    private double z;
    private Direction facing = Direction.SOUTH;
    private boolean removed;

    protected Entity(UUID uuid, Level level) {
        this.uuid = uuid;
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public MinecraftServer getServer() {
        return level instanceof ServerLevel server ? server.getServer() : null;
    }

    public abstract Component getDisplayName();

    /**
     * The game's moveTo takes yaw and pitch, from which getDirection is derived; here a facing is
     * stored.
     */
    public void moveTo(double x, double y, double z, Direction facing) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.facing = facing;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public Direction getDirection() {
        return facing;
    }

    public double distanceToSqr(double toX, double toY, double toZ) {
        return (x - toX) * (x - toX) + (y - toY) * (y - toY) + (z - toZ) * (z - toZ);
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved() {
        removed = true;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, AttachmentType::defaultValue);
    }

    /**
     * Returns nothing here, while NeoForge's setData returns the value it replaced.
     */
    public <T> void setData(AttachmentType<T> type, T value) {
        attachments.put(type, value);
    }
}

// Stand-in for Minecraft's living entity.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

/**
 * There is no health here, so isAlive looks only at removal, unlike the game's living entity.
 */
public abstract class LivingEntity extends Entity {
    protected LivingEntity(UUID uuid, Level level) {
        super(uuid, level);
    }
}

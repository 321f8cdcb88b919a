// Stand-in for Minecraft's player inventory: 36 slots, slot 0 the hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class Inventory {
    public static final int SIZE = 36;
    public final List<ItemStack> items = new ArrayList<>();

    public Inventory() {
        for (int slot = 0; slot < SIZE; slot++) items.add(new ItemStack(null, 0));
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    /**
     * Moves the stack into stacks of the same item, then into empty slots; false when some of it
     * did not fit, and that part stays in the stack.
     */
    public boolean add(ItemStack stack) {
        for (int slot = 0; slot < SIZE && !stack.isEmpty(); slot++) {
            ItemStack held = items.get(slot);
            if (held.isEmpty()) {
                items.set(slot, new ItemStack(stack.getItem(), stack.getCount()));
                stack.setCount(0);
            } else if (held.getItem() == stack.getItem() && held.getCount() < ItemStack.MAX_STACK_SIZE) {
                int moved = Math.min(stack.getCount(), ItemStack.MAX_STACK_SIZE - held.getCount());
                held.setCount(held.getCount() + moved);
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }
}

// Stand-in for Minecraft's item stack: an item and a count.
package net.minecraft.world.item;

public final class ItemStack {
    /**
     * One limit for every item here; the game takes the limit from each item.
     */
    public static final int MAX_STACK_SIZE = 64;
    private final Item item;
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    @Override
    public String toString() {
        return isEmpty() ? "nothing" : count + " " + item.getName().getString();
    }
}

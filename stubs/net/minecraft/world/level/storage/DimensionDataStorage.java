// Stand-in for Minecraft's per-dimension saved data storage: each SavedData lives in
// <data folder>/<name>.dat as gzip-compressed binary NBT, {"data": its compound, "DataVersion": n}.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import standin.Console;

public class DimensionDataStorage {
    private static final int DATA_VERSION = 3955;
    private final Path dataFolder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    /**
     * The cached data, else the data read from its file, else (no file, or a read that failed and
     * was logged) the factory's new data. What comes of it is cached; a constructor that throws
     * leaves nothing cached.
     */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) {
            return (T) cached;
        }
        T data = null;
        Path file = file(name);
        if (Files.exists(file)) {
            try {
                data = factory.deserializer().apply(NbtIo.readCompressed(file).getCompound("data"), null);
            } catch (IOException | RuntimeException failure) {
                Console.say("[log] Failed to load data " + name + ": " + failure);
            }
        }
        if (data == null) {
            data = factory.constructor().get();
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty data to its file (through a temporary file, so a failed write leaves the old one). */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) {
                return;
            }
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), null));
            root.putInt("DataVersion", DATA_VERSION);
            try {
                Files.createDirectories(dataFolder);
                Path temporary = dataFolder.resolve(name + ".dat.tmp");
                NbtIo.writeCompressed(root, temporary);
                Files.move(temporary, file(name), StandardCopyOption.REPLACE_EXISTING);
                data.setDirty(false);
            } catch (IOException failure) {
                Console.say("[log] Could not save data " + name + ": " + failure);
            }
        });
    }

    private Path file(String name) {
        return dataFolder.resolve(name + ".dat");
    }
}

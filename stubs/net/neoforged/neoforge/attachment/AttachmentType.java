// Stand-in for NeoForge's data attachment type: data kept on an entity, with a default value.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;

    private AttachmentType(Supplier<T> defaultValue) {
        this.defaultValue = defaultValue;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    public T defaultValue() {
        return defaultValue.get();
    }

    public record Builder<T>(Supplier<T> defaultValue) {
        public AttachmentType<T> build() {
            return new AttachmentType<>(defaultValue);
        }
    }
}

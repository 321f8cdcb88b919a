/*
 * Reads a player's public character name from the optional "cronicasrp" mod through reflection,
 * with no compile-time dependency on it. read must run on the server thread. Without the mod it
 * returns the account name as eligible. With the mod it fetches the attachment type (resolved once
 * and then cached), checks that the attached value is the expected record, and reads its created
 * and name accessors. Any failure in that path falls back to the account name marked as not
 * eligible.
 */
package pt.landavex.compat;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.attachment.AttachmentType;

import pt.landavex.domain.TitleLedger;

public final class ChroniclesBridge {

  /**
   * Cached once attachment() succeeds; volatile so that the unlocked fast-path read in
   * attachment() sees a fully published value.
   */
  private static volatile AttachmentType<Object> attachment;

  public record PublicProfile(String name, boolean eligible) {}

  private ChroniclesBridge() {}

  public static boolean loaded() {
    return ModList.get().isLoaded("cronicasrp");
  }

  public static PublicProfile read(ServerPlayer player) {
    if (player == null || player.getServer() == null || !player.getServer().isSameThread()) {
      throw new IllegalStateException("gui.landavex.invalid_request");
    }
    String fallback = player.getGameProfile().getName();
    if (!loaded()) {
      return new PublicProfile(fallback, true);
    }
    try {
      var value = player.getData(attachment());
      if (value == null || !value.getClass().getName().equals("pt.cronicasrp.domain.CharacterProfile") || !value.getClass().isRecord()) {
        throw new IllegalStateException();
      }
      Method created = getter(value.getClass(), "created", boolean.class);
      Method name = getter(value.getClass(), "name", String.class);
      // A profile that exists but has not been created yields the account name and is marked not
      // eligible.
      if (!(Boolean) created.invoke(value)) return new PublicProfile(fallback, false);
      String publicName = (String) name.invoke(value);
      if (publicName == null || publicName.isBlank() || publicName.length() > TitleLedger.CITIZEN_NAME_LIMIT || publicName.codePoints().anyMatch(Character::isISOControl)) {
        throw new IllegalStateException();
      }
      // The Citizen is built only so that any exception its constructor throws for this id and
      // name lands in the catch below and yields the ineligible fallback.
      new TitleLedger.Citizen(player.getUUID(), publicName, true);
      return new PublicProfile(publicName, true);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
      return new PublicProfile(fallback, false);
    }
  }

  /**
   * Accepts only a public, non-static accessor declared by owner itself, with the exact return
   * type and a record component of the same name and type; anything else raises
   * NoSuchMethodException.
   */
  private static Method getter(Class<?> owner, String name, Class<?> result) throws NoSuchMethodException {
    Method method = owner.getMethod(name);
    if (method.getReturnType() != result || Modifier.isStatic(method.getModifiers())
        || method.getDeclaringClass() != owner
        || Arrays.stream(owner.getRecordComponents()).noneMatch(entry -> entry.getName().equals(name) && entry.getType() == result)) {
      throw new NoSuchMethodException(name);
    }
    return method;
  }

  @SuppressWarnings("unchecked")
  private static AttachmentType<Object> attachment() throws ReflectiveOperationException {
    if (attachment != null) return attachment;
    synchronized (ChroniclesBridge.class) {
      if (attachment == null) {
        // Reads the static PROFILE field and expects a Supplier that yields an AttachmentType. On
        // failure nothing is cached, so the next call tries again.
        var value = Class.forName("pt.cronicasrp.ModAttachments").getField("PROFILE").get(null);
        if (!(value instanceof Supplier<?> supplier)
            || !(supplier.get() instanceof AttachmentType<?> type)) {
          throw new IllegalStateException();
        }
        attachment = (AttachmentType<Object>) type;
      }
      return attachment;
    }
  }
}

/*
 * Reflectively reads the current governor from the optional "realmcouncil" mod by following
 * CouncilData.get(server), then its state field, then the mandate field. Each step checks the
 * exact expected class, and data of the wrong shape throws an IllegalStateException carrying a
 * translation key. A mandate that is absent or not active at now yields null.
 */
package pt.landavex.compat;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

import pt.landavex.domain.TitleLedger;

public final class CouncilBridge {

  public record Governor(UUID id, String name) {}

  private CouncilBridge() {}

  public static boolean loaded() {
    return ModList.get().isLoaded("realmcouncil");
  }

  // Returns null when Council is absent or has no current mandate; throws when its data cannot be read.
  public static Governor governor(MinecraftServer server, long now) {
    if (!loaded()) return null;
    // These argument checks run only after the load check, so with the mod absent even a null
    // server returns null.
    if (server == null || !server.isSameThread() || now < 0) throw unavailable(null);
    try {
      Class<?> dataType = Class.forName("pt.realmcouncil.CouncilData");
      Class<?> stateType = Class.forName("pt.realmcouncil.domain.CouncilState");
      Class<?> mandateType = Class.forName("pt.realmcouncil.domain.CouncilState$Mandate");
      var data = dataType.getMethod("get", MinecraftServer.class).invoke(null, server);
      if (!dataType.isInstance(data)) throw unavailable(null);
      var state = dataType.getField("state").get(data);
      if (state == null || state.getClass() != stateType) throw unavailable(null);
      var mandate = stateType.getField("mandate").get(state);
      if (mandate == null) return null;
      if (mandate.getClass() != mandateType) throw unavailable(null);
      UUID owner = (UUID) mandateType.getField("playerId").get(mandate);
      long begins = mandateType.getField("beginsAt").getLong(mandate);
      long ends = mandateType.getField("endsAt").getLong(mandate);
      long sworn = mandateType.getField("claimedAt").getLong(mandate);
      // The mandate counts from its start (inclusive) until its end (exclusive).
      if (owner == null || begins < 0 || sworn <= 0 || sworn > now || begins > now || now >= ends) {
        return null;
      }
      Object raw = mandateType.getField("name").get(mandate);
      // A missing or unsafe name falls back to the player's UUID string instead of failing.
      String name = raw instanceof String text && safe(text) ? text : owner.toString();
      return new Governor(owner, name);
    } catch (ReflectiveOperationException | ClassCastException | LinkageError failure) {
      // Reflection, cast and linkage failures are rethrown under the same governor_unavailable
      // key, with the original error kept as the cause.
      throw unavailable(failure);
    }
  }

  /**
   * Applies the same name limits that ChroniclesBridge checks: not blank, at most
   * CITIZEN_NAME_LIMIT chars, and no ISO control characters.
   */
  private static boolean safe(String value) {
    return !value.isBlank()
        && value.length() <= TitleLedger.CITIZEN_NAME_LIMIT
        && value.codePoints().noneMatch(Character::isISOControl);
  }

  private static IllegalStateException unavailable(Throwable cause) {
    return new IllegalStateException("gui.landavex.governor_unavailable", cause);
  }
}

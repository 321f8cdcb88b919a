/*
 * Persists the TitleLedger and an optional steward UUID as SavedData in the overworld's data
 * storage under realm_titles. get must run on the server thread and creates empty data only when
 * no file exists on disk. load validates every key, tag type, list size and UUID before it builds
 * the ledger, and it wraps any failure in one error that tells the operator to preserve the file.
 * save writes format version 1 with three lists. replace and steward are the mutators; they mark
 * the data dirty and keep the steward inside the ledger's citizens.
 */
package pt.landavex.data;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import pt.landavex.domain.TitleLedger;

public final class TitleData extends SavedData {
  public static final String FILE_ID = "realm_titles";
  private TitleLedger ledger = new TitleLedger();
  /**
   * Null means no steward. When set, it must be a key of ledger.citizens(); steward(UUID) and
   * replace enforce this, and load passes through steward(UUID).
   */
  private UUID steward;

  public static TitleData get(MinecraftServer server) {
    requireThread(server);
    return server.overworld()
        .getDataStorage()
        .computeIfAbsent(
            new SavedData.Factory<>(
                () -> {
                  // An existing file that failed to load must not be replaced by empty data.
                  Path file =
                      server
                          .getWorldPath(LevelResource.ROOT)
                          .resolve("data/" + FILE_ID + ".dat");
                  // Files.notExists is false both when the file exists and when its existence
                  // cannot be determined, so either case refuses to create fresh data.
                  if (!Files.notExists(file)) {
                    throw corrupt(null);
                  }
                  TitleData data = new TitleData();
                  // Marked dirty so that a newly created world writes the file on its next save.
                  data.setDirty();
                  return data;
                },
                TitleData::load),
            FILE_ID);
  }

  public TitleLedger ledger() { return ledger; }
  public UUID steward() { return steward; }

  /**
   * Throws before any change if the new ledger lacks the current steward as a citizen, so the
   * steward invariant holds after every successful call.
   */
  public void replace(TitleLedger replacement) {
    Objects.requireNonNull(replacement, "replacement");
    if (steward != null && !replacement.citizens().containsKey(steward)) {
      throw corrupt(null);
    }
    ledger = replacement;
    setDirty();
  }

  /**
   * Only a known citizen can become steward; otherwise the call throws with a translation key and
   * leaves the steward unchanged.
   */
  public void steward(UUID player) {
    Objects.requireNonNull(player, "player");
    if (!ledger.citizens().containsKey(player)) {
      throw new IllegalStateException("gui.landavex.unknown_player");
    }
    steward = player;
    setDirty();
  }

  public static TitleData load(CompoundTag root, HolderLookup.Provider lookup) {
    try {
      // Any key outside the allowed set makes the data corrupt, and steward is the one optional
      // key.
      keys(root, Set.of("version","definitions","grants","citizens","steward"), Set.of("version","definitions","grants","citizens"));
      type(root,"version",CompoundTag.TAG_INT); if (root.getInt("version")!=1) throw corrupt(null);
      // Each list is capped by the matching TitleLedger limit; see list() for the element-type
      // rule.
      ListTag defs=list(root,"definitions",TitleLedger.MAX_DEFINITIONS), grants=list(root,"grants",TitleLedger.MAX_GRANTS), citizens=list(root,"citizens",TitleLedger.MAX_CITIZENS);
      List<TitleLedger.Definition> d=new ArrayList<>(defs.size()); List<TitleLedger.Grant> g=new ArrayList<>(grants.size()); List<TitleLedger.Citizen> c=new ArrayList<>(citizens.size());
      for(int i=0;i<defs.size();i++){CompoundTag r=defs.getCompound(i); exact(r,Set.of("id","name","description")); uuid(r,"id"); type(r,"name",CompoundTag.TAG_STRING); type(r,"description",CompoundTag.TAG_STRING); d.add(new TitleLedger.Definition(r.getUUID("id"),r.getString("name"),r.getString("description")));}
      for(int i=0;i<grants.size();i++){CompoundTag r=grants.getCompound(i); exact(r,Set.of("id","owner","titleId","grantedAt","expiresAt")); uuid(r,"id"); uuid(r,"owner"); uuid(r,"titleId"); type(r,"grantedAt",CompoundTag.TAG_LONG); type(r,"expiresAt",CompoundTag.TAG_LONG); g.add(new TitleLedger.Grant(r.getUUID("id"),r.getUUID("owner"),r.getUUID("titleId"),r.getLong("grantedAt"),r.getLong("expiresAt")));}
      // eligible is stored as a byte, and only 0 or 1 is accepted, so a value such as 2 is treated
      // as corruption instead of being read as true.
      for(int i=0;i<citizens.size();i++){CompoundTag r=citizens.getCompound(i); exact(r,Set.of("id","name","eligible")); uuid(r,"id"); type(r,"name",CompoundTag.TAG_STRING); type(r,"eligible",CompoundTag.TAG_BYTE); if(r.getByte("eligible")!=0&&r.getByte("eligible")!=1) throw corrupt(null); c.add(new TitleLedger.Citizen(r.getUUID("id"),r.getString("name"),r.getBoolean("eligible")));}
      // The steward goes through steward(UUID) so that the citizen check applies. setDirty(false)
      // then clears the flag that call set, because freshly loaded data already matches the file.
      TitleData data=new TitleData(); data.ledger=new TitleLedger(d,g,c); if(root.contains("steward")){uuid(root,"steward");data.steward(root.getUUID("steward"));data.setDirty(false);} return data;
    } catch (RuntimeException failure) { throw corrupt(failure); }
  }

  @Override
  public CompoundTag save(CompoundTag root, HolderLookup.Provider lookup) {
    // The steward key is removed when there is none, so the tag carries no leftover value.
    root.putInt("version",1); if(steward!=null)root.putUUID("steward",steward); else root.remove("steward");
    ListTag definitions=new ListTag(),grants=new ListTag(),citizens=new ListTag();
    for(TitleLedger.Definition r:ledger.definitions().values()){CompoundTag t=new CompoundTag();t.putUUID("id",r.id());t.putString("name",r.name());t.putString("description",r.description());definitions.add(t);}
    for(TitleLedger.Grant r:ledger.grants().values()){CompoundTag t=new CompoundTag();t.putUUID("id",r.id());t.putUUID("owner",r.owner());t.putUUID("titleId",r.titleId());t.putLong("grantedAt",r.grantedAt());t.putLong("expiresAt",r.expiresAt());grants.add(t);}
    for(TitleLedger.Citizen r:ledger.citizens().values()){CompoundTag t=new CompoundTag();t.putUUID("id",r.id());t.putString("name",r.name());t.putBoolean("eligible",r.eligible());citizens.add(t);}
    root.put("definitions",definitions); root.put("grants",grants); root.put("citizens",citizens); return root;
  }

  /**
   * Returns the named list only if it holds at most limit compounds. An empty list may report
   * element type END, so both an empty list and a list of compounds pass.
   */
  private static ListTag list(CompoundTag t,String key,int limit){if(!(t.get(key) instanceof ListTag l)||l.size()>limit||!(l.getElementType()==CompoundTag.TAG_COMPOUND||(l.isEmpty()&&l.getElementType()==CompoundTag.TAG_END)))throw corrupt(null);return l;}
  private static void type(CompoundTag t,String key,int type){if(t.getTagType(key)!=type)throw corrupt(null);}
  /**
   * UUIDs are stored as int-array tags, and hasUUID also requires the four-int length.
   */
  private static void uuid(CompoundTag t,String key){type(t,key,CompoundTag.TAG_INT_ARRAY);if(!t.hasUUID(key))throw corrupt(null);}
  private static void exact(CompoundTag t,Set<String> keys){keys(t,keys,keys);}
  /**
   * Rejects any key not in allowed and any key from required that is missing; exact passes the
   * same set for both.
   */
  private static void keys(CompoundTag t,Set<String> allowed,Set<String> required){if(!allowed.containsAll(t.getAllKeys())||!t.getAllKeys().containsAll(required))throw corrupt(null);}
  /**
   * Requires the server thread, so that SavedData access and mutation happen on that one thread.
   */
  private static void requireThread(MinecraftServer server){if(server==null||!server.isSameThread())throw new IllegalStateException("gui.landavex.invalid_request");}
  private static IllegalStateException corrupt(Throwable failure){return new IllegalStateException("Cannot read "+FILE_ID+".dat. Preserve this file and restore a world backup.",failure);}
}

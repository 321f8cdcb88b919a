/*
 * Keeps an immutable ledger of title definitions, citizens and the grants that tie a title to a
 * citizen. Methods that change it return `this` when nothing changes, or else build new
 * collections and pass them to the full constructor through `replacement`. That constructor
 * re-checks every invariant on each change: size limits, unique ids, unique case-insensitive
 * names, grants that point at known definitions and citizens, one grant per owner and title, and
 * at most 16 grants per owner. Times are non-negative millisecond values, and an `expiresAt` of 0
 * marks a grant that never expires. A failed check throws a `DomainException` with the matching
 * code.
 */
package pt.landavex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class TitleLedger {
	public static final int MAX_DEFINITIONS = 256;
	public static final int MAX_GRANTS_PER_OWNER = 16;
	public static final int MAX_GRANTS = 100_000;
	public static final int MAX_CITIZENS = 100_000;
	public static final int NAME_LIMIT = 48;
	public static final int DESCRIPTION_LIMIT = 256;
	public static final int CITIZEN_NAME_LIMIT = 64;
	public static final int MAX_DAYS = 365;
	public static final long DAY_MILLIS = 86_400_000L;

	private final Map<UUID, Definition> definitions;
	private final Map<UUID, Grant> grants;
	private final Map<UUID, Citizen> citizens;
	/**
	 * Per-owner index built by the constructor, with each list frozen by `List.copyOf`; an owner
	 * with no grants has no entry.
	 */
	private final Map<UUID, List<Grant>> grantsByOwner;

	public record Definition(UUID id, String name, String description) {
		public Definition {
			required(id);
			name = checkedText(name, NAME_LIMIT, false, "invalid_name");
			description = checkedText(description, DESCRIPTION_LIMIT, true, "invalid_description");
		}
	}

	public record Grant(UUID id, UUID owner, UUID titleId, long grantedAt, long expiresAt) {
		public Grant {
			required(id);
			required(owner);
			required(titleId);
			checkedTime(grantedAt);
			// A zero expiry means permanent; any other value must be strictly after `grantedAt`,
			// so equal times are rejected.
			if (expiresAt != 0L && expiresAt <= grantedAt) {
				throw error("invalid_expiry");
			}
		}

		/**
		 * A grant expiring at 1000 is active at now=999 and inactive at now=1000; a negative `now`
		 * throws `invalid_time`.
		 */
		public boolean activeAt(final long now) {
			checkedTime(now);
			return expiresAt == 0L || now < expiresAt;
		}
	}

	public record Citizen(UUID id, String name, boolean eligible) {
		public Citizen {
			required(id);
			name = checkedText(name, CITIZEN_NAME_LIMIT, false, "invalid_player_name");
		}
	}

	public record Snapshot(List<Definition> definitions, List<Grant> grants, List<Citizen> citizens) {
		public Snapshot {
			if (definitions == null || grants == null || citizens == null) {
				throw error("invalid_data");
			}
			definitions = List.copyOf(definitions);
			grants = List.copyOf(grants);
			citizens = List.copyOf(citizens);
		}
	}

	/**
	 * Key for the set that rejects a second grant of the same title to the same owner.
	 */
	private record OwnerTitle(UUID owner, UUID titleId) {
	}

	public TitleLedger() {
		this(List.of(), List.of(), List.of());
	}

	/**
	 * Definitions and citizens are loaded before grants because each grant is checked against the
	 * maps built from them; the size limits are checked before any element is read.
	 */
	public TitleLedger(final Collection<Definition> definitionValues, final Collection<Grant> grantValues,
			final Collection<Citizen> citizenValues) {
		if (definitionValues == null || grantValues == null || citizenValues == null) {
			throw error("invalid_data");
		}
		if (definitionValues.size() > MAX_DEFINITIONS) {
			throw error("definition_limit");
		}
		if (grantValues.size() > MAX_GRANTS) {
			throw error("grant_limit");
		}
		if (citizenValues.size() > MAX_CITIZENS) {
			throw error("citizen_limit");
		}
		final Map<UUID, Definition> nextDefinitions = new LinkedHashMap<>();
		// Case-insensitive set, so "Knight" and "knight" count as the same name and the second
		// throws `duplicate_name`.
		final Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (final Definition definition : definitionValues) {
			required(definition);
			if (nextDefinitions.putIfAbsent(definition.id(), definition) != null) {
				throw error("duplicate_definition");
			}
			if (!names.add(definition.name())) {
				throw error("duplicate_name");
			}
		}
		final Map<UUID, Citizen> nextCitizens = new LinkedHashMap<>();
		for (final Citizen citizen : citizenValues) {
			required(citizen);
			if (nextCitizens.putIfAbsent(citizen.id(), citizen) != null) {
				throw error("duplicate_citizen");
			}
		}
		// Insertion-ordered maps keep iteration and `snapshot()` order the same as the input order
		// across rebuilds.
		final Map<UUID, Grant> nextGrants = new LinkedHashMap<>();
		final Map<UUID, List<Grant>> nextGrantsByOwner = new HashMap<>();
		final Set<OwnerTitle> assignments = new HashSet<>();
		for (final Grant grant : grantValues) {
			required(grant);
			if (!nextDefinitions.containsKey(grant.titleId())) {
				throw error("unknown_definition");
			}
			if (!nextCitizens.containsKey(grant.owner())) {
				throw error("unknown_player");
			}
			if (nextGrants.putIfAbsent(grant.id(), grant) != null) {
				throw error("duplicate_grant");
			}
			// Expired grants still take the owner/title slot here; only `grant`,
			// `deleteDefinition` and `purgeExpired` drop them.
			if (!assignments.add(new OwnerTitle(grant.owner(), grant.titleId()))) {
				throw error("duplicate_assignment");
			}
			final List<Grant> ownerGrants = nextGrantsByOwner.computeIfAbsent(grant.owner(), id -> new ArrayList<>());
			// The size is checked before adding, so the 17th grant for one owner fails.
			if (ownerGrants.size() >= MAX_GRANTS_PER_OWNER) {
				throw error("owner_grant_limit");
			}
			ownerGrants.add(grant);
		}
		definitions = Collections.unmodifiableMap(nextDefinitions);
		grants = Collections.unmodifiableMap(nextGrants);
		citizens = Collections.unmodifiableMap(nextCitizens);
		nextGrantsByOwner.replaceAll((id, ownerGrants) -> List.copyOf(ownerGrants));
		grantsByOwner = Collections.unmodifiableMap(nextGrantsByOwner);
	}

	public Map<UUID, Definition> definitions() {
		return definitions;
	}

	public Map<UUID, Grant> grants() {
		return grants;
	}

	public Map<UUID, Citizen> citizens() {
		return citizens;
	}

	/**
	 * Returns lists in insertion order that can be passed back to the constructor to rebuild an
	 * equal ledger.
	 */
	public Snapshot snapshot() {
		return new Snapshot(List.copyOf(definitions.values()), List.copyOf(grants.values()),
				List.copyOf(citizens.values()));
	}

	public TitleLedger createDefinition(final UUID id, final String name, final String description) {
		// The record is built first, so bad text or a null id fails before the duplicate and limit
		// checks.
		final Definition definition = new Definition(id, name, description);
		if (definitions.containsKey(id)) {
			throw error("duplicate_definition");
		}
		if (definitions.size() >= MAX_DEFINITIONS) {
			throw error("definition_limit");
		}
		final Map<UUID, Definition> nextDefinitions = new LinkedHashMap<>(definitions);
		nextDefinitions.put(id, definition);
		return replacement(nextDefinitions.values(), grants.values(), citizens.values());
	}

	public TitleLedger editDefinition(final UUID id, final String name, final String description) {
		final Definition definition = new Definition(id, name, description);
		if (!definitions.containsKey(id)) {
			throw error("unknown_definition");
		}
		// Record equality means an identical edit returns the same instance; a rename that clashes
		// with another definition fails in the constructor with `duplicate_name`.
		if (definition.equals(definitions.get(id))) {
			return this;
		}
		final Map<UUID, Definition> nextDefinitions = new LinkedHashMap<>(definitions);
		nextDefinitions.put(id, definition);
		return replacement(nextDefinitions.values(), grants.values(), citizens.values());
	}

	public TitleLedger deleteDefinition(final UUID id, final long now) {
		required(id);
		checkedTime(now);
		if (!definitions.containsKey(id)) {
			throw error("unknown_definition");
		}
		// Any active grant of this title blocks deletion; expired ones do not.
		for (final Grant grant : grants.values()) {
			if (grant.titleId().equals(id) && grant.activeAt(now)) {
				throw error("definition_in_use");
			}
		}
		final Map<UUID, Definition> nextDefinitions = new LinkedHashMap<>(definitions);
		nextDefinitions.remove(id);
		// Expired grants of the removed title are dropped, because the constructor would otherwise
		// throw `unknown_definition` for them.
		final List<Grant> retainedGrants = grants.values().stream()
				.filter(grant -> !grant.titleId().equals(id)).toList();
		return replacement(nextDefinitions.values(), retainedGrants, citizens.values());
	}

	/**
	 * Works as an upsert: an unchanged citizen returns `this`, and the limit applies only to new
	 * ids. Replacing an existing key keeps its place in the insertion order.
	 */
	public TitleLedger observeCitizen(final UUID id, final String name, final boolean eligible) {
		final Citizen citizen = new Citizen(id, name, eligible);
		final Citizen previous = citizens.get(id);
		if (citizen.equals(previous)) {
			return this;
		}
		if (previous == null && citizens.size() >= MAX_CITIZENS) {
			throw error("citizen_limit");
		}
		final Map<UUID, Citizen> nextCitizens = new LinkedHashMap<>(citizens);
		nextCitizens.put(id, citizen);
		return replacement(definitions.values(), grants.values(), nextCitizens.values());
	}

	public TitleLedger grant(final UUID owner, final UUID titleId, final int days, final long now, final UUID grantId) {
		required(owner);
		required(titleId);
		required(grantId);
		checkedTime(now);
		if (days < 0 || days > MAX_DAYS) {
			throw error("invalid_days");
		}
		final Citizen citizen = citizens.get(owner);
		if (citizen == null) {
			throw error("unknown_player");
		}
		if (!citizen.eligible()) {
			throw error("ineligible_player");
		}
		if (!definitions.containsKey(titleId)) {
			throw error("unknown_definition");
		}
		if (grants.containsKey(grantId)) {
			throw error("duplicate_grant");
		}
		final long expiresAt;
		try {
			// Zero days gives a permanent grant; for example, days=7 and now=1000 give 1000 +
			// 604,800,000 = 604,801,000. `addExact` turns an overflowing sum from a very large
			// `now` into `invalid_expiry`.
			expiresAt = days == 0 ? 0L : Math.addExact(now, Math.multiplyExact(days, DAY_MILLIS));
		} catch (final ArithmeticException exception) {
			throw error("invalid_expiry");
		}
		final Grant assigned = new Grant(grantId, owner, titleId, now, expiresAt);
		// The rebuild drops every inactive grant in the ledger, not just this owner's. It also
		// drops the owner's existing grant of this title, so granting again replaces and renews
		// it.
		final List<Grant> nextGrants = new ArrayList<>();
		int ownerCount = 0;
		for (final Grant grant : grants.values()) {
			if (!grant.activeAt(now) || (grant.owner().equals(owner) && grant.titleId().equals(titleId))) {
				continue;
			}
			if (grant.owner().equals(owner)) {
				ownerCount++;
			}
			nextGrants.add(grant);
		}
		// Only the owner's other active titles are counted, so renewing one of 16 existing titles
		// passes, but a 17th distinct title fails.
		if (ownerCount >= MAX_GRANTS_PER_OWNER) {
			throw error("owner_grant_limit");
		}
		// Checked before the new grant is added, so the result holds at most `MAX_GRANTS`.
		if (nextGrants.size() >= MAX_GRANTS) {
			throw error("grant_limit");
		}
		nextGrants.add(assigned);
		return replacement(definitions.values(), nextGrants, citizens.values());
	}

	public TitleLedger revoke(final UUID grantId, final long now) {
		required(grantId);
		checkedTime(now);
		final Grant grant = grants.get(grantId);
		// An expired grant cannot be revoked, just like a missing one; purging removes it instead.
		if (grant == null || !grant.activeAt(now)) {
			throw error("stale_grant");
		}
		final Map<UUID, Grant> nextGrants = new LinkedHashMap<>(grants);
		nextGrants.remove(grantId);
		return replacement(definitions.values(), nextGrants.values(), citizens.values());
	}

	public List<Grant> activeGrants(final UUID owner, final long now) {
		required(owner);
		checkedTime(now);
		// An unknown owner yields an empty list rather than an error.
		return grantsByOwner.getOrDefault(owner, List.of()).stream().filter(grant -> grant.activeAt(now)).toList();
	}

	public TitleLedger purgeExpired(final long now) {
		checkedTime(now);
		final List<Grant> retainedGrants = grants.values().stream().filter(grant -> grant.activeAt(now)).toList();
		// Filtering only removes grants, so an equal size means none expired and the same instance
		// is returned.
		if (retainedGrants.size() == grants.size()) {
			return this;
		}
		return replacement(definitions.values(), retainedGrants, citizens.values());
	}

	private static TitleLedger replacement(final Collection<Definition> definitions, final Collection<Grant> grants,
			final Collection<Citizen> citizens) {
		return new TitleLedger(definitions, grants, citizens);
	}

	// Rejects untrimmed or overlong text, formatting codes, control, format, surrogate and separator characters.
	private static String checkedText(final String value, final int limit, final boolean allowBlank,
			final String code) {
		// Comparing with `strip()` rejects leading or trailing whitespace, so `allowBlank` only
		// admits the empty string, because a whitespace-only value fails the strip check. The
		// length is counted in UTF-16 chars.
		if (value == null || value.length() > limit || !value.equals(value.strip())
				|| (!allowBlank && value.isBlank())) {
			throw error(code);
		}
		// The loop steps by code point, so a valid surrogate pair is read as one character while a
		// lone surrogate reports type `SURROGATE` and is rejected.
		for (int offset = 0; offset < value.length();) {
			final int point = value.codePointAt(offset);
			final int type = Character.getType(point);
			if (point == '\u00A7' || Character.isISOControl(point)
					|| type == Character.FORMAT || type == Character.SURROGATE
					|| type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR) {
				throw error(code);
			}
			offset += Character.charCount(point);
		}
		return value;
	}

	private static void checkedTime(final long time) {
		if (time < 0L) {
			throw error("invalid_time");
		}
	}

	/**
	 * Returns its argument so it can also be used inline; null becomes `invalid_data`.
	 */
	private static <T> T required(final T value) {
		if (value == null) {
			throw error("invalid_data");
		}
		return value;
	}

	private static DomainException error(final String code) {
		return new DomainException(code);
	}
}

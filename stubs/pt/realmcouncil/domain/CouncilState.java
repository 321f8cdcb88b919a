// Stand-in for the companion mod realmcouncil (Council): the council's state, with the mandate of
// the governor in office, if any.
package pt.realmcouncil.domain;

import java.util.UUID;

public final class CouncilState {
    public Mandate mandate;

    public static final class Mandate {
        public UUID playerId;
        public long beginsAt;
        public long endsAt;
        public long claimedAt;
        public String name;

        public Mandate(UUID playerId, String name, long beginsAt, long endsAt, long claimedAt) {
            this.playerId = playerId;
            this.name = name;
            this.beginsAt = beginsAt;
            this.endsAt = endsAt;
            this.claimedAt = claimedAt;
        }
    }
}

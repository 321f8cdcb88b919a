// Stand-in for the companion mod cronicasrp (Chronicles): a player's character, not created until
// the player makes one with a public name.
package pt.cronicasrp.domain;

public record CharacterProfile(boolean created, String name) {
}

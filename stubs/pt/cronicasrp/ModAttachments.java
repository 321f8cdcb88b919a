// Stand-in for the companion mod cronicasrp (Chronicles): the player attachment that holds the
// character profile.
package pt.cronicasrp;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;
import pt.cronicasrp.domain.CharacterProfile;

public final class ModAttachments {
    private static final AttachmentType<CharacterProfile> TYPE =
            AttachmentType.builder(() -> new CharacterProfile(false, "")).build();
    public static final Supplier<AttachmentType<CharacterProfile>> PROFILE = () -> TYPE;

    private ModAttachments() {
    }
}

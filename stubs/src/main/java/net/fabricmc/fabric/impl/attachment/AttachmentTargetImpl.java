// Stand-in for Fabric API's AttachmentTargetImpl: an attachment target that hands out all of its attached values.
package net.fabricmc.fabric.impl.attachment;

import java.util.Map;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;

public interface AttachmentTargetImpl extends AttachmentTarget {
    default Map<AttachmentType<?>, ?> fabric_getAttachments() {
        return AttachmentRegistryImpl.attachments(this);
    }
}

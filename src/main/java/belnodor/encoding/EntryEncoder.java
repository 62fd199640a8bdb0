/*
 * Adapts BaseEntryEncoder to a SectionWriter. The constructor passes the owner's string, type,
 * field, method, proto, method-handle and call-site sections to the base, and encodeEntry hands
 * each entry back to owner.writeEntry together with this encoder.
 */
package belnodor.encoding;

import java.io.IOException;

public final class EntryEncoder extends BaseEntryEncoder {
    private SectionWriter owner;

    EntryEncoder(SectionWriter owner, DataWriter output, byte accessMarker) {
        this(owner, output);
    }

    private EntryEncoder(SectionWriter owner, DataWriter output) {
        super(output, owner.stringSection, owner.typeSection, owner.fieldSection, owner.methodSection,
                owner.protoSection, owner.methodHandleSection, owner.callSiteSection);
        this.owner = owner;
    }

    @Override
    protected final void encodeEntry(Object entry) throws IOException {
        this.owner.writeEntry(this, entry);
    }
}

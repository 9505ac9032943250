package com.renvivel.perfectlib.ph.database.ymk.makeup;

/**
 * What the SDK knows of a downloaded makeup (a look) besides its template: its guid, the look it
 * is mapped to, when it changed, its descriptor and how it was processed.
 */
public final class MakeupMetadata {
    private final String guid;
    private final String mappedLookGuid;
    private final long lastModified;
    private final Descriptor descriptor;
    private final String processInfo;

    public MakeupMetadata(String guid, String mappedLookGuid, long lastModified, String descriptor, String processInfo) {
        this.guid = guid;
        this.mappedLookGuid = mappedLookGuid;
        this.lastModified = lastModified;
        this.descriptor = new Descriptor(descriptor);
        this.processInfo = processInfo;
    }

    public String getGuid() {
        return guid;
    }

    public String getMappedLookGuid() {
        return mappedLookGuid;
    }

    public long getLastModified() {
        return lastModified;
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    public String getProcessInfo() {
        return processInfo;
    }

    public static final class Descriptor {
        public final String value;

        Descriptor(String value) {
            this.value = value;
        }
    }
}

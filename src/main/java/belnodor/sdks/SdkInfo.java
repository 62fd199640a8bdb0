package belnodor.sdks;

import java.util.Set;
import java.util.TreeSet;

import com.google.gson.annotations.SerializedName;

import belnodor.registry.PackageEntry;
import belnodor.registry.PackageRegistry;

/**
 * One SDK of the SDK list, as its JSON object gives it.
 */
public final class SdkInfo {
    @SerializedName("package")
    String packageName;
    String name;
    String uuid;
    Set<String> packages = new TreeSet<>();
    @SerializedName("adapter_id")
    String adapterId;
    String version;
    boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * An SDK without a name or a UUID cannot be reported.
     */
    public boolean isValid() {
        return name != null && !name.isEmpty() && uuid != null && !uuid.isEmpty();
    }

    /**
     * True once the scan has found classes of the SDK in the app.
     */
    public boolean isIncluded() {
        PackageEntry entry = PackageRegistry.getInstance().getEntry(packageName);
        return entry != null && !entry.getClasses().isEmpty();
    }

    public String getName() {
        return name;
    }

    public Set getPackages() {
        return packages;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAdapterId() {
        return adapterId;
    }

    public String getVersion() {
        return version;
    }
}

package belnodor.settings;

/**
 * The app's Application class as the manifest names it, and whether it is left alone.
 */
public final class AppSettings {
    private static AppSettings instance;
    private String applicationName;
    private boolean applicationSkipped = true;

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * A null name, an app without its own Application class, is always skipped.
     */
    public void setApplication(String applicationName, boolean skipped) {
        this.applicationName = applicationName;
        this.applicationSkipped = skipped || applicationName == null;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public boolean isApplicationSkipped() {
        return applicationSkipped;
    }
}

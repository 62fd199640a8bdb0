package belnodor.R;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import belnodor.util.SignatureUtils;

/**
 * The parts of an AndroidManifest.xml the wrapper reads: the Application class and the launcher
 * activity. Class names are resolved against the manifest's package.
 */
public final class ManifestInfo {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private String applicationName;
    private String mainActivity;

    public ManifestInfo(String manifestXml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(manifestXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            String pkg = root.getAttribute("package");
            NodeList applications = root.getElementsByTagName("application");
            if (applications.getLength() > 0) {
                applicationName = resolve(pkg, ((Element) applications.item(0)).getAttributeNS(ANDROID_NS, "name"));
            }
            NodeList activities = root.getElementsByTagName("activity");
            for (int i = 0; i < activities.getLength() && mainActivity == null; i++) {
                Element activity = (Element) activities.item(i);
                NodeList actions = activity.getElementsByTagName("action");
                for (int j = 0; j < actions.getLength(); j++) {
                    if ("android.intent.action.MAIN".equals(((Element) actions.item(j)).getAttributeNS(ANDROID_NS, "name"))) {
                        mainActivity = SignatureUtils.toInternalClassName(resolve(pkg, activity.getAttributeNS(ANDROID_NS, "name")));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the manifest", e);
        }
    }

    private static String resolve(String pkg, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        return name.startsWith(".") ? pkg + name : name.contains(".") ? name : pkg + "." + name;
    }

    /**
     * The dotted name of the Application class, or null when the manifest names none.
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * The internal name of the activity with the MAIN action, or null.
     */
    public String getMainActivity() {
        return mainActivity;
    }
}

// Example: the build-side calls a build makes before a wrap run, here against the stub server
// (see README.md). For each api key given it fetches the SDK key (SdkKeyRetrieveRunnable), then
// saves the run's properties file with the first key's SDK key (BaseWrapperProperties).
// Run: java -cp target/appwrapper.jar example/BuildServices.java <server url> <api key> ...
import com.safedk.infra.BaseWrapperProperties;
import com.safedk.infra.communication.SdkKeyRetrieveRunnable;

public class BuildServices {
    public static void main(String[] args) throws Exception {
        String url = args[0];
        String sdkKey = null;
        for (int i = 1; i < args.length; i++) {
            SdkKeyRetrieveRunnable retrieve = new SdkKeyRetrieveRunnable(url, args[i], 20 * 1000);
            retrieve.run();
            String key = retrieve.getSdkKey();
            System.out.println(args[i] + ": " + (key != null ? "SDK key " + key : "refused by the server"));
            if (i == 1) {
                sdkKey = key;
            }
        }
        BaseWrapperProperties properties = new BaseWrapperProperties(args[1], url, url, "false", "false",
                "false", "example/out/build", null);
        if (sdkKey != null) {
            properties.setProperty(BaseWrapperProperties.MAX_SDK_KEY, sdkKey);
        }
        System.out.println("properties saved to " + properties.saveAndGetPropertiesPath());
    }
}

/*
 * Holds endpoint settings read once from a Properties object: a mode of PROD, TEST or DEV picks
 * among built-in API and web hosts, while host properties override that choice and may carry their
 * own scheme. Schemes default to https. With null Properties nothing is read, and every getter
 * gives the PROD or default value.
 */
package approach.sdk;

import java.util.Properties;

public final class ApproachConfig {

    private String httpScheme = "http://";
    private String httpsScheme = "https://";

    private String prodApiHost = "api.sample.example";
    private String testApiHost = "staging-api.sample.example";
    private String devApiHost = "api.sample.example";
    private String authHost = "id.sample.example";
    private String prodWebHost = "web.sample.example";
    private String testWebHost = "staging-web.sample.example";
    private String devWebHost = "web.sample.example";

    // runtime environment
    private final String ENV_PROD = "PROD";
    private final String ENV_TEST = "TEST";
    private final String ENV_DEV = "DEV";
    private String enabledValue = "1";
    private String disabledValue = "0";
    /**
     * No setter touches this, so getTimeoutSeconds always returns 600.
     */
    private Integer timeoutSeconds = 600;

    // overridable
    private String apiSchemeOverride = null;
    private String webSchemeOverride = null;
    private String proxyHost = null;
    private String apiHostOverride = null;
    private String webHostOverride = null;
    private String proxyPort = null;
    private String appId = null;
    private String loggingSetting = null;
    private String mode = null;
    private String defaultReferer = null;

    public ApproachConfig(Properties config) {
        if(config == null) {
            return;
        }

        // Keys are looked up by these literal names; a missing key yields null, which leaves that
        // setting at its default.
        setMode(config.getProperty("CONFIG_KEY_MODE"));
        setAppId(config.getProperty("CONFIG_KEY_APPID"));
        setLogging(config.getProperty("CONFIG_KEY_LOGGING"));
        setApiHostOverride(config.getProperty("CONFIG_KEY_API_HOST"));
        setWebHostOverride(config.getProperty("CONFIG_KEY_WEB_HOST"));
        setDefaultReferer(config.getProperty("CONFIG_KEY_DEFAULT_REFERER"));
    }

    private void setMode(String mode) {
        if (mode == null) {
            this.mode = ENV_PROD;
            return;
        }

        // Only exact, case-sensitive matches are kept; any other value, such as "test", leaves
        // mode null, and getMode then falls back to PROD.
        if (mode.equals(ENV_PROD) ||
            mode.equals(ENV_TEST) ||
            mode.equals(ENV_DEV)) {
            this.mode = mode;
        }
    }

    public String getApiHost() {
        if(apiHostOverride != null) {
            return apiHostOverride;
        }
        else if(getMode().equals(ENV_TEST)) {
            return testApiHost;
        }
        else if(getMode().equals(ENV_DEV)) {
            return devApiHost;
        }
        else {
            return prodApiHost;
        }
    }

    public String getApiScheme() {
        // The scheme changes only when the host property carries one; otherwise https is used.
        if (apiSchemeOverride != null) {
            return apiSchemeOverride;
        }

        return httpsScheme;
    }

    public String getMode() {
        if(mode != null) {
            return mode;
        }

        // return default
        return ENV_PROD;
    }

    public String getWebHost() {
        if(webHostOverride != null) {
            return webHostOverride;
        }
        else if(getMode().equals(ENV_TEST)) {
            return testWebHost;
        }
        else if(getMode().equals(ENV_DEV)) {
            return devWebHost;
        }
        else {
            return prodWebHost;
        }
    }

    public String getWebScheme() {
        if (webSchemeOverride != null) {
            return webSchemeOverride;
        }

        return httpsScheme;
    }

    /**
     * A host given with its scheme ("http://127.0.0.1:8080") also overrides the scheme.
     */
    private void setApiHostOverride(String apiHost) {
        if (apiHost != null) {
            int schemeEnd = apiHost.indexOf("://");
            if (schemeEnd >= 0) {
                apiSchemeOverride = apiHost.substring(0, schemeEnd + 3);
                apiHost = apiHost.substring(schemeEnd + 3);
            }
            apiHostOverride = apiHost;
        }
    }

    private void setAppId(String appId) {
        this.appId = appId;
    }

    private void setLogging(String logging) {
        loggingSetting = logging;
    }

    private void setWebHostOverride(String webHost) {
        if (webHost != null) {
            // Splits the same way as the API host override, feeding getWebHost and getWebScheme.
            int schemeEnd = webHost.indexOf("://");
            if (schemeEnd >= 0) {
                webSchemeOverride = webHost.substring(0, schemeEnd + 3);
                webHost = webHost.substring(schemeEnd + 3);
            }
            webHostOverride = webHost;
        }
    }

    public String getAppId() {
        return this.appId;
    }

    public Integer getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setDefaultReferer(String referer) {
        this.defaultReferer = referer;
    }
}

package mp.lib.model;

/**
 * The web payment widget: the fallback when no SIM can pay (billing type "web", or a failed fetch
 * with the network up).
 */
public final class Widget {
    /** Set from the service XML's widget element; process-wide. */
    public static boolean enabled = true;

    private Widget() {
    }

    /** A service configuration that pays through the widget (billing type "web"). */
    public static ServiceConfig getServiceConfig(String serviceId, String appId) {
        ServiceConfig config = new ServiceConfig(serviceId, appId);
        config.setDcbFlag(3);
        return config;
    }
}

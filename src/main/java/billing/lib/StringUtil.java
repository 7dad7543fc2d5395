package billing.lib;

/**
 * Product names in the id format that payments are stored and looked up under.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Keeps letters, digits, '_', '-' and '.', with spaces turned into '_' and the rest dropped;
     * "Gold coins!" gives "Gold_coins". Null stays null, and an empty result means no valid id.
     */
    public static String toValidId(String name) {
        // Trimming first keeps edge spaces from becoming '_'. Spaces turn into '_' before the
        // filter runs, so they survive: " a b " gives "a_b".
        return name == null ? null : name.trim().replace(' ', '_').replaceAll("[^A-Za-z0-9_.\\-]", "");
    }
}

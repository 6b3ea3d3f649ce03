package settings;

/**
 * The app's ad settings, kept once MainActivity's onCreate has configured them.
 */
public class AdSettings {

    private static AdSettingsParams params;

    public static class AdSettingsParams {
        private final int first;
        private final int second;

        public AdSettingsParams(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }

    public static void configure(AdSettingsParams adSettingsParams) {
        params = adSettingsParams;
    }
}

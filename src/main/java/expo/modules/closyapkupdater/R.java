package expo.modules.closyapkupdater;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int daldalix_update_paths = 0x7f160001;
    }
}

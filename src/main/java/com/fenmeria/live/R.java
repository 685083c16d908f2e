package com.fenmeria.live;

public final class R {
    private R() {}

    public static final class layout {
        public static int launch = 2131230723, welcome = 2131230730;
        private layout() {}
    }
    public static final class id {
        public static int domain = 2131099696, use_official = 2131099724,
                official_domain = 2131099709, check_domain = 2131099693,
                welcome_root = 2131099725, lookup_status = 2131099704;
        private id() {}
    }
    public static final class array {
        public static int additional_trusted_origins = 2130837504;
        private array() {}
    }
    public static final class xml {
        public static int preview_shortcuts = 2131492865, shortcuts = 2131492866;
        private xml() {}
    }
    public static final class string {
        public static int asset_statements = 2131296257, open_home = 2131296266,
                change_home = 2131296258;
        private string() {}
    }
    public static final class drawable {
        public static int lfl_icon = 2131034114, official_button = 2131034127,
                custom_button = 2131034112, official_card = 2131034128;
        private drawable() {}
    }
    public static final class dimen {
        public static int welcome_width = 2130968600; private dimen() {}
    }
    public static final class style {
        public static int LflWelcomeButton = 2131361792,
                LflWelcomeTheme = 2131361793; private style() {}
    }
}

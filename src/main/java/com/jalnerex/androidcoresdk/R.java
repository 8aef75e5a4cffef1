package com.jalnerex.androidcoresdk;

public final class R {

    public static final class color {
        public static final int colorAccent = 2131623978;
        public static final int colorPrimary = 2131623979;
        public static final int colorPrimaryDark = 2131623980;
    }

    public static final class drawable {
        public static final int app_icon = 2130837587;
        public static final int gradient = 2130837715;
        public static final int notif_go = 2130837894;
    }

    public static final class id {
        public static final int notification_expanded_background = 2131755237;
        public static final int notification_expanded_icon = 2131755238;
        public static final int notification_expanded_subtitle = 2131755241;
        public static final int notification_expanded_title = 2131755240;
        public static final int notification_title = 2131755236;
        public static final int textcontainer = 2131755239;
    }

    public static final class layout {
        public static final int custom_notification = 2130968614;
        public static final int custom_notification_expanded = 2130968615;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }

    public static final class string {
        public static final int app_name = 2131296390;
        public static final int endpoint = 2131296403;
        public static final int freshchatappid = 2131296483;
        public static final int freshchatappkey = 2131296484;
    }

    public static final class style {
        public static final int AppCompatAlertDialogStyle = 2131427394;
    }
}

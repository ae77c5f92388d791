package com.gardavan;

public final class R {

    public static final class string {
        public static final int app_name = 2131230785;
        public static final int common_google_play_services_unknown_issue = 2131230764;
    }


    public static final class integer {
        public static final int google_play_services_version = 2131492868;
    }

    public static final class attr {
        public static final int circleCrop = 2130772171;
        public static final int imageAspectRatio = 2130772170;
        public static final int imageAspectRatioAdjust = 2130772169;
    }

    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 2;

        public static final int LoadingImageView_imageAspectRatio = 1;

        public static final int LoadingImageView_imageAspectRatioAdjust = 0;

        public static final int[] LoadingImageView = {
                R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio,
                R.attr.circleCrop
        };
    }

    public static final class id {
        public static final int adjust_height = 2131623973;
        public static final int adjust_width = 2131623974;
        public static final int none = 2131623951;
    }

    public static final class raw {

    }

    public static final class dimen {

    }

    public static final class color {

    }

    public static final class bool {

    }
}

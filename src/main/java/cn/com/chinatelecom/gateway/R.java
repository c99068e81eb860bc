package cn.com.chinatelecom.gateway;

public final class R {
    public static final class styleable {
        public static int[] custom_button_style = com.dortefen.xxzl.ianus.R.styleable.custom_button_style;
        public static int custom_button_style_buttonBackground = com.dortefen.xxzl.ianus.R.styleable.custom_button_style_buttonBackground;
        public static int custom_button_style_buttonHeight = com.dortefen.xxzl.ianus.R.styleable.custom_button_style_buttonHeight;
        public static int custom_button_style_buttonText = com.dortefen.xxzl.ianus.R.styleable.custom_button_style_buttonText;
        public static int custom_button_style_buttonTextColor = com.dortefen.xxzl.ianus.R.styleable.custom_button_style_buttonTextColor;
        public static int custom_button_style_buttonTextSize = com.dortefen.xxzl.ianus.R.styleable.custom_button_style_buttonTextSize;
        public static int custom_button_style_buttonWidth = com.dortefen.xxzl.ianus.R.styleable.custom_button_style_buttonWidth;
        public static int custom_button_style_textViewColor = com.dortefen.xxzl.ianus.R.styleable.custom_button_style_textViewColor;
        public static int custom_button_style_textViewSize = com.dortefen.xxzl.ianus.R.styleable.custom_button_style_textViewSize;
        public static int custom_button_style_textViewVisibility = com.dortefen.xxzl.ianus.R.styleable.custom_button_style_textViewVisibility;
    }

    public static final class string {
        public static int app_name = com.dortefen.xxzl.ianus.R.string.app_name;
    }

    public static final class layout {
        public static int custom_button = com.dortefen.xxzl.ianus.R.layout.custom_button;
        public static int master_head = com.dortefen.xxzl.ianus.R.layout.master_head;
    }

    public static final class id {
        public static int bt = com.dortefen.xxzl.ianus.R.id.bt;
        public static int rl_top_head = com.dortefen.xxzl.ianus.R.id.rl_top_head;
        public static int top_left_back = com.dortefen.xxzl.ianus.R.id.top_left_back;
        public static int top_right = com.dortefen.xxzl.ianus.R.id.top_right;
        public static int top_title = com.dortefen.xxzl.ianus.R.id.top_title;
        public static int tv = com.dortefen.xxzl.ianus.R.id.tv;
    }

    public static final class drawable {
        public static int back_icon = com.dortefen.xxzl.ianus.R.drawable.back_icon;
        public static int bt_clicked = com.dortefen.xxzl.ianus.R.drawable.bt_clicked;
        public static int bt_unclicked = com.dortefen.xxzl.ianus.R.drawable.bt_unclicked;
        public static int btn_selector = com.dortefen.xxzl.ianus.R.drawable.btn_selector;
        public static int ctasdk_progress_bar_gradient = com.dortefen.xxzl.ianus.R.drawable.ctasdk_progress_bar_gradient;
        public static int rl_top_head_bg = com.dortefen.xxzl.ianus.R.drawable.rl_top_head_bg;
    }

    public static final class color {
        public static int black = com.dortefen.xxzl.ianus.R.color.black;
        public static int default_tv_color = com.dortefen.xxzl.ianus.R.color.default_tv_color;
        public static int headerRightTitleTextColor = com.dortefen.xxzl.ianus.R.color.headerRightTitleTextColor;
        public static int line_gray = com.dortefen.xxzl.ianus.R.color.line_gray;
        public static int white = com.dortefen.xxzl.ianus.R.color.white;
    }

    public static final class attr {
        public static int buttonBackground = com.dortefen.xxzl.ianus.R.attr.buttonBackground;
        public static int buttonHeight = com.dortefen.xxzl.ianus.R.attr.buttonHeight;
        public static int buttonText = com.dortefen.xxzl.ianus.R.attr.buttonText;
        public static int buttonTextColor = com.dortefen.xxzl.ianus.R.attr.buttonTextColor;
        public static int buttonTextSize = com.dortefen.xxzl.ianus.R.attr.buttonTextSize;
        public static int buttonWidth = com.dortefen.xxzl.ianus.R.attr.buttonWidth;
        public static int textViewColor = com.dortefen.xxzl.ianus.R.attr.textViewColor;
        public static int textViewSize = com.dortefen.xxzl.ianus.R.attr.textViewSize;
        public static int textViewVisibility = com.dortefen.xxzl.ianus.R.attr.textViewVisibility;
    }
}

package org.allebex.t10;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int font_size_list=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int ad=0x7f070006;
        public static final int background=0x7f070008;
        public static final int bookPager=0x7f070002;
        public static final int bookStatus=0x7f070003;
        public static final int bookStatusBookName=0x7f070005;
        public static final int bookStatusProgress=0x7f070004;
        public static final int container=0x7f070000;
        public static final int fontSize=0x7f07000b;
        public static final int guide=0x7f070007;
        public static final int loadingMessage=0x7f070001;
        public static final int radioButton=0x7f07000a;
        public static final int text=0x7f070009;
        public static final int theme=0x7f07000c;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int theme_dialog_item=0x7f030001;
    }
    public static final class menu {
        public static final int reader=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int font_size=0x7f040001;
        public static final int help=0x7f040003;
        public static final int next_page=0x7f040006;
        public static final int previous_page=0x7f040005;
        public static final int processing=0x7f040004;
        public static final int show_menu=0x7f040007;
        public static final int theme=0x7f040002;
        public static final int theme_sample=0x7f040008;
    }
}

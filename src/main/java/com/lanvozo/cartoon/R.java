package com.lanvozo.cartoon;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int theme=0x7f050000;
        public static final int theme_id=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int folder=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int loading=0x7f020002;
        public static final int pic=0x7f020003;
        public static final int unknow=0x7f020004;
    }
    public static final class id {
        public static final int color=0x7f08001b;
        public static final int comic_name=0x7f080000;
        public static final int comic_now=0x7f080001;
        public static final int end=0x7f08001a;
        public static final int fc_list=0x7f080012;
        public static final int fc_title=0x7f080010;
        public static final int fc_up=0x7f080011;
        public static final int fileitem_date=0x7f080015;
        public static final int fileitem_icon=0x7f080013;
        public static final int fileitem_name=0x7f080014;
        public static final int fileitem_size=0x7f080016;
        public static final int imagewatch=0x7f080017;
        public static final int info_addtomycomic=0x7f080007;
        public static final int info_all=0x7f080006;
        public static final int info_icon=0x7f080003;
        public static final int info_info=0x7f080005;
        public static final int info_msg=0x7f080004;
        public static final int info_name=0x7f080002;
        public static final int info_ref=0x7f080008;
        public static final int item_simple_text=0x7f080018;
        public static final int hot=0x7f080019;
        public static final int main_list=0x7f08001d;
        public static final int moredownload=0x7f080009;
        public static final int mycomic=0x7f08001c;
        public static final int popmain=0x7f08000a;
        public static final int read_image=0x7f08000b;
        public static final int read_pop=0x7f08000e;
        public static final int read_down=0x7f08000d;
        public static final int read_page=0x7f08000f;
        public static final int read_up=0x7f08000c;
        public static final int search_search1=0x7f08001f;
        public static final int search_search2=0x7f080020;
        public static final int search_text=0x7f08001e;
        public static final int search_down=0x7f080021;
        public static final int search_result=0x7f080022;
    }
    public static final class layout {
        public static final int comic_item=0x7f030000;
        public static final int comicinfo=0x7f030001;
        public static final int comicread=0x7f030002;
        public static final int filechoose=0x7f030003;
        public static final int filelist_item=0x7f030004;
        public static final int imagewatch=0x7f030005;
        public static final int item_simple=0x7f030006;
        public static final int main=0x7f030007;
        public static final int search=0x7f030008;
        public static final int tab=0x7f030009;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}

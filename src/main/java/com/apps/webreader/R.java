package com.apps.webreader;

public final class R {
    public static final class anim {
        public static final int slide_in_right=0x7f040000;
        public static final int slide_out_left=0x7f040001;
    }
    public static final class array {
        public static final int caching_name_array=0x7f060002;
        public static final int font_size_array=0x7f060000;
        public static final int orientation_name_array=0x7f060001;
        public static final int reading_color_name_array=0x7f060003;
        public static final int scrolling_method_name_array=0x7f060004;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int feature_pbt=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int left_right_transition=0x7f020002;
        public static final int lefthandle=0x7f020003;
        public static final int logo=0x7f020004;
        public static final int logo_pbt=0x7f020005;
        public static final int newimage=0x7f020006;
        public static final int preview=0x7f020007;
        public static final int righthandle=0x7f020008;
        public static final int updated=0x7f020009;
    }
    public static final class id {
        public static final int addview=0x7f09001a;
        public static final int bookmark_page=0x7f09000b;
        public static final int cancel=0x7f090024;
        public static final int category_spinner=0x7f090006;
        public static final int character1_spinner=0x7f090011;
        public static final int character2_spinner=0x7f090012;
        public static final int content=0x7f090003;
        public static final int contentlayout=0x7f090004;
        public static final int curpos=0x7f090020;
        public static final int desc=0x7f090016;
        public static final int drawer=0x7f090001;
        public static final int fixall=0x7f09002e;
        public static final int fromchapter=0x7f090025;
        public static final int genre_spinner=0x7f09000e;
        public static final int gotochapter=0x7f090031;
        public static final int gotopage=0x7f090032;
        public static final int group=0x7f09002d;
        public static final int handle=0x7f090002;
        public static final int language_spinner=0x7f090007;
        public static final int length_spinner=0x7f090010;
        public static final int library_list=0x7f09001b;
        public static final int list_select_spinner=0x7f09000a;
        public static final int main=0x7f090028;
        public static final int main_layout=0x7f09001c;
        public static final int main_menu_list=0x7f09001e;
        public static final int maxpos=0x7f090021;
        public static final int minpos=0x7f09001f;
        public static final int newstory=0x7f090017;
        public static final int next=0x7f090030;
        public static final int ok=0x7f090023;
        public static final int pageseek=0x7f090022;
        public static final int prev=0x7f09002f;
        public static final int preview=0x7f090018;
        public static final int rating_spinner=0x7f09000f;
        public static final int reset_search_button=0x7f090008;
        public static final int review=0x7f090033;
        public static final int search_button=0x7f090009;
        public static final int search_results_list=0x7f090000;
        public static final int search_title=0x7f09000c;
        public static final int sections_spinner=0x7f090005;
        public static final int sort=0x7f09002c;
        public static final int sort_spinner=0x7f09000d;
        public static final int status_spinner=0x7f090013;
        public static final int text=0x7f090015;
        public static final int text_story=0x7f09002a;
        public static final int text_switch=0x7f090029;
        public static final int tochapter=0x7f090026;
        public static final int updateall=0x7f09002b;
        public static final int updated=0x7f090019;
        public static final int verse_spinner=0x7f090014;
        public static final int versionText=0x7f09001d;
        public static final int words_spinner=0x7f090027;
    }
    public static final class layout {
        public static final int author_search=0x7f030000;
        public static final int fanfiction_browse=0x7f030001;
        public static final int item_library=0x7f030002;
        public static final int item_main_menu=0x7f030003;
        public static final int item_story_search=0x7f030004;
        public static final int item_story_view=0x7f030005;
        public static final int library=0x7f030006;
        public static final int main=0x7f030007;
        public static final int page_seeker_dialog=0x7f030008;
        public static final int searchmark_browse=0x7f030009;
        public static final int select_chapter_range_dialog=0x7f03000a;
        public static final int story_search=0x7f03000b;
        public static final int story_view=0x7f03000c;
        public static final int web_story_view=0x7f03000d;
    }
    public static final class menu {
        public static final int library_menu=0x7f080000;
        public static final int story_view_menu=0x7f080001;
        public static final int web_story_view_menu=0x7f080002;
    }
    public static final class string {
        public static final int admobid=0x7f07000f;
        public static final int app_name=0x7f070001;
        public static final int bookmark_page=0x7f070007;
        public static final int bookmarked=0x7f070006;
        public static final int byid=0x7f07000d;
        public static final int category_prompt=0x7f070011;
        public static final int char1_prompt=0x7f070019;
        public static final int char2_prompt=0x7f07001a;
        public static final int exit=0x7f07001c;
        public static final int exportstories=0x7f07001e;
        public static final int fanfiction_browse=0x7f070005;
        public static final int genre_prompt=0x7f070013;
        public static final int hello=0x7f070000;
        public static final int importstories=0x7f07001f;
        public static final int language_prompt=0x7f070014;
        public static final int length_prompt=0x7f070018;
        public static final int library=0x7f070009;
        public static final int list_select=0x7f07000a;
        public static final int name=0x7f07001d;
        public static final int page=0x7f07000e;
        public static final int rating_prompt=0x7f070012;
        public static final int reset_search=0x7f070008;
        public static final int resumereading=0x7f070020;
        public static final int search=0x7f070003;
        public static final int search_by_author=0x7f070004;
        public static final int search_hint=0x7f070002;
        public static final int sections_prompt=0x7f070010;
        public static final int settings=0x7f07000b;
        public static final int sort_prompt=0x7f070017;
        public static final int status_prompt=0x7f070015;
        public static final int updates=0x7f07000c;
        public static final int verse_prompt=0x7f07001b;
        public static final int words_prompt=0x7f070016;
    }
    public static final class xml {
        public static final int preferences=0x7f050000;
        public static final int searchable=0x7f050001;
    }
}

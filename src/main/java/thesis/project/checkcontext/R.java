package thesis.project.checkcontext;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int button=0x7f020000;
        public static final int child_bg=0x7f020001;
        public static final int group_selector=0x7f020002;
        public static final int header=0x7f020003;
        public static final int humidity=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int item_bg=0x7f020006;
        public static final int item_bg_hover=0x7f020007;
        public static final int led=0x7f020008;
        public static final int light=0x7f020009;
        public static final int menu_more=0x7f02000a;
        public static final int offline=0x7f02000b;
        public static final int online=0x7f02000c;
        public static final int plus_button=0x7f02000d;
        public static final int temperature=0x7f02000e;
    }
    public static final class id {
        public static final int add=0x7f070017;
        public static final int apps_spinner=0x7f07000f;
        public static final int avg=0x7f070005;
        public static final int connection=0x7f070008;
        public static final int connection_icon=0x7f070009;
        public static final int count=0x7f070004;
        public static final int data=0x7f070000;
        public static final int delete=0x7f070016;
        public static final int empty=0x7f07000b;
        public static final int header=0x7f070006;
        public static final int icon=0x7f070002;
        public static final int list=0x7f07000a;
        public static final int location_field=0x7f07000d;
        public static final int location_text=0x7f070014;
        public static final int max_field=0x7f070012;
        public static final int min_field=0x7f070011;
        public static final int reactionType_text=0x7f070015;
        public static final int reactions=0x7f070007;
        public static final int rtype_spinner=0x7f07000e;
        public static final int time=0x7f070001;
        public static final int type=0x7f070003;
        public static final int type_field=0x7f07000c;
        public static final int type_text=0x7f070013;
        public static final int value_field=0x7f070010;
    }
    public static final class layout {
        public static final int children=0x7f030000;
        public static final int group=0x7f030001;
        public static final int main=0x7f030002;
        public static final int profile=0x7f030003;
        public static final int reaction_item=0x7f030004;
        public static final int reactions_layout=0x7f030005;
        public static final int single_item=0x7f030006;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int applicationPrompt=0x7f050010;
        public static final int apps_spinner=0x7f050007;
        public static final int avg=0x7f050002;
        public static final int connectionState=0x7f050003;
        public static final int empty=0x7f050004;
        public static final int location_field=0x7f050006;
        public static final int max_field=0x7f05000a;
        public static final int min_field=0x7f050009;
        public static final int notification=0x7f050008;
        public static final int profile=0x7f050011;
        public static final int reactionPrompt=0x7f05000e;
        public static final int reaction_field=0x7f05000c;
        public static final int reactions=0x7f05000d;
        public static final int title_main_activity=0x7f050001;
        public static final int typePrompt=0x7f05000f;
        public static final int type_field=0x7f050005;
        public static final int value_field=0x7f05000b;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
    public static final class xml {
        public static final int custom_taxonomy=0x7f040000;
        public static final int profile=0x7f040001;
        public static final int taxonomy=0x7f040002;
    }
}

package cn.dradaria.neoshare;

// Generated resource identifiers; this class holds the animation resource IDs.
public final class R {

    public static final class anim {
        public static final int anim_rotate = 0x7f040000;
        public static final int comment_sending = 0x7f040001;
        public static final int count_down_exit = 0x7f040002;
        public static final int feedlist_more_dialog_enter_animation = 0x7f040003;
        public static final int feedlist_more_dialog_exit_animation = 0x7f040004;
        public static final int follow_animation = 0x7f040005;
        public static final int lsq_accelerate_decelerate = 0x7f040006;
        public static final int lsq_accelerate_interpolator = 0x7f040007;
        public static final int lsq_decelerate_interpolator = 0x7f040008;
        public static final int lsq_empty = 0x7f040009;
        public static final int lsq_fade_in = 0x7f04000a;
        public static final int lsq_fade_out = 0x7f04000b;
        public static final int lsq_flip_left_in = 0x7f04000c;
        public static final int lsq_flip_left_out = 0x7f04000d;
        public static final int lsq_flip_right_in = 0x7f04000e;
        public static final int lsq_flip_right_out = 0x7f04000f;
        public static final int lsq_pull_in = 0x7f040010;
        public static final int lsq_pull_out = 0x7f040011;
        public static final int lsq_pull_sub_y_out = 0x7f040012;
        public static final int lsq_pull_y_in = 0x7f040013;
        public static final int lsq_pull_y_out = 0x7f040014;
        public static final int lsq_push_bottom_in = 0x7f040015;
        public static final int lsq_push_bottom_out = 0x7f040016;
        public static final int lsq_push_in = 0x7f040017;
        public static final int lsq_push_out = 0x7f040018;
        public static final int lsq_push_sub_y_in = 0x7f040019;
        public static final int lsq_push_y_in = 0x7f04001a;
        public static final int lsq_push_y_out = 0x7f04001b;
        public static final int lsq_scale_in = 0x7f04001c;
        public static final int lsq_scale_out = 0x7f04001d;
        public static final int lsq_throw_right_in = 0x7f04001e;
        public static final int lsq_throw_right_out = 0x7f04001f;
        public static final int lsq_turn_back = 0x7f040020;
        public static final int lsq_turn_front = 0x7f040021;
        public static final int nubia_activity_close_enter = 0x7f040022;
        public static final int nubia_activity_close_exit = 0x7f040023;
        public static final int nubia_activity_open_enter = 0x7f040024;
        public static final int nubia_activity_open_exit = 0x7f040025;
        public static final int nubia_task_close_enter = 0x7f040026;
        public static final int nubia_task_close_exit = 0x7f040027;
        public static final int nubia_task_open_enter = 0x7f040028;
        public static final int nubia_task_open_exit = 0x7f040029;
        public static final int on_screen_hint_enter = 0x7f04002a;
        public static final int on_screen_hint_exit = 0x7f04002b;
        public static final int player_out = 0x7f04002c;
        public static final int push_bottom_in = 0x7f04002d;
        public static final int push_bottom_out = 0x7f04002e;
        public static final int slide_in_from_bottom = 0x7f04002f;
        public static final int slide_in_from_right = 0x7f040030;
        public static final int slide_in_from_top = 0x7f040031;
        public static final int slide_in_left = 0x7f040032;
        public static final int slide_in_right = 0x7f040033;
        public static final int slide_out_left = 0x7f040034;
        public static final int slide_out_right = 0x7f040035;
        public static final int slide_out_to_bottom = 0x7f040036;
        public static final int slide_out_to_right = 0x7f040037;
        public static final int slide_out_to_top = 0x7f040038;
        public static final int splash_fade_in = 0x7f040039;
        public static final int splash_fade_out = 0x7f04003a;
        public static final int video_loading = 0x7f04003b;
    }
}

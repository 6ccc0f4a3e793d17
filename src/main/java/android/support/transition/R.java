package android.support.transition;

public final class R {
	public static final class id {
		public static final int action_container = 2131296279;
		public static final int action_divider = 2131296283;
		public static final int action_image = 2131296287;
		public static final int action_text = 2131296301;
		public static final int actions = 2131296303;
		public static final int async = 2131296360;
		public static final int blocking = 2131296409;
		public static final int chronometer = 2131296494;
		public static final int forever = 2131296849;
		public static final int ghost_view = 2131296943;
		public static final int icon = 2131296999;
		public static final int icon_group = 2131297003;
		public static final int info = 2131297023;
		public static final int italic = 2131297053;
		public static final int line1 = 2131297098;
		public static final int line3 = 2131297099;
		public static final int normal = 2131297252;
		public static final int notification_background = 2131297262;
		public static final int notification_main_column = 2131297264;
		public static final int notification_main_column_container = 2131297265;
		public static final int parent_matrix = 2131297353;
		public static final int right_icon = 2131297588;
		public static final int right_side = 2131297591;
		public static final int save_image_matrix = 2131297669;
		public static final int save_non_transition_alpha = 2131297670;
		public static final int save_scale_type = 2131297671;
		public static final int tag_transition_group = 2131297954;
		public static final int text = 2131297957;
		public static final int text2 = 2131297958;
		public static final int time = 2131297990;
		public static final int title = 2131298009;
		public static final int transition_current_scene = 2131298058;
		public static final int transition_layout_save = 2131298059;
		public static final int transition_position = 2131298060;
		public static final int transition_scene_layoutid_cache = 2131298061;
		public static final int transition_transform = 2131298062;
	}
}

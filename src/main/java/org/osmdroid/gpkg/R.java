package org.osmdroid.gpkg;

/**
 * Main R class
 */
public final class R {

	/**
	 * private constructor
	 */
	private R() {
    }

	/**
	 * string definitions
	 */
	public static final class string {

		/**
		 * private constructor
		 */
		private string() {
        }

		public static final int geopackage_db_rollback_suffix = 0x7f0f00ae;

		public static final int app_name = 0x7f0f003d;

		public static final int first_fix_message = 0x7f0f00a1;

		public static final int format_distance_meters = 0x7f0f00a6;

		public static final int format_distance_kilometers = 0x7f0f00a5;

		public static final int format_distance_feet = 0x7f0f00a4;

		public static final int format_distance_miles = 0x7f0f00a7;

		public static final int format_distance_nautical_miles = 0x7f0f00a8;

		public static final int offline = 0x7f0f0105;

		public static final int base = 0x7f0f004a;

		public static final int base_nl = 0x7f0f004b;

		public static final int bing = 0x7f0f004d;

		public static final int snapshot = 0x7f0f0164;

		public static final int cyclemap = 0x7f0f0074;

		public static final int fiets_nl = 0x7f0f009c;

		public static final int hills = 0x7f0f00c0;

		public static final int mapbox = 0x7f0f00e4;

		public static final int mapnik = 0x7f0f00e6;

		public static final int mapquest_aerial = 0x7f0f00e7;

		public static final int mapquest_osm = 0x7f0f00e8;

		public static final int public_transport = 0x7f0f012c;

		public static final int topo = 0x7f0f0189;

		public static final int states = 0x7f0f0169;

		public static final int unknown = 0x7f0f0193;

		public static final int map_mode = 0x7f0f00e3;

		public static final int compass = 0x7f0f006a;

		public static final int samples = 0x7f0f013d;

		public static final int roads_nl = 0x7f0f0139;

		public static final int about = 0x7f0f002a;

		public static final int about_message = 0x7f0f002b;

		public static final int tile_generator_variable_x = 0x7f0f017d;

		public static final int tile_generator_variable_y = 0x7f0f017e;

		public static final int tile_generator_variable_z = 0x7f0f017f;

		public static final int tile_generator_variable_min_lat = 0x7f0f017b;

		public static final int tile_generator_variable_max_lat = 0x7f0f0179;

		public static final int tile_generator_variable_min_lon = 0x7f0f017c;

		public static final int tile_generator_variable_max_lon = 0x7f0f017a;

		public static final int my_location = 0x7f0f00f0;

		public static final int feature_tiles_compress_format = 0x7f0f0097;

		public static final int feature_tiles_line_stroke_width = 0x7f0f0098;

		public static final int feature_tiles_point_radius = 0x7f0f0099;

		public static final int feature_tiles_polygon_stroke_width = 0x7f0f009a;

		public static final int set_mode_offline = 0x7f0f0155;

		public static final int set_mode_online = 0x7f0f0156;

		public static final int set_mode_show_me = 0x7f0f0157;

		public static final int set_mode_hide_me = 0x7f0f0154;
		
	}

	/**
	 * Drawable definitions
	 */
	public static final class drawable {

		/**
		 * private constructor
		 */
		private drawable() {
        }

		public static final int bonuspack_bubble = 0x7f070066;

		public static final int btn_moreinfo = 0x7f070069;

		public static final int marker_default = 0x7f07017f;

		public static final int marker_default_focused_base = 0x7f070180;

		public static final int moreinfo_arrow = 0x7f070185;

		public static final int moreinfo_arrow_pressed = 0x7f070186;

		public static final int person = 0x7f0701aa;

		public static final int ic_menu_mylocation = 0x7f07013e;

		public static final int ic_menu_compass = 0x7f070139;

		public static final int ic_menu_offline = 0x7f07013f;

		public static final int ic_menu_mapmode = 0x7f07013d;
		
		public static final int zoom_in = 0x7f0701c7;
		
		public static final int zoom_out = 0x7f0701c8;
		
		public static final int sharp_add_black_36 = 0x7f0701b7;
		
		public static final int sharp_remove_black_36 = 0x7f0701b8;
		
		public static final int previous = 0x7f0701af;
		
		public static final int next = 0x7f070198;
		
		public static final int center = 0x7f070078;
		
		public static final int round_navigation_white_48 = 0x7f0701b0;
		
		public static final int navto_small = 0x7f070196;
		
		public static final int osm_ic_center_map = 0x7f0701a6;
		
		public static final int osm_ic_follow_me = 0x7f0701a7;
		
		public static final int osm_ic_follow_me_on = 0x7f0701a8;
		
		public static final int osm_ic_ic_map_ortho = 0x7f0701a9;

	}

	/**
	 * Dimension definitions
	 */
	public static final class dimen {

		/**
		 * private constructor
		 */
		private dimen() {
        }

		/**
		 * Feature Tiles
		 */
		public static final int number_features_tile_circle_padding_percentage = 0x7f0600d9;

		public static final int number_features_tile_circle_stroke_width = 0x7f0600da;

		public static final int number_features_tile_border_stroke_width = 0x7f0600d8;

		public static final int number_features_tile_text_size = 0x7f0600db;

	}

	/**
	 * Color definitions
	 */
	public static final class color {

		/**
		 * private constructor
		 */
		private color() {
        }

		/**
		 * Feature Tiles
		 */
		public static final int number_features_tile_circle_color = 0x7f050085;

		public static final int number_features_tile_circle_fill_color = 0x7f050086;

		public static final int number_features_tile_border_color = 0x7f050084;

		public static final int number_features_tile_text_color = 0x7f050088;

		public static final int number_features_tile_fill_color = 0x7f050087;

	}

	/**
	 * Boolean definitions
	 */
	public static final class bool {

		/**
		 * private constructor
		 */
		private bool() {
        }

		public static final int manager_validation_import_header = 0x7f040004;

		public static final int manager_validation_open_header = 0x7f040006;

		public static final int manager_validation_import_integrity = 0x7f040005;

		public static final int manager_validation_open_integrity = 0x7f040007;

		/**
		 * Feature Tiles
		 */
		public static final int feature_tiles_polygon_fill = 0x7f040003;

		public static final int number_features_tile_circle_draw = 0x7f04000a;

		public static final int number_features_tile_circle_fill_draw = 0x7f04000b;

		public static final int number_features_tile_border_draw = 0x7f040009;

		public static final int number_features_tile_unindexed_draw = 0x7f04000d;

		public static final int number_features_tile_fill_draw = 0x7f04000c;

	}

	/**
	 * Integer definitions
	 */
	public static final class integer {

		/**
		 * private constructor
		 */
		private integer() {
        }

		public static final int google_play_services_version = 0x7f0a000b;

		/**
		 * Feature Tiles
		 */
		public static final int feature_tiles_width = 0x7f0a000a;

		public static final int feature_tiles_height = 0x7f0a0008;

		public static final int feature_tiles_polygon_fill_alpha = 0x7f0a0009;

	}

	/**
	 * ids
	 */
	public static final class id {

		/**
		 * private constructor
		 */
		private id() {
        }

		public static final int bubble_title = 0x7f09006b;

		public static final int bubble_description = 0x7f090067;

		public static final int bubble_image = 0x7f090068;

		public static final int bubble_subdescription = 0x7f09006a;

		public static final int bubble_moreinfo = 0x7f090069;

	}

	/**
	 * layout
	 */
	public static final class layout {

		/**
		 * private constructor
		 */
		private layout() {
        }

		public static final int bonuspack_bubble = 0x7f0c0039;

	}

}

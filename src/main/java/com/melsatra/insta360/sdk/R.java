package com.melsatra.insta360.sdk;

public final class R {

	public static final class attr {
		public static final int antiAliasingType = 0x7f010000;
		public static final int bitsAlpha = 0x7f010001;
		public static final int bitsBlue = 0x7f010002;
		public static final int bitsDepth = 0x7f010003;
		public static final int bitsGreen = 0x7f010004;
		public static final int bitsRed = 0x7f010005;
		public static final int frameRate = 0x7f010006;
		public static final int isTransparent = 0x7f010007;
		public static final int multiSampleCount = 0x7f010008;
		public static final int renderMode = 0x7f010009;
		public static final int usedTextureView = 0x7f01000a;
	}
	
	public static final class id {
		public static final int coverage = 0x7f0e005d;
		public static final int multisample = 0x7f0e005e;
		public static final int RENDER_CONTINUOUS = 0x7f0e005f;
		public static final int RENDER_WHEN_DIRTY = 0x7f0e0060;
	}
	
	public static final class raw {
		public static final int _3d_image_fragment_shader = 0x7f070000;
		public static final int _3d_video_fragment_shader = 0x7f070001;
		public static final int blend_add_fragment_shader = 0x7f070004;
		public static final int blend_screen_fragment_shader = 0x7f070005;
		public static final int blur_fragment_shader = 0x7f070006;
		public static final int color_threshold_shader = 0x7f070007;
		public static final int grey_scale_fragment_shader = 0x7f07000b;
		public static final int logo2 = 0x7f07000c;
		public static final int pano_3d_image_fragment_shader = 0x7f07000e;
		public static final int pano_3d_video_fragment_shader = 0x7f07000f;
		public static final int sepia_fragment_shader = 0x7f070010;
		public static final int simple_logo_shader = 0x7f070011;
		public static final int simple_vertex_shader = 0x7f070012;
		public static final int stitch_3d_image_fragment_shader = 0x7f070013;
		public static final int stitch_3d_video_fragment_shader = 0x7f070014;
		public static final int stitch_double_plane_image_fragment_shader = 0x7f070015;
		public static final int stitch_double_plane_video_fragment_shader = 0x7f070016;
		public static final int stitch_plane_image_fragment_shader = 0x7f070017;
		public static final int stitch_plane_video_fragment_shader = 0x7f070018;
		public static final int stitch_single_plane_image_fragment_shader = 0x7f070019;
		public static final int stitch_single_plane_video_fragment_shader = 0x7f07001a;
		public static final int stitch_sphere_image_fragment_shader = 0x7f07001b;
		public static final int stitch_sphere_video_fragment_shader = 0x7f07001c;
		public static final int vignette_fragment_shader = 0x7f07001d;
		public static final int black = 0x7f070003;
		public static final int copy_fragment_shader = 0x7f070009;
		public static final int minimal_vertex_shader = 0x7f07000d;
		public static final int vr1_fragment_shader = 0x7f07001e;
		public static final int vr_vertex_shader = 0x7f07001f;
	}
	
	public static final class string {
		public static final int app_name = 0x7f0801a3;
	}
	
	public static final class styleable {
		public static final int[] PanoramaView = { 0x7f010006,0x7f010009,0x7f01000a };
		public static final int PanoramaView_frameRate = 0;
		public static final int PanoramaView_renderMode = 1;
		public static final int PanoramaView_usedTextureView = 2;
		public static final int[] RajawaliSurfaceView = { 0x7f010000,0x7f010001,0x7f010002,0x7f010003,0x7f010004,0x7f010005,0x7f010006,0x7f010007,0x7f010008,0x7f010009 };
		public static final int RajawaliSurfaceView_antiAliasingType = 0;
		public static final int RajawaliSurfaceView_bitsAlpha = 1;
		public static final int RajawaliSurfaceView_bitsBlue = 2;
		public static final int RajawaliSurfaceView_bitsDepth = 3;
		public static final int RajawaliSurfaceView_bitsGreen = 4;
		public static final int RajawaliSurfaceView_bitsRed = 5;
		public static final int RajawaliSurfaceView_frameRate = 6;
		public static final int RajawaliSurfaceView_isTransparent = 7;
		public static final int RajawaliSurfaceView_multiSampleCount = 8;
		public static final int RajawaliSurfaceView_renderMode = 9;
		public static final int[] RajawaliTextureView = { 0x7f010000,0x7f010001,0x7f010002,0x7f010003,0x7f010004,0x7f010005,0x7f010006,0x7f010008,0x7f010009 };
		public static final int RajawaliTextureView_antiAliasingType = 0;
		public static final int RajawaliTextureView_bitsAlpha = 1;
		public static final int RajawaliTextureView_bitsBlue = 2;
		public static final int RajawaliTextureView_bitsDepth = 3;
		public static final int RajawaliTextureView_bitsGreen = 4;
		public static final int RajawaliTextureView_bitsRed = 5;
		public static final int RajawaliTextureView_frameRate = 6;
		public static final int RajawaliTextureView_multiSampleCount = 7;
		public static final int RajawaliTextureView_renderMode = 8;
	}
}

/*
 * Defines a factory for ISurfacePlayer implementations; SessionController picks one by an integer
 * type code given at construction, defaulting to the ARPlayer adapter.
 */
package com.melsatra.insta360.sdk.render.player;

public interface MediaPlayer2 {

    org.rajawali3d.materials.textures.ISurfacePlayer create(PlayerListener playerListener);

    class SessionController implements MediaPlayer2 {

        public static int TYPE_IJK = 101;
        public static int TYPE_AR = 102;
        public static int TYPE_WRAPPER = 103;

        private int playerType = TYPE_AR;

        public SessionController() {
        }

        public SessionController(int playerType) {
            this.playerType = playerType;
        }

        @Override
        public org.rajawali3d.materials.textures.ISurfacePlayer create(PlayerListener playerListener) {
            // Any code other than the three constants yields null, so callers must check the
            // result.
            if (playerType == TYPE_IJK) return new IjkVideoPlayer(playerListener);
            else if (playerType == TYPE_AR) return new ARPlayerAdapter(playerListener);
            else if (playerType == TYPE_WRAPPER) return new MediaPlayerWrapper(playerListener);
            return null;
        }
    }
}

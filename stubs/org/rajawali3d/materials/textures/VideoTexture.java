package org.rajawali3d.materials.textures;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Stand-in for the streaming texture that the panorama SDK's build of Rajawali adds (absent from
 * the served Rajawali 1.1.970): a StreamingTexture fed by one of the SDK's players (ISurfacePlayer),
 * which gets the texture's surface, with a listener for new frames.
 */
public class VideoTexture extends StreamingTexture {
    private final PlayerSurface surface;
    private SurfaceTexture.OnFrameAvailableListener frameListener;

    public VideoTexture(String textureName, ISurfacePlayer player, SurfaceTexture.OnFrameAvailableListener frameListener) {
        this(textureName, new PlayerSurface(player), frameListener);
    }

    private VideoTexture(String textureName, PlayerSurface surface, SurfaceTexture.OnFrameAvailableListener frameListener) {
        super(textureName, surface);
        this.surface = surface;
        this.frameListener = frameListener;
    }

    /** Sets the player that draws into this texture. */
    public void setPlayer(ISurfacePlayer player) {
        surface.player = player;
    }

    /** Sets the listener for new frames. */
    public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        frameListener = listener;
        if (getSurfaceTexture() != null) {
            getSurfaceTexture().setOnFrameAvailableListener(listener);
        }
    }

    /** Pauses the player. */
    public void pause() {
        if (surface.player != null) {
            surface.player.pause();
        }
    }

    @Override
    void add() throws TextureException {
        super.add();
        getSurfaceTexture().setOnFrameAvailableListener(frameListener);
    }

    private static class PlayerSurface implements StreamingTexture.ISurfaceListener {
        ISurfacePlayer player;

        PlayerSurface(ISurfacePlayer player) {
            this.player = player;
        }

        @Override
        public void setSurface(Surface surface) {
            if (player != null) {
                player.setSurface(surface);
            }
        }
    }
}

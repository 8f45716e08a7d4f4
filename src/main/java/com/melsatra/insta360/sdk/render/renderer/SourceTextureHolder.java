/*
 * Keeps one player provider and one Rajawali texture built to match a data source's type, and
 * moves that texture between sources. loadSource points the provider's player at an asset, a raw
 * resource, a file URI or any other string, while createTexture builds a bitmap, video or
 * existing-GL texture. loadTexture swaps textures by releasing the current one and creating a new
 * one, then queues the old texture for removal. updateTexture pulls the newest video frame on each
 * call, and release detaches listeners and the surface from the player.
 */
package com.melsatra.insta360.sdk.render.renderer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;

import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.source.DataSource;
import com.melsatra.insta360.arutils.source.ImageSource;
import com.melsatra.insta360.arutils.source.TextureSource;
import com.melsatra.insta360.arutils.utils.Logger;
import com.melsatra.insta360.sdk.render.player.PlayerTextureProvider;

import java.io.IOException;

import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.materials.textures.TextureManager;
import org.rajawali3d.materials.textures.VideoTexture;
import org.rajawali3d.materials.textures.ExistingTexture;

public class SourceTextureHolder {

    /**
     * Shared by every method here; release, releaseTexture, loadSource and the VIDEO branch of
     * createTexture all go through player.getPlayer() without checking the provider for null.
     */
    private PlayerTextureProvider player;
    /**
     * The current texture. Which subclass it is decides how releaseTexture tears it down and
     * whether updateTexture does anything.
     */
    private ATexture texture;
    /**
     * Handed to each VideoTexture that createTexture builds, so frame callbacks reach the caller.
     */
    private SurfaceTexture.OnFrameAvailableListener frameListener;
    /**
     * Used by loadSource and by the IMAGE case of createTexture. release sets it to null, so
     * neither works after release.
     */
    private Context context;

    public SourceTextureHolder(Context context, PlayerTextureProvider player, SurfaceTexture.OnFrameAvailableListener frameListener) {
        this.context = context;
        this.player = player;
        this.frameListener = frameListener;
    }

    /**
     * Destroys the provider first, then clears its five listeners and the video texture's frame
     * listener, and finally detaches the surface and drops the inner player so the provider no
     * longer holds it.
     */
    public void release(){
        context = null;
        if (player != null) {
            player.destroy();

            player.setPreparedListener(null);
            player.setCompletionListener(null);
            player.setSeekCompleteListener(null);
            player.setErrorListener(null);
            player.setPlaybackListener(null);

            if (texture instanceof VideoTexture) {
                ((VideoTexture) texture).setOnFrameAvailableListener(null);
            }

            if (player.getPlayer() != null) {
                if (player.getPlayer().getSurface() != null) {
                    player.getPlayer().setSurface(null);
                }
                player.setPlayer(null);
            }
        }

    }

    public void loadSource(String sourceURI) {
        if (sourceURI.startsWith("Assets://")) {
            try {
                AssetFileDescriptor afd = context.getAssets().openFd(sourceURI.replace("Assets://", ""));

                if (afd != null) {
                    // Set the data source from the file descriptor
                    player.getPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                    // The descriptor is closed only after setDataSource has returned, and an
                    // IOException from either openFd or close is printed rather than thrown.
                    afd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (sourceURI.startsWith("Resources://")) {
            // The part after the prefix must be a decimal resource id. Any other text makes
            // Integer.parseInt throw NumberFormatException, which nothing here catches.
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(Integer.parseInt(sourceURI.replace("Resources://", "")));

            if (afd != null) {
                player.getPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                try {
                    afd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (sourceURI.toLowerCase().startsWith("file://")) {
                player.getPlayer().setDataSource(context, Uri.parse(sourceURI));
            } else {
                player.getPlayer().setDataSource(sourceURI);
            }
        }
    }

    public PlayerTextureProvider getPlayer() {
        return player;
    }

    /**
     * Keeps a reference to the old texture so it can be recycled and queued with TextureManager
     * only after the replacement exists. When dataSource is null, createTexture returns early and
     * the field keeps its previous value.
     */
    public void loadTexture(SourceRenderer renderer, DataSource dataSource) throws SourceException {
        ATexture texture0 = texture;
        releaseTexture();
        createTexture(renderer, dataSource);
        if (texture0 != null) {
            texture0.shouldRecycle(true);
            TextureManager.getInstance().taskRemove(texture0);
        }
    }

    /**
     * Non-video textures only log here; a video texture has its player and surface detached
     * before the player is stopped and reset.
     */
    protected void releaseTexture() {
        // Only a VideoTexture holds player state. Any other texture is only logged here, and its
        // actual removal happens in loadTexture.
        if(!(texture instanceof VideoTexture)){
            Logger.info("xym", "releaseTexture bitmap");
        }else{
            Logger.info("xym", "releaseTexture destroy player");
            ((VideoTexture) texture).setPlayer(null);
            ((VideoTexture) texture).setOnFrameAvailableListener(null);
            player.getPlayer().setSurface(null);


            if (player.getPlayer() != null) {
                player.getPlayer().destroy();
                Logger.info("xym", "releaseTexture destroy");
            }

            // Re-initialises the player after destroy, so the same provider can feed the next
            // VideoTexture that createTexture builds.
            player.getPlayer().initPlayer();
        }

    }

    public void setTexture(ATexture texture) {
        this.texture = texture;
    }

    public void createTexture(SourceRenderer renderer, DataSource dataSource) throws SourceException {
        if (dataSource == null) {
            return;
        }

        // Texture names are a prefix plus the renderer id, so one renderer always gets the same
        // name for a given kind of texture.
        switch (dataSource.getType()) {
            case BITMAP: {
                Bitmap bitmap = (Bitmap) dataSource.getData();
                texture = new Texture("image_" + renderer.getId(), bitmap);
                break;
            }

            case VIDEO:
            case LIVE_STREAM: {
                // VIDEO and LIVE_STREAM share one VideoTexture that is bound to the provider's
                // current player and to the frame listener from the constructor.
                texture = new VideoTexture("movie_" + renderer.getId(), player.getPlayer(), frameListener);
                break;
            }

            case TEXTURE: {
                TextureSource texSource = (TextureSource) dataSource;
                // Wraps a texture that already exists, using the GL handle and size carried by the
                // TextureSource.
                texture = new ExistingTexture("image_" + renderer.getId(), texSource.getData(), texSource.getWidth(), texSource.getHeight());
                break;
            }

            case IMAGE: {
                ImageSource imageSource = (ImageSource) dataSource;
                // The IMAGE case needs a non-null context to load its bitmap from the URL.
                Bitmap bitmap = imageSource.getBitmapByUrl(context);
                texture = new Texture("image_" + renderer.getId(), bitmap);
                break;
            }

            default: {
                // Any other type logs its data and fails with SourceException 103. It dereferences
                // getData, so a null payload throws NullPointerException instead.
                Logger.error("xym", "unknown type : " +  dataSource.getData().toString());
                throw new SourceException(103, dataSource);
            }
        }
    }

    /**
     * Takes the player's latest frame into the texture, only when the texture is a video texture
     * and the player is actually playing.
     */
    public void updateTexture() {
        if (texture instanceof VideoTexture && player != null) {
            if (player.isPlaying()) {
                ((VideoTexture) texture).update();
            }
        }
    }

    public ATexture getTexture() {
        return texture;
    }
}

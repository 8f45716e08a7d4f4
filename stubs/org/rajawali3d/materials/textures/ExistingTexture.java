package org.rajawali3d.materials.textures;

/**
 * Stand-in for the panorama SDK's texture over a GL texture that the caller already made (absent
 * from the served Rajawali 1.1.970): it takes the id and size, and leaves creating and deleting
 * the GL texture to its owner.
 */
public class ExistingTexture extends ATexture {

    public ExistingTexture(String textureName, int textureId, int width, int height) {
        super(TextureType.VIDEO_TEXTURE, textureName);
        setTextureId(textureId);
        setWidth(width);
        setHeight(height);
    }

    @Override
    public ExistingTexture clone() {
        return new ExistingTexture(getTextureName(), getTextureId(), getWidth(), getHeight());
    }

    @Override
    void add() throws TextureException {
    }

    @Override
    void remove() throws TextureException {
    }

    @Override
    void replace() throws TextureException {
    }

    @Override
    void reset() throws TextureException {
    }
}

// Fragment shader of the panorama SDK's VR render item: the item's render target, the material's
// first texture (texture unit 0), drawn as it is.
precision mediump float;
uniform sampler2D uTexture;
varying vec2 vTextureCoord;

void main() {
    gl_FragColor = texture2D(uTexture, vTextureCoord);
}

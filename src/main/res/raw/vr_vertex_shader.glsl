// Vertex shader of the panorama SDK's VR render item (a screen quad): the quad's corners through
// the model-view-projection matrix, its texture coordinates handed on to the fragment shader.
uniform mat4 uMVPMatrix;
attribute vec4 aPosition;
attribute vec2 aTextureCoord;
varying vec2 vTextureCoord;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTextureCoord = aTextureCoord;
}

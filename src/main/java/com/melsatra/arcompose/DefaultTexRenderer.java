/*
 * Draws an input texture, either an ordinary 2D texture or an external OES texture, as a
 * full-viewport quad into a target framebuffer of fixed size. The constructor fills native-order
 * buffers and builds an orthographic MVP matrix, optionally flipped vertically. init compiles the
 * matching shader program and looks up its attribute and uniform locations. render binds the
 * framebuffer, program and texture, uploads geometry and both matrices, then draws. With a current
 * GL context, calls go construct, init, optionally setTargetFb, render per frame, then deInit;
 * init and render return 0 on success and -1 on failure.
 */
package com.melsatra.arcompose;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class DefaultTexRenderer implements Renderer {

    private static final String TAG = "DefaultTexRenderer";

    private static final String VERTEX_SHADER =
        "uniform mat4 uSTMatrix;\n" +
        "uniform mat4 uMVPMatrix;\n" +
        "attribute vec4 aPosition;\n" +
        "attribute vec4 aTextureCoord;\n" +
        "varying vec2 vTextureCoord;\n" +
        "void main() {\n" +
        "  gl_Position = uMVPMatrix * aPosition;\n" +
        "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
        "}\n";

    private static final String FRAGMENT_SHADER_OES =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "varying vec2 vTextureCoord;\n" +
        "uniform samplerExternalOES sTexture;\n" +
        "void main() {\n" +
        "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
        "}\n";

    private static final String FRAGMENT_SHADER_2D =
        "precision mediump float;\n" +
        "varying vec2 vTextureCoord;\n" +
        "uniform sampler2D sTexture;\n" +
        "void main() {\n" +
        "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
        "}\n";

    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    /**
     * Quad corners in clip space, ordered bottom-left, bottom-right, top-left, top-right, so a
     * triangle strip makes triangles (0,1,2) and (1,2,3) covering the viewport.
     */
    private static float TRIANGLE_VERTICES[] = {
            -1.0f, -1.0f, 0.0f,
             1.0f, -1.0f, 0.0f,
            -1.0f,  1.0f, 0.0f,
             1.0f,  1.0f, 0.0f
    };
    /**
     * One UV pair per vertex in the same corner order; the shader transforms them by uSTMatrix
     * before sampling.
     */
    private static float UV[] = {
             0.0f, 0.0f,
             1.0f, 0.0f,
             0.0f, 1.0f,
             1.0f, 1.0f
    };
    private static final int FLOAT_SIZE_BYTES = 4;

    private FloatBuffer mVerticesBuf;
    private FloatBuffer mUVBuf;
    private FloatBuffer mTextureMatrixBuf;
    private FloatBuffer mMVPMatrixBuf;

    private int mProgram;
    private int mAPositionHandle = -1;
    private int mATextureHandle = -1;
    private int mUSTMatrixHandle = -1;
    private int mUMVPMatrixHandle = -1;
    private float[] mMVPMatrix = new float[16];

    private int mTargetWidth;
    private int mTargetHeight;
    /**
     * -1 means render binds no framebuffer and draws into whichever one is already bound.
     */
    private int mTargetFrameBuffer = -1;
    private TextureType mTextureType;

    public DefaultTexRenderer(TextureType textureType, int width, int height, boolean flipVertical) {
        // Direct native-order buffers are used because glVertexAttribPointer and
        // glUniformMatrix4fv read the buffer's memory directly.
        mVerticesBuf = ByteBuffer.allocateDirect(
            TRIANGLE_VERTICES.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVerticesBuf.put(TRIANGLE_VERTICES).position(0);

        mUVBuf = ByteBuffer.allocateDirect(
            UV.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVerticesBuf.put(UV).position(0);

        mTextureMatrixBuf = ByteBuffer.allocateDirect(
            16 * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();

        mMVPMatrixBuf = ByteBuffer.allocateDirect(
            16 * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();

        mTextureType = textureType;
        mTargetWidth = width;
        mTargetHeight = height;

        // Swapping bottom and top gives a y scale of -1, so a vertex at y=-1 lands at y=1 and the
        // image is mirrored. Either way z=0 maps to -1 (scale -2, offset -1 for near 0, far 1),
        // which stays inside the clip range.
        if (flipVertical) {
            Matrix.orthoM(mMVPMatrix, 0, -1.f, 1.f, 1.f, -1.f, 0.f, 1.f);
        } else {
            Matrix.orthoM(mMVPMatrix, 0, -1.f, 1.f, -1.f, 1.f, 0.f, 1.f);
        }
        mMVPMatrixBuf.put(mMVPMatrix).position(0);
    }

    @Override
    public int init() {
        Log.i(TAG, "init renderer");

        // The sampler type must match the texture target bound in render, so both branch on the
        // same mTextureType.
        String fragmentShader = FRAGMENT_SHADER_2D;
        if (mTextureType == TextureType.GL2_OES) {
            fragmentShader = FRAGMENT_SHADER_OES;
        }
        mProgram = GLUtils.createProgram(VERTEX_SHADER, fragmentShader);
        if (mProgram == 0) {
            Log.e(TAG, "failed createProgram");
        }

        // Each lookup returns -1 when the name is missing from the linked program; init stops at
        // the first failed lookup.
        mAPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        if (GLUtils.checkGLError("glGetAttribLocation(aPosition)") || mAPositionHandle < 0) {
            return -1;
        }

        mATextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        if (GLUtils.checkGLError("glGetAttribLocation(aTextureCoord)") || mATextureHandle < 0) {
            return -1;
        }

        mUSTMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uSTMatrix");
        if (GLUtils.checkGLError("glGetUniformLocation") || mUSTMatrixHandle < 0) {
            return -1;
        }

        mUMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        if (GLUtils.checkGLError("glGetUniformLocation") || mUMVPMatrixHandle < 0) {
            return -1;
        }

        return 0;
    }

    @Override
    public void deInit() {
        // Unbinding first keeps the program from staying current after deletion; mProgram is reset
        // so a repeated deInit deletes nothing.
        GLES20.glUseProgram(0);
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
        }
        mProgram = 0;
    }

    @Override
    public void setTargetFb(int fb) {
        mTargetFrameBuffer = fb;
    }

    @Override
    public int render(int inputTexId, float[] textureMatrix) {
        if (mTargetFrameBuffer != -1) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mTargetFrameBuffer);
        }
        // The viewport always uses the constructor's size, not the size of the bound framebuffer.
        GLES20.glViewport(0, 0, mTargetWidth, mTargetHeight);
        if (GLUtils.checkGLError("glViewport")) {
            return -1;
        }

        GLES20.glUseProgram(mProgram);
        if (GLUtils.checkGLError("glUseProgram")) {
            return -1;
        }

        int texType = GLES20.GL_TEXTURE_2D;
        if (mTextureType == TextureType.GL2_OES) {
            texType = GL_TEXTURE_EXTERNAL_OES;
        }
        GLES20.glBindTexture(texType, inputTexId);
        if (GLUtils.checkGLError("glBindTexture")) {
            return -1;
        }

        // put advances the position, so it is reset to 0 because GL reads from the buffer's
        // current position.
        mVerticesBuf.put(TRIANGLE_VERTICES).position(0);
        GLES20.glVertexAttribPointer(mAPositionHandle, 3, GLES20.GL_FLOAT, false,
            3 * FLOAT_SIZE_BYTES, mVerticesBuf);
        // Errors from the attribute and uniform setup are checked but do not stop the draw.
        GLUtils.checkGLError("glVertexAttribPointer mAPositionHandle");
        GLES20.glEnableVertexAttribArray(mAPositionHandle);
        GLUtils.checkGLError("glEnableVertexAttribArray mAPositionHandle");

        mUVBuf.put(UV).position(0);
        GLES20.glVertexAttribPointer(mATextureHandle, 2 , GLES20.GL_FLOAT, false,
            2 * FLOAT_SIZE_BYTES, mUVBuf);
        GLUtils.checkGLError("glVertexAttribPointer mATextureHandle");
        GLES20.glEnableVertexAttribArray(mATextureHandle);
        GLUtils.checkGLError("glEnableVertexAttribArray mATextureHandle");

        // textureMatrix needs at least 16 floats; more than 16 makes put throw
        // BufferOverflowException. It is passed with transpose false, so it is read as
        // column-major.
        mTextureMatrixBuf.put(textureMatrix).position(0);
        GLES20.glUniformMatrix4fv(mUSTMatrixHandle, 1, false, mTextureMatrixBuf);
        GLUtils.checkGLError("glUniformMatrix4fv");

        mMVPMatrixBuf.put(mMVPMatrix).position(0);
        GLES20.glUniformMatrix4fv(mUMVPMatrixHandle, 1, false, mMVPMatrixBuf);
        GLUtils.checkGLError("glUniformMatrix4fv mvp");

        // Four vertices as a strip give the two triangles covering the quad; only a draw error
        // makes render return -1.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (GLUtils.checkGLError("glDrawArrays")) {
            return -1;
        }

        return 0;
    }
}

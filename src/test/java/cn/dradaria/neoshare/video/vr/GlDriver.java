package cn.dradaria.neoshare.video.vr;

import android.opengl.GLES20;

import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.util.Capabilities;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's OpenGL ES 2 device, which Robolectric lacks, for Rajawali's renderer (the panorama player):
 * robolectric.properties registers these shadows and instruments the Rajawali packages that they answer for.
 * A test plays the GL thread itself (the renderer's surface callbacks and frames).
 */
public final class GlDriver {
    private GlDriver() {
    }

    /** The device's EGL offers OpenGL ES 2 (Rajawali asks it through a display of its own). */
    @Implements(Capabilities.class)
    public static class Version {
        @Implementation
        protected static void checkGLVersion() {
            ReflectionHelpers.setStaticField(Capabilities.class, "mGLESMajorVersion", 2);
            ReflectionHelpers.setStaticField(Capabilities.class, "sGLChecked", true);
        }
    }

    /** The device's EGL has no context current on the main thread (the GL thread's is its own). */
    @Implements(Renderer.class)
    public static class NoContextHere {
        @Implementation
        protected static boolean hasGLContext() {
            return false;
        }
    }

    /** The device's GL driver names itself an OpenGL ES 2.0 one without extensions. */
    @Implements(GLES20.class)
    public static class Strings extends ShadowGLES20 {
        @Implementation
        protected static String glGetString(int name) {
            return name == GLES20.GL_VERSION ? "OpenGL ES 2.0" : name == GLES20.GL_EXTENSIONS ? "" : "host";
        }
    }
}

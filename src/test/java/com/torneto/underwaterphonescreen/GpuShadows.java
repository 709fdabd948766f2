package com.torneto.underwaterphonescreen;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/** Test-only shadows that stand in for a GPU, which Robolectric does not have. */
public class GpuShadows {

    /** A GPU that links and validates every program. */
    @Implements(GLES20.class)
    public static class ValidatingGLES20 extends ShadowGLES20 {
        /** The thread of the last glEnable, so that a test can see which thread built the grid. */
        static volatile Thread caller;

        @Implementation
        protected static void glEnable(int cap) {
            // Each glEnable overwrites this, from any thread; volatile so that the test thread
            // sees the latest one.
            caller = Thread.currentThread();
        }

        @Implementation
        protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
            // Answers GL_TRUE for every pname, so every link and validate status check passes.
            params[offset] = GLES20.GL_TRUE;
        }
    }

    /** Keeps a copy of the last texture uploaded, so that a test can look at it. */
    @Implements(GLUtils.class)
    public static class TextureUpload {
        static Bitmap lastTexture;

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // A copy, so the texture stays readable whatever happens to the uploaded bitmap
            // afterwards.
            lastTexture = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }
}

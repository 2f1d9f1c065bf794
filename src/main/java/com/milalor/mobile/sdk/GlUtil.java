package com.milalor.mobile.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Static helpers for OpenGL ES 2.0. Every method must run on a thread with a current GL context.
 */
public abstract class GlUtil {

    /** Identity matrix for general use.  Don't modify or life will get weird. */
    public final static float[] identityMatrix = new float[16];
    static {
        Matrix.setIdentityM(identityMatrix, 0);
    }


    /**
     * Returns the linked program handle, or 0 if a shader fails to compile or linking fails. A
     * failure deletes the program and the shaders made so far, so the caller has nothing to free on 0.
     */
    public static int createProgram() {
        int hProgram;
        int vertexShader;
        final String vertexShaderCode = "" +
                "uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uTexMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    gl_Position = uMVPMatrix * aPosition;\n" +
                "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                "}\n";
        // Returns 0 at once if the vertex shader does not compile, so the fragment shader and
        // program are never created in that case.
        vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        if (vertexShader == 0) {
            return 0;
        }

        int pixelShader;
        final String pixelShaderCode =
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}\n";
        pixelShader = compileShader(GLES20.GL_FRAGMENT_SHADER, pixelShaderCode);

        if (pixelShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        // Link
        hProgram = GLES20.glCreateProgram();
        // Throws RuntimeException on any pending GL error, so GL failures here come out as
        // exceptions rather than a 0 return.
        checkGlError("glCreateProgram");
        if (hProgram == 0) {
            Log.e("Sdk-GLUtil", "Could not create program");
        }
        GLES20.glAttachShader(hProgram, vertexShader);
        checkGlError("glAttachShader");
        GLES20.glAttachShader(hProgram, pixelShader);
        checkGlError("glAttachShader");
        GLES20.glLinkProgram(hProgram);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(hProgram, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Log.e("Sdk-GLUtil", "Could not link program: ");
            Log.e("Sdk-GLUtil", GLES20.glGetProgramInfoLog(hProgram));
            GLES20.glDeleteProgram(hProgram);
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(pixelShader);
            hProgram = 0;
        }
        return hProgram;
    }

    /**
     * Returns the shader handle, or 0 if it does not compile. A shader that fails to compile is
     * deleted before 0 is returned.
     */
    public static int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        checkGlError("glCreateShader type = " + shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e("Sdk-GLUtil", "Could not compile shader " + shaderType + ":");
            Log.e("Sdk-GLUtil", " " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }

        return shader;
    }
    /**
     * These return null when no GL context is current on the calling thread.
     */
    public static String getVendor() {
        return GLES20.glGetString(GLES20.GL_VENDOR);
    }
    public static String getVersion() {
        return GLES20.glGetString(GLES20.GL_VERSION);
    }
    public static String getRenderer() {
        return GLES20.glGetString(GLES20.GL_RENDERER);
    }
    /**
     * Checks to see if a GLES error has been raised.
     */
    public static void checkGlError(String op) {
        // glGetError reports and clears one error flag, so only the first pending error is seen.
        // Calling this after each GL step ties the error to that step.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            throw new RuntimeException(msg);
        }
    }

    /**
     * Checks to see if the location we obtained is valid.  GLES returns -1 if a label
     * could not be found (but does not set the GL error).
     * <p>
     * Throws a RuntimeException if the location is invalid.  The given message is recommended
     * as info to include in the exception.
     */
    public static void checkLocation(int location, String label) {
        if (location < 0) {
            throw new RuntimeException("Can't find '" + label + "' in program");
        }
    }


    /**
     * Creates a bitmap of the given size and paints four radial gradients (white, red,
     * green and blue) centred on the corners of a 512x512 area.
     *
     * @return The newly created Bitmap.
     */
    public static Bitmap createGradientBitmap(int width, int height) {
        // All four gradients are drawn over the fixed area 0..512 on each side, whatever the
        // bitmap's size. Each later draw blends over the earlier ones.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint();
        final Shader.TileMode tileMode = Shader.TileMode.MIRROR;

        // Quad 1
        paint.setShader(new RadialGradient(0, 512, 512, Color.WHITE, Color.TRANSPARENT, tileMode));
        canvas.drawRect(0, 0, 512, 512, paint);

        // Quad 2
        paint.setShader(new RadialGradient(0, 0, 512, Color.RED, Color.TRANSPARENT, tileMode));
        canvas.drawRect(0, 0, 512, 512, paint);

        // Quad 3
        paint.setShader(new RadialGradient(512, 0, 512, Color.GREEN, Color.TRANSPARENT, tileMode));
        canvas.drawRect(0, 0, 512, 512, paint);

        // Quad 4
        paint.setShader(new RadialGradient(512, 512, 512, Color.BLUE, Color.TRANSPARENT, tileMode));
        canvas.drawRect(0, 0, 512, 512, paint);
        return bitmap;
    }

    /**
     * 2D texture creation.
     * <p>
     * Uploads the bitmap's pixels into a new 2D texture with linear filtering, clamped at its
     * edges, and returns the texture name.
     */
    public static int loadTexture(Bitmap bitmap) {
        // A direct buffer of the bitmap's full allocation is used. The position is reset to 0
        // after the copy so that glTexImage2D reads from the first pixel.
        final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bitmap.getAllocationByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        byteBuffer.position(0);
        final int mWidth = bitmap.getWidth();
        final int mHeight = bitmap.getHeight();

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // Bind texture
        checkGlError("glGenTextures");
        int textures0 = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures0);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        // ES 2.0 samples a texture whose sides are not powers of two as black unless it clamps.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);

        checkGlError("loadImageTexture");
        // Uploads as RGBA with unsigned bytes, which matches ARGB_8888 bitmaps. Bitmaps in other
        // configs would be read with the wrong layout.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mWidth, mHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuffer);
        checkGlError("loadImageTexture");
        return textures0;
    }
}

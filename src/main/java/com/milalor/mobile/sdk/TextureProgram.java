package com.milalor.mobile.sdk;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * GL program and supporting functions for textured 2D shapes.
 */
public final class TextureProgram {

    /* Shader parameters. */
    public int program;
    public final int positionLocation;
    public final int texCoordLocation;
    public final int mvpMatrixLocation;
    public final int texMatrixLocation;

    /**
     * Prepares the program in the current EGL context.
     */
    public TextureProgram() {
        // createProgram() returns 0 on failure. Throwing here means a half-built program is never
        // handed out. This must run on a thread with a current EGL context.
        this.program = GlUtil.createProgram();
        if (this.program == 0) {
            throw new RuntimeException("Unable to create program");
        }

        // get locations of attributes and uniforms
        this.positionLocation = GLES20.glGetAttribLocation(this.program, "aPosition");
        // Each lookup is checked so that a shader variable that is missing or unused shows up at
        // construction, not at the first draw.
        GlUtil.checkLocation(this.positionLocation, "aPosition");

        this.texCoordLocation = GLES20.glGetAttribLocation(this.program, "aTextureCoord");
        GlUtil.checkLocation(this.texCoordLocation, "aTextureCoord");

        this.mvpMatrixLocation = GLES20.glGetUniformLocation(this.program, "uMVPMatrix");
        GlUtil.checkLocation(this.mvpMatrixLocation, "uMVPMatrix");

        this.texMatrixLocation = GLES20.glGetUniformLocation(this.program, "uTexMatrix");
        GlUtil.checkLocation(this.texMatrixLocation, "uTexMatrix");
    }

    /**
     * Releases the program.
     */
    public final void release() {
        GLES20.glDeleteProgram(this.program);
        // Set to -1 after deletion, so this object is not meant for drawing afterwards.
        this.program = -1;
    }

    /**
     * Issues the draw call.
     *
     * @param mvpMatrix          The 4x4 projection matrix.
     * @param vertexBuffer       Buffer with vertex position data.
     * @param vertexCount        Number of vertices represented by data.
     * @param coordsPerVertex    The number of coordinates per vertex (e.g. x,y is 2).
     * @param vertexStride       Width, in bytes, of the position data for each vertex.
     * @param texMatrix          A 4x4 transformation matrix for texture coords.
     * @param texBuffer          Buffer with vertex texture data.
     * @param textureId          The texture to bind.
     * @param texStride          Width, in bytes, of the texture data for each vertex.
     */
    public final void draw(final float[] mvpMatrix, final FloatBuffer vertexBuffer, final int vertexCount,
                    final int coordsPerVertex, final int vertexStride,
                    final float[] texMatrix, final FloatBuffer texBuffer, final int textureId, final int texStride) {
        // Checked first so that an error left by earlier GL calls is reported here and not blamed
        // on a later step of this draw.
        GlUtil.checkGlError("render start");
        // Select the program.
        GLES20.glUseProgram(this.program);
        GlUtil.checkGlError("glUseProgram");
        // Set up the texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The texture is bound to unit 0. No sampler uniform is set here, so the shader reads unit
        // 0, which is a sampler's default.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Copy the model / view / projection matrix over.
        GLES20.glUniformMatrix4fv(this.mvpMatrixLocation, 1, false, mvpMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv");
        // Copy the texture transformation matrix over.
        GLES20.glUniformMatrix4fv(this.texMatrixLocation, 1, false, texMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv");
        // Enable the "aPosition" vertex attribute.
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        GlUtil.checkGlError("glEnableVertexAttribArray");
        // Connect vertexBuffer to "aPosition".
        GLES20.glVertexAttribPointer(positionLocation, coordsPerVertex,
                GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        GlUtil.checkGlError("glVertexAttribPointer");
        // Enable the "aTextureCoord" vertex attribute.
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        GlUtil.checkGlError("glEnableVertexAttribArray");
        // Connect texBuffer to "aTextureCoord".
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2,
                GLES20.GL_FLOAT, false, texStride, texBuffer);
        GlUtil.checkGlError("glVertexAttribPointer");
        // Draw the rect.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GlUtil.checkGlError("glDrawArrays");
        // Done -- disable vertex array, texture, and program.
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
}

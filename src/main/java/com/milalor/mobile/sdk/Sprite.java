package com.milalor.mobile.sdk;

/**
 * Sprites are 2D objects that have a position, size, rotation angle, and texture.
 * They're generated from a Mesh, which provides the coordinates and texture data.
 */
public final class Sprite {
    public final Mesh mesh;        // texture/geometry for displayed object
    /**
     * Every model setter sets this to false. setTextureId leaves it unchanged.
     */
    public boolean dirty;          // cleared whenever a model value changes
    // model values
    public float rotation;         // rotation, with 0 meaning no rotation, degrees clockwise
    public float scaleX, scaleY;   // scale factors
    public float translationX, translationY;   // translations on X and Y axis
    // texture cache
    public int textureId;
    // computed matrices
    public final float[] mvpMatrix;
    public final float[] texMatrix;

    /* API implementation by setters for changes of an sprite e.g. surroundings. */

    /**
     * Creates a sprite object that uses the specified mesh.
     *
     * @param mesh The mesh to use.
     */
    public Sprite(Mesh mesh) {
        this.mesh = mesh;
        // -1 means no texture has been assigned yet.
        this.textureId = -1;

        // 4x4 matrices of 16 floats each, all zero until filled elsewhere.
        this.mvpMatrix = new float[16];
        this.texMatrix = new float[16];
        this.dirty = false;
    }

    /**
     * Sets the current rotation angle, in degrees.  Pass in a value in the range [0,360]
     * for best results.
     *
     * @param rotation The new rotation.
     */
    public final Sprite setRotation(float rotation) {
        // rotation is absolute, not cumulative
        while (rotation >= 360) {
            rotation -= 360.f;
        }
        while (rotation <= -360) {
            rotation += 360.f;
        }
        this.rotation = rotation;

        this.dirty = false;
        return this;
    }

    /**
     * Sets the Sprite's translation.
     *
     * @param transX Translation on X-axis.
     * @param transY Translation on Y-axis.
     */
    public final Sprite setTranslation(float transX, float transY) {
        this.translationX = transX;
        this.translationY = transY;
        this.dirty = false;
        return this;
    }

    /**
     * Sets the Sprite's scale factor.
     *
     * @param sx Scale factor along the X-axis.
     * @param sy Scale factor along the Y-axis.
     */
    public final Sprite setScale(float sx, float sy) {
        this.scaleX = sx;
        this.scaleY = sy;
        this.dirty = false;
        return this;
    }

    /**
     * Sets the texture id.
     */
    public final Sprite setTextureId(int textureId) {
        this.textureId = textureId;
        return this;
    }
}

package com.milalor.mobile.sdk;

import android.graphics.PointF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * A Mesh is a chunk of polygons.  This particular class wraps up basic vertex arrays.
 */

public final class Mesh {
    // Preallocated array buffer so we don't need to churn the GC.
    public static final float[] UNIT_SQUARE_COORDS;
    public static final FloatBuffer UNIT_SQUARE_BUFFER;
    public static final FloatBuffer UNIT_TEX_COORDS_BUFFER;

    public FloatBuffer vertexBuffer;   // vertex data, as array of floats
    public FloatBuffer texCoordBuffer;     // texture coords, as array of floats
    public int vertexCount;            // #vertices
    public int vertexStride;           // #bytes to vertex n+1
    public int coordsPerVertex;        // #coords per vertex
    public int texCoordStride;         // #bytes to texture coords n+1

    static {
        float[] identityMatrix = GlUtil.identityMatrix;

        // unit triangle buffers, built but not kept
        float[] unitTriangleCoords = {
                0.0f,  (float) (1.0f / Math.sqrt(3.0)),     // 0 top
                -0.5f, (float) (-(1.0f / (2.0f * Math.sqrt(3.0)))),     // 1 bottom left
                0.5f,  (float) (-(1.0f / (2.0f * Math.sqrt(3.0)))),    // 2 bottom right
        };
        FloatBuffer unitTriangleBuffer = ByteBuffer.allocateDirect(unitTriangleCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        unitTriangleBuffer.put(unitTriangleCoords);
        unitTriangleBuffer.position(0);

        FloatBuffer coloredUnitTriangleBuffer = ByteBuffer.allocateDirect(6 * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        coloredUnitTriangleBuffer.put(new float[]{
                0.5f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f
        });
        coloredUnitTriangleBuffer.position(0);

        UNIT_SQUARE_COORDS = new float[]{
                -0.5f, -0.5f,       // 0 bottom left
                0.5f, -0.5f,       // 1 bottom right
                -0.5f, 0.5f,       // 2 top left
                0.5f, 0.5f,       // 3 top right
        };
        // GL reads this memory outside the Java heap, so the buffer is direct and in native order.
        // At 4 bytes per float, 8 floats take 32 bytes.
        FloatBuffer unitSquareBuffer = ByteBuffer.allocateDirect(UNIT_SQUARE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        unitSquareBuffer.put(UNIT_SQUARE_COORDS);
        // put() leaves the position at the end. Rewinding to 0 makes GL read from the first float.
        unitSquareBuffer.position(0);
        UNIT_SQUARE_BUFFER = unitSquareBuffer;

        // V is flipped against vertex y: the bottom vertices get v=1 and the top ones v=0.
        float[] unitTexCoords = {
                0.0f, 1.0f,     // 0 bottom left
                1.0f, 1.0f,     // 1 bottom right
                0.0f, 0.0f,     // 2 top left
                1.0f, 0.0f      // 3 top right
        };
        FloatBuffer unitTexCoordsBuffer = ByteBuffer.allocateDirect(unitTexCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        unitTexCoordsBuffer.put(unitTexCoords);
        unitTexCoordsBuffer.position(0);
        UNIT_TEX_COORDS_BUFFER = unitTexCoordsBuffer;
    }

    /**
     * Creates a mesh for a unit square centered about the origin.
     */
    public static Mesh createUnitQuad() {
        Mesh mesh = new Mesh();
        // These static buffers are shared by every unit quad, so no mesh may write to them or move
        // their position.
        mesh.vertexBuffer = UNIT_SQUARE_BUFFER;
        mesh.texCoordBuffer = UNIT_TEX_COORDS_BUFFER;
        mesh.coordsPerVertex = 2;
        mesh.vertexStride = mesh.coordsPerVertex * 4;
        // 8 coords / 2 per vertex = 4 vertices.
        mesh.vertexCount = Mesh.UNIT_SQUARE_COORDS.length / mesh.coordsPerVertex;
        mesh.texCoordStride = mesh.coordsPerVertex * 4;
        return mesh;
    }

    /**
     * Builds a triangle-strip band around the curve, 0.5 thick in y. It samples t = 0, 1/30, ...,
     * 29/30 and 1, which gives 31 points.
     */
    public static Mesh createCurveStrip(BezierCurve bezierCurve) {
        ArrayList<PointF> upperPoints = new ArrayList<>();
        ArrayList<PointF> lowerPoints = new ArrayList<>();
        // add the start point
        PointF currentCurvePoint = bezierCurve.pointAt(0);
        float curveStrength = 0.25f;
        // The upper edge is y - 0.25 and the lower edge is y + 0.25.
        upperPoints.add(new PointF(currentCurvePoint.x, currentCurvePoint.y - curveStrength));
        lowerPoints.add(new PointF(currentCurvePoint.x, currentCurvePoint.y + curveStrength));
        int sampleRate = 30;
        float sampleStep = 1.0f / sampleRate;
        // i runs from 1 to 29. The end point is added separately at exactly t=1, so float rounding
        // cannot drop it.
        for (int i = 1; i < sampleRate; i++) {
            currentCurvePoint = bezierCurve.pointAt(i * sampleStep);
            upperPoints.add(new PointF(currentCurvePoint.x, currentCurvePoint.y - curveStrength));
            lowerPoints.add(new PointF(currentCurvePoint.x, currentCurvePoint.y + curveStrength));
        }
        currentCurvePoint = bezierCurve.pointAt(1);
        upperPoints.add(new PointF(currentCurvePoint.x, currentCurvePoint.y - curveStrength));
        lowerPoints.add(new PointF(currentCurvePoint.x, currentCurvePoint.y + curveStrength));

        // reserve two floats for every upper and lower point
        float[] verticesArray = new float[2 * (upperPoints.size() + lowerPoints.size())];
        float[] texCoordsArray = new float[2 * (upperPoints.size() + lowerPoints.size())];
        // stepX = 0.5/31, so u runs from 0 to 30*0.5/31 ≈ 0.48. The band maps onto only the left
        // half of the texture.
        float stepX = 0.5f / upperPoints.size();
        int counter = 0;
        boolean useUpperPoint = false;
        // alternate lower and upper point of each index to build the strip
        int i = 0;
        // Each point emits its lower vertex, then its upper one. i advances only after the upper
        // vertex, so the loop runs twice per point: 31 points give 62 vertices and 124 floats.
        while (i < upperPoints.size()) {
            currentCurvePoint = upperPoints.get(i);
            PointF currentLowerPoint = lowerPoints.get(i);
            if (useUpperPoint) {
                verticesArray[counter] = currentCurvePoint.x;
                verticesArray[counter + 1] = currentCurvePoint.y;
                texCoordsArray[counter] = i * stepX;
                texCoordsArray[counter + 1] = 1;
                i++;
                counter += 2;
            } else {
                verticesArray[counter] = currentLowerPoint.x;
                verticesArray[counter + 1] = currentLowerPoint.y;
                texCoordsArray[counter] = i * stepX;
                texCoordsArray[counter + 1] = 0;
                counter += 2;
            }
            useUpperPoint = !useUpperPoint;
        }

        // create vertex buffer for all vertices
        FloatBuffer vertexBuffer =
                ByteBuffer.allocateDirect(verticesArray.length * 4)  // 4 bytes per float
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();

        // insert the vertices into the vertex buffer
        vertexBuffer.put(verticesArray);
        // rewind: set buffers position to zero
        vertexBuffer.position(0);

        // create texture coordinate buffer
        FloatBuffer texCoordBuffer =
                ByteBuffer.allocateDirect(texCoordsArray.length * 4)  // 4 bytes per float
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();

        // insert the texture coordinates into the buffer
        texCoordBuffer.put(texCoordsArray);
        texCoordBuffer.position(0);

        Mesh mesh = new Mesh();
        mesh.vertexBuffer = vertexBuffer;
        mesh.texCoordBuffer = texCoordBuffer;
        mesh.coordsPerVertex = 2;
        mesh.vertexStride = mesh.coordsPerVertex * 4;
        // 124 floats / 2 = 62 vertices.
        mesh.vertexCount = verticesArray.length / mesh.coordsPerVertex;
        mesh.texCoordStride = mesh.coordsPerVertex * 4;
        return mesh;
    }

}

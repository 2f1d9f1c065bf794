package com.milalor.mobile.sdk;

// A sensor sample holding three float values next to the base time.
public final class Vector4Sample extends SensorValue
{
    public float valueX;
    public float valueY;
    public float valueZ;

    @Override
    public void copyInto(SensorValue to)
    {
        // A target of another type is left unchanged without any error.
        if (!(to instanceof Vector4Sample))
        {
            return;
        }

        final var vector4 = (Vector4Sample) to;
        vector4.valueX = this.valueX;
        vector4.valueY = this.valueY;
        vector4.valueZ = this.valueZ;

        // The base time is copied as well, although isCompatibleWith ignores it.
        vector4.time = this.time;
    }

    @Override
    public boolean isCompatibleWith(SensorValue value)
    {
        // Only the three vector fields are compared; the base time is not part of the check.
        if (!(value instanceof Vector4Sample))
        {
            return false;
        }

        final var vector4 = (Vector4Sample) value;

        // Uses float ==, so a NaN component never matches, while 0.0 and -0.0 do match.
        return
            this.valueX == vector4.valueX &&
            this.valueY == vector4.valueY &&
            this.valueZ == vector4.valueZ;
    }

    @Override
    public Object clone() {
        var result = new Vector4Sample();
        this.copyInto(result);
        return result;
    }

    @Override
    public String toString() {
        return String.format("[%s, %s, %s, %s]", this.time, this.valueX, this.valueY, this.valueZ);
    }

    @Override
    public Double[] toDoubleArray()
    {
        // The order is base time, then X, Y, Z, matching toString.
        return new Double[] { (double) time, (double) valueX, (double) valueY, (double) valueZ };
    }

    @Override
    public SensorValue copy() {
        final var result = new Vector4Sample();
        this.copyInto(result);
        return result;
    }
}

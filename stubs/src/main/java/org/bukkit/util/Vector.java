// Stand-in for the Bukkit API's Vector: a mutable 3D vector with the math the plug-in calls.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Does not override equals or hashCode, so two vectors compare by identity, unlike Bukkit's
 * Vector, which compares components within a small epsilon.
 */
public class Vector implements Cloneable {
    protected double x;
    protected double y;
    protected double z;

    public Vector() { }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double y) { this.y = y; return this; }

    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double dot(Vector v) { return x * v.x + y * v.y + z * v.z; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double distanceSquared(Vector v) {
        double dx = x - v.x, dy = y - v.y, dz = z - v.z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distance(Vector v) { return Math.sqrt(distanceSquared(v)); }

    public Vector normalize() {
        double len = length();
        x /= len; y /= len; z /= len;
        return this;
    }

    /** Angle between the two vectors in radians. */
    public float angle(Vector other) {
        double dot = Math.max(-1.0, Math.min(1.0, dot(other) / (length() * other.length())));
        return (float) Math.acos(dot);
    }

    public Location toLocation(World world) { return new Location(world, x, y, z); }

    @Override
    public Vector clone() {
        return new Vector(x, y, z);
    }
}

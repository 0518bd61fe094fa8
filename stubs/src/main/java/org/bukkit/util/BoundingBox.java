// Stand-in for the Bukkit API's BoundingBox: an axis-aligned box.
package org.bukkit.util;

public class BoundingBox implements Cloneable {
    /**
     * The fields are final, so a box cannot be resized, expanded or shifted after construction,
     * unlike Bukkit's mutable BoundingBox.
     */
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public double getHeight() { return maxY - minY; }
    public double getCenterX() { return (minX + maxX) / 2; }
    public double getCenterZ() { return (minZ + maxZ) / 2; }

    /**
     * Where a ray from start along direction first enters the box within maxDistance (slab method),
     * or null if it misses; a start inside the box hits at the start.
     */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        double[] s = {start.getX(), start.getY(), start.getZ()};
        double[] d = {direction.getX(), direction.getY(), direction.getZ()};
        double[] min = {minX, minY, minZ}, max = {maxX, maxY, maxZ};
        double len = direction.length(), tMin = 0, tMax = maxDistance;
        for (int i = 0; i < 3; i++) {
            double di = d[i] / len;
            if (Math.abs(di) < 1.0e-12) {
                if (s[i] < min[i] || s[i] > max[i]) return null;
                continue;
            }
            double t1 = (min[i] - s[i]) / di, t2 = (max[i] - s[i]) / di;
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return null;
        }
        // Leaves the hit block face null, while Bukkit's BoundingBox.rayTrace reports the face the
        // ray entered.
        return new RayTraceResult(start.clone().add(direction.clone().multiply(tMin / len)), null, null);
    }

    @Override
    public BoundingBox clone() {
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }
}

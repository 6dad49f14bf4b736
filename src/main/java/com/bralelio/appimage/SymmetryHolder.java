package com.bralelio.appimage;

import com.bralelio.appimage.drawing.Symmetry;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps one Symmetry per symmetry type, so each type remembers its own centre, angle and rotation
 * count, and which type is active.
 */
public class SymmetryHolder {

    public enum SymmetryType {
        MIRROR,
        KALEIDOSCOPE,
        ROTATION
    }

    private final Map<SymmetryType, Symmetry> mSymmetries =
            new EnumMap<SymmetryType, Symmetry>(SymmetryType.class);
    private SymmetryType mActiveType = SymmetryType.MIRROR;

    public SymmetryHolder(int centerX, int centerY) {
        // Mirror: one reflection across a vertical axis; its count is fixed.
        Symmetry mirror = create(centerX, centerY, true, 1, 1, 1);
        mirror.angle = 90;
        mSymmetries.put(SymmetryType.MIRROR, mirror);
        mSymmetries.put(SymmetryType.KALEIDOSCOPE, create(centerX, centerY, true, 3, 2, 12));
        mSymmetries.put(SymmetryType.ROTATION, create(centerX, centerY, false, 4, 2, 12));
    }

    private static Symmetry create(int centerX, int centerY, boolean reflect, int rotationCount,
            int minRotationCount, int maxRotationCount) {
        Symmetry symmetry = new Symmetry();
        symmetry.center.set(centerX, centerY);
        symmetry.reflect = reflect;
        symmetry.rotationCount = rotationCount;
        symmetry.minRotationCount = minRotationCount;
        symmetry.maxRotationCount = maxRotationCount;
        return symmetry;
    }

    public SymmetryType getActiveSymmetryType() {
        return mActiveType;
    }

    public void setActiveSymmetry(SymmetryType type) {
        mActiveType = type;
    }

    public Symmetry getActiveSymmetry() {
        return mSymmetries.get(mActiveType);
    }

    /**
     * Sets the rotation count of the active symmetry, kept within its limits.
     */
    public void setRotationCount(int count) {
        Symmetry symmetry = getActiveSymmetry();
        symmetry.rotationCount = Math.max(symmetry.minRotationCount,
                Math.min(symmetry.maxRotationCount, count));
    }
}

/*
 * Jitters each stroke point in a random direction, by a random distance up to the point's radius
 * times twice the configured factor. A fixed seed makes the scatter sequence repeatable.
 */
package com.bralelio.appimage.drawing;

import java.util.Random;

public class RandomScatterEngine implements ScatterEngine
{
    private final Random mRandom = new Random(0);
    private final float mMaxDistance;

    public RandomScatterEngine( final float maxDistance )
    {
        mMaxDistance = maxDistance;
    }

    @Override
    public void addPoint( final StrokePoint requestedPoint, final StrokePointList results )
    {
        float angle = (float) (mRandom.nextFloat() * 2 * Math.PI);
        float maxDistance = requestedPoint.radius * mMaxDistance * 2;
        float distance = mRandom.nextFloat() * maxDistance;
        float dx = (float) Math.sin(angle) * distance;
        float dy = (float) Math.cos(angle) * distance;

        StrokePoint result = results.add(requestedPoint);
        result.x += dx;
        result.y += dy;
    }

    @Override
    public void reset()
    {
        // Reseeding with 0 restarts the same offset sequence a freshly built engine would produce.
        mRandom.setSeed(0);
    }
}

/*
 * Sizes a canvas from a cloud count n and scale t, keeps shape centres inside it and samples
 * random points in it. fit and countShapes share one relation, (W - w)(H - h) = n·t²·w·h for
 * canvas W×H and cloud w×h, so a canvas from fit counts back to about n shapes. The inherited size
 * field, which fit sets, is what placeShape and samplePoints read.
 */
package unnamed;

import java.util.Random;

public final class ProportionalLayout extends Layout
{
	@Override
	public final double computeScale(final int[] size, final double[] defaultCloudSize, final int cloudCount, final double cloudTargetScale)
	{
		// Example: with the size equal to the cloud size, b is 2 and c is -1; three clouds at
		// scale 1 make a 0, giving -2 / -4 = 0.5.
		final double a = Math.pow(Math.sqrt(cloudCount + 1) - 1, 2) * cloudTargetScale * cloudTargetScale - 1;
		final double b = size[0] / defaultCloudSize[0] + size[1] / defaultCloudSize[1];
		final double c = -size[0] * size[1] / defaultCloudSize[0] / defaultCloudSize[1];
		// Written as 2c / (-b - sqrt(D)), the same root that stays finite when a is 0.
		return 2 * c / (-b - Math.sqrt(b * b - 4 * a * c));
	}
	
	@Override
	public final void fit(double targetAspectRatio, final double[] defaultCloudSize, final int cloudCount, final double cloudTargetScale)
	{
		if (targetAspectRatio <= 0)
		{
			// With no target ratio the cloud grows uniformly: three clouds at scale 0.5 give 1 +
			// (2 - 1)·0.5 = 1.5.
			final double scale = cloudCount == 1 ? 1 : 1 + (Math.sqrt(cloudCount + 1) - 1) * cloudTargetScale;
			size = new int[]{(int)Math.round(defaultCloudSize[0] * scale), (int)Math.round(defaultCloudSize[1] * scale)};
		}
		else
		{
			if (cloudCount == 1)
			{
				size= new int[]{(int)Math.round(defaultCloudSize[0]), (int)Math.round(defaultCloudSize[1])};
				double aspectRatio = (double)size[0] / size[1];
				// A single cloud keeps its size and grows along one axis only: 300×200 at ratio 2
				// becomes 400×200.
				if (aspectRatio < targetAspectRatio)
				{
					// extend width
					size[0] = (int)Math.round(size[1] * targetAspectRatio);
				}
				else
				{
					// extend height
					size[1] = (int)Math.round(size[0] / targetAspectRatio);
				}
			}
			else
			{
				// solve the quadratic for the height
				double a = targetAspectRatio;
				double b = -(defaultCloudSize[0] + targetAspectRatio * defaultCloudSize[1]);
				double c = defaultCloudSize[0] * defaultCloudSize[1] * (1 - cloudCount * cloudTargetScale * cloudTargetScale);
				
				// Larger root: cloud 100×100, ratio 1, four clouds at scale 0.5 give c = 0 and a
				// height of 200.
				double height = (-b + Math.sqrt(b * b - 4 * a * c)) / 2 / a;
				size= new int[]{(int)Math.round(targetAspectRatio * height), (int)Math.round(height)};
			}
		}
	}
	
	@Override
	public final int countShapes(final int[] bounds, final double[] defaultCloudSize, final double cloudTargetScale)
	{
		// Each factor is floored at 1, so any bounds yield at least one shape; 200×200 with that
		// cloud and scale gives 2·2 = 4.
		return (int)Math.round(Math.max((bounds[0] - defaultCloudSize[0]) / defaultCloudSize[0] / cloudTargetScale, 1) * Math.max((bounds[1] - defaultCloudSize[1]) / defaultCloudSize[1] / cloudTargetScale, 1));
	}
	
	@Override
	public final int placeShape(double[] centerCoords, final double[] shapeCenterHint, final int[] defaultShapeSize, final int[] finalShapeSize, final double[] defaultCloudSize)
	{
		final double[] minCenter = new double[2];
		final double[] maxCenter = new double[2];
		final boolean[] atMin = new boolean[2];
		final boolean[] atMax = new boolean[2];
		
		// lowest and highest allowed center position
		minCenter[0] = shapeCenterHint[0] + finalShapeSize[0];
		minCenter[1] = shapeCenterHint[1] + finalShapeSize[1];
		maxCenter[0] = size[0] - minCenter[0] - 1;
		maxCenter[1] = size[1] - minCenter[1] - 1;
		
		// Clamped in place, and if the minimum exceeds the maximum the maximum wins; hint 10 and
		// shape 50 on a 1000-wide canvas allow 60 to 939.
		centerCoords[0] = Math.min(Math.max(centerCoords[0], minCenter[0]), maxCenter[0]);
		centerCoords[1] = Math.min(Math.max(centerCoords[1], minCenter[1]), maxCenter[1]);
		
		atMin[0] = centerCoords[0] == minCenter[0];
		atMin[1] = centerCoords[1] == minCenter[1];
		atMax[0] = centerCoords[0] == maxCenter[0];
		atMax[1] = centerCoords[1] == maxCenter[1];
		
		// Clamping assigns a bound exactly, so the equality tests above are exact; only both axes
		// pinned yield a corner code.
		final int edge;
		if (atMin[0] && atMin[1])
		{
			edge = 1;
		}
		else if (atMin[0] && atMax[1])
		{
			edge = 2;
		}
		else if (atMax[0] && atMin[1])
		{
			edge = 3;
		}
		else if (atMax[0] && atMax[1])
		{
			edge = 4;
		}
		else
		{
			edge = 0;
		}
		
		return edge;
	}
	
	@Override
	public final double[][] samplePoints(final int cloudUnitCount)
	{
		double[][] points= new double[cloudUnitCount][2];
		
		Random random = new Random();
		for (int i= 0; i < cloudUnitCount; i++)
		{
			// A fresh unseeded Random per call gives different points each time; nextInt throws if
			// a size dimension is not positive.
			points[i][0] = random.nextInt(size[0]);
			points[i][1] = random.nextInt(size[1]);
		}
		
		return points;
	}
	
	@Override
	public final boolean equals(Object layout)
	{
		return layout instanceof ProportionalLayout;
	}
	
}

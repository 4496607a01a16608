/*
 * Describes one component's hit region as an outline drawn from a start point followed by
 * horizontal or vertical moves, each move adding one vertex. Call initialise first, then addMove
 * for each move, then setCompleted to compute the bounding rectangle before contains is used.
 * contains answers hit tests on the outline. reset clears the outline so the object can be pooled
 * and initialised again.
 */
package net.belralia.client;

import net.belralia.shared.IPoolable;

public class Area implements IPoolable
{

	public int componentId;

	private Rectangle bounds;
	public int[] xpoints;
	public int[] ypoints;
	private int cntPoints;
	public boolean inUse;
	public byte logicalKey;
	public boolean isFocusable;
	public boolean isActive;
	public int highlightColour;

	public void initialise(int componentId,
	                       int highlightColour,
	                       byte logicalKey,
	                       boolean isFocusable,
	                       int startX,
	                       int startY,
	                       int cntMoves)
	{
		this.componentId = componentId;
		this.highlightColour = highlightColour;
		this.logicalKey = logicalKey;
		this.isFocusable = isFocusable;
		this.bounds = new Rectangle();
		// One slot for the start point plus one per move. For example, 3 moves give 4 points.
		this.xpoints = new int[cntMoves + 1];
		this.ypoints = new int[cntMoves + 1];
		xpoints[this.cntPoints] = startX;
		ypoints[this.cntPoints] = startY;
		this.cntPoints++;
		isActive = false;
		inUse = true;
	}

	public boolean isFree()
	{
		return !inUse();
	}

	public boolean inUse()
	{
		return inUse;
	}

	public Rectangle getBounds()
	{
		return bounds;
	}

	/**
	 * Each new vertex is the previous vertex shifted along one axis by the displacement, which may
	 * be negative. The arrays have no room beyond the cntMoves passed to initialise.
	 */
	public void addMove(boolean isXDir, int displacement)
	{
		if (cntPoints > 0)
		{
			int prevX = xpoints[cntPoints - 1];
			int prevY = ypoints[cntPoints - 1];
			int x = prevX;
			int y = prevY;
			if (isXDir)
			{
				x += displacement;
			}
			else
			{
				y += displacement;
			}
			xpoints[cntPoints] = x;
			ypoints[cntPoints] = y;
			cntPoints++;
		}
	}

	/**
	 * Takes the minimum and maximum over all recorded points. Width and height are the differences
	 * between them, so points from 0 to 10 give a width of 10.
	 */
	public void setCompleted()
	{
		int boundsMinX = Integer.MAX_VALUE;
		int boundsMinY = Integer.MAX_VALUE;
		int boundsMaxX = Integer.MIN_VALUE;
		int boundsMaxY = Integer.MIN_VALUE;

		for (int i = 0; i < cntPoints; i++)
		{
			int x = xpoints[i];
			boundsMinX = Math.min(boundsMinX, x);
			boundsMaxX = Math.max(boundsMaxX, x);
			int y = ypoints[i];
			boundsMinY = Math.min(boundsMinY, y);
			boundsMaxY = Math.max(boundsMaxY, y);
		}
		bounds.iX = boundsMinX;
		bounds.iY = boundsMinY;

		bounds.iWidth = boundsMaxX - boundsMinX;
		bounds.iHeight = boundsMaxY - boundsMinY;
	}

	public void reset()
	{
		this.componentId = 0;
		this.highlightColour = 0;
		this.logicalKey = 0;
		this.isFocusable = false;
		this.xpoints = null;
		this.ypoints = null;
		this.cntPoints = 0;
		this.inUse = false;
	}

	public boolean contains(int x, int y)
	{
		boolean contains = false;
		// Fewer than three points cannot enclose anything, so such areas report no hit.
		if (cntPoints > 2)
		{
			if (cntPoints == 4)
			{
				// four points: the area is treated as its bounding rectangle
				contains = bounds.contains(x, y);
			}
			else
			{
				contains = polygonContains(x, y);
			}
		}
		return contains;
	}

	private boolean polygonContains(int x, int y)
	{
		int i;
		int lastx, lasty;
		int curx, cury;

		// Count the edge crossings to the left of (x, y); an odd count
		// means the point is inside the polygon.
		lastx = xpoints[cntPoints - 1];
		lasty = ypoints[cntPoints - 1];
		int hits = 0;
		// Each edge runs from the previous vertex to the current one. Starting lastx and lasty at
		// the final point closes the outline.
		for (i = 0; i < cntPoints; lastx = curx, lasty = cury, i++)
		{
			curx = xpoints[i];
			cury = ypoints[i];
			// Horizontal edges are skipped. They cannot cross a horizontal ray, and the division
			// below would divide by zero.
			if (cury == lasty)
			{
				continue;
			}

			int leftx;
			if (curx < lastx)
			{
				if (x >= lastx)
				{
					continue;
				}
				leftx = curx;
			}
			else
			{
				if (x >= curx)
				{
					continue;
				}
				leftx = lastx;
			}

			int test1, test2;
			if (cury < lasty)
			{
				// The y range is half-open, so a vertex shared by two edges is counted once rather
				// than twice.
				if (y < cury || y >= lasty)
				{
					continue;
				}
				// When the point is left of both ends of the edge, the ray crosses the edge
				// without working out where.
				if (x < leftx)
				{
					hits++;
					continue;
				}
				test1 = x - curx;
				test2 = y - cury;
			}
			else
			{
				if (y < lasty || y >= cury)
				{
					continue;
				}
				if (x < leftx)
				{
					hits++;
					continue;
				}
				test1 = x - lastx;
				test2 = y - lasty;
			}

			// The point is counted if it lies left of the edge at height y. The multiply comes
			// before the integer division, so a slanted edge's slope is not truncated away.
			if (test1 < (test2 * (lastx - curx) / (lasty - cury)))
			{
				hits++;
			}
		}
		return ((hits & 1) != 0);
	}

	public String toString()
	{
		StringBuffer buff = new StringBuffer();

		buff.append("Key = ").append(logicalKey).append("\n");

		buff.append("Focusable = ").append(isFocusable).append("\n");

		buff.append("Location = (")
			.append(xpoints[0])
			.append(",")
			.append(ypoints[0])
			.append(")\n");

		buff.append("Points = [");

		// Lists every slot allocated by initialise, including slots that no addMove has filled
		// yet.
		for (int i = 0; i < xpoints.length; i++)
		{
			if (i > 0)
				buff.append(", ");
			buff.append("(").append(xpoints[i]).append(",").append(ypoints[i]).append(")");
		}
		buff.append("]\n");

		return buff.toString();
	}
}

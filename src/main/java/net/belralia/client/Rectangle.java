/*
 * Mutable rectangle with corner, border and colour attributes, made reusable through a pool
 * because reset clears every field. Callers fill it with one of two initialise overloads, then
 * test points or other areas against it with contains and intersects.
 */
package net.belralia.client;

import net.belralia.shared.IPoolable;

public class Rectangle implements IPoolable
{
	public int iX;
    public int iY;
    public int iWidth;
    public int iHeight;
    public boolean iIsTopLeft;
    public boolean iIsTopRight;
    public boolean iIsBottomLeft;
    public boolean iIsBottomRight;
    public boolean iHasTopBorder;
    public boolean iHasBottomBorder;
    public boolean iHasLeftBorder;
    public boolean iHasRightBorder;
    public int iCornerRadius;
    public int iColor;  
    public int iBorderColour;  
    public int iBorderStyle;  
    public int iBorderWidth;  

    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append("x = ").append(iX);
        buff.append(" y = ").append(iY);
        buff.append(" width = ").append(iWidth);
        buff.append(" height = ").append(iHeight);

        return(buff.toString());
    }
	
    /**
     * Sets only position and size; the corner, border and colour fields keep whatever they last
     * held, which is zero after reset.
     */
    public void initialise(int x, int y, int width, int height)
    {
        iX       = x;
        iY       = y;
        iWidth    = width;
        iHeight  = height;
    }

    /**
     * Sets geometry, the four corner flags, radius and colour, but leaves the four border flags
     * and the border colour, style and width untouched.
     */
    public void initialise(int aX, int aY, int aWidth, int aHeight,      
            boolean aIsTopLeft, boolean aIsTopRight,      
            boolean aIsBottomLeft, boolean aIsBottomRight,     
            int aCornerRadius, int aColor)      
    {
        iX = aX;
        iY = aY;
        iWidth = aWidth;
        iHeight = aHeight;
        iIsTopLeft = aIsTopLeft;
        iIsTopRight = aIsTopRight;
        iIsBottomLeft = aIsBottomLeft;   
        iIsBottomRight = aIsBottomRight;   
        iCornerRadius = aCornerRadius;   
        iColor = aColor;      
    }

    // reset in preparation for reuse (called from ObjectPool)   
    public void reset()
    {
        // Every field, border fields included, returns to its default so a reused object carries
        // nothing from its previous use.
        iX = 0;
        iY = 0;
        iWidth = 0;
        iHeight = 0;
        iIsTopLeft = false;   
        iIsTopRight = false;   
        iIsBottomLeft = false;   
        iIsBottomRight = false;     
        iHasTopBorder = false;
        iHasBottomBorder = false;
        iHasLeftBorder = false;
        iHasRightBorder = false;
        iCornerRadius = 0;     
        iColor = 0;     
        iBorderColour = 0;
        iBorderStyle = 0;
        iBorderWidth = 0;
    }

    /**
     * Edges are inclusive, so areas that merely touch count as intersecting: with iX=0 and
     * iWidth=10, an area at x=10 of width 5 passes since 10 <= 0+10. Unlike contains, zero or
     * negative sizes are not rejected here.
     */
    public boolean intersects(int x, int y, int w, int h)
    {
        return (x <= iX+iWidth && x+w >= iX && y <= iY+iHeight && y+h >= iY);
    }

    public boolean contains(int x, int y)
    {
        boolean contains = false;  

         // A rectangle with zero or negative width or height contains no point, not even its own
         // origin.
         if (iWidth > 0 && iHeight > 0)  
         {  
              // Inclusive on all sides: with iX=0 and iWidth=10, both x=0 and x=10 are inside.
              if (x >= iX && x <= iX + iWidth && y >= iY && y <= iY + iHeight)  
              {  
                  contains = true;  
              }  
         }  

          return contains;  
     }  
}

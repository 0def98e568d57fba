/*
 * Groups child overlays into one overlay that draws, hit-tests, reports bounds and priority, and
 * adds itself to a map by passing each call on to its children. layerIds holds the distinct layers
 * of the children in ascending order and is kept up by addChild, insertChild and refreshLayerIds.
 * Each change to the children invalidates the cached bounds, so the next getBounds recomputes
 * their union.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import maps.MapProxy;

public class GroupOverlay extends Overlay
{
	private String name;
	private List<Integer> layerFilter;
	/**
	 * Distinct child layer values, ascending, with no duplicates.
	 */
	protected List<Integer> layerIds;
	protected List<Overlay> children;
	
	public GroupOverlay(String name)
	{
		super();
		
		this.children = new ArrayList<Overlay>();
		this.layerFilter = null;
		this.layerIds = new ArrayList<Integer>();
		this.name = name;
	}
	
	public void draw(Canvas canvas, 
					 long originX, long originY,
					 int mapZoomLevel,
					 long viewOffsetX, long viewOffsetY,
					 float mapScale)
	{
		// For children on layers [2, 0, 2], layerIds is [0, 2], so the second child paints first
		// and then the first and third in list order. A child whose layer is not in layerIds is
		// not drawn.
		int currLayerId = 0;
		for (Iterator<Integer> iter = this.layerIds.iterator(); iter.hasNext();)
		{
			currLayerId = iter.next();
			for (Iterator<Overlay> it2 = children.iterator(); it2.hasNext();)
			{
				Overlay currOverlay = it2.next();
				if (currOverlay.getLayer() == currLayerId) 
					currOverlay.draw(canvas, originX, originY, mapZoomLevel, viewOffsetX, viewOffsetY, mapScale);
			}
		}
	}

	public long getPriority()
	{
		// Smallest priority among the children; with no children, the start value Long.MAX_VALUE
		// comes back.
		long currPrio = Long.MAX_VALUE;
        for (Iterator<Overlay> i = this.children.iterator(); i.hasNext();)
        {
			Overlay curr = i.next();
			currPrio = Math.min(curr.getPriority(), currPrio);
		}
        if (currPrio < Long.MAX_VALUE) return currPrio;
		else return Long.MAX_VALUE;
	}
	
    public boolean hitTest(long viewX, long viewY, int mapZoomLevel)
    {
		for (Iterator<Overlay> i = this.children.iterator(); i.hasNext();)
		{
			Overlay anOverlay = i.next();
            // The cheap bounds check, widened by the touch margin, runs first; the first child
            // that passes both checks ends the search with true.
            if (anOverlay.getHitBounds(mapZoomLevel).contains(viewX, viewY))
            {
                if (anOverlay.hitTest(viewX, viewY, mapZoomLevel)) return true;
            }
		}
		return false;
    }
	
	public void addToMap(MapProxy aMap, float mapScale)
	{
		for (Iterator<Overlay> i = this.children.iterator(); i.hasNext();)
		{
			Overlay anOverlay = i.next();
			anOverlay.addToMap(aMap, mapScale);
		}
	}

    @Override
    protected void updateBounds(int mapZoomLevel)
    {
        // Union of every child's bounds; with no children it stays an empty RectF.
        this.bounds = new RectF();
        for (Iterator<Overlay> i = this.children.iterator(); i.hasNext();)
        {
            Overlay anOverlay = i.next();
            RectF aBounds = anOverlay.getBounds(mapZoomLevel);
            // While the running union has zero width or height, the child's bounds replace it
            // instead of extending it.
            if (this.bounds.isEmpty()) this.bounds.set(anOverlay.getBounds(mapZoomLevel));
            if (aBounds.left < this.bounds.left) this.bounds.left = aBounds.left;
            if (aBounds.top < this.bounds.top) this.bounds.top = aBounds.top;
            if (aBounds.right > this.bounds.right) this.bounds.right = aBounds.right;
            if (aBounds.bottom > this.bounds.bottom) this.bounds.bottom = aBounds.bottom;
        }
    }

	public void insertChild(int index, Overlay child)
    {
		this.children.add(index, child);
        this.invalidateCache();
		// The contains check and sort keep draw reaching each layer once, lowest first.
		if (!this.layerIds.contains(child.getLayer())) this.layerIds.add(child.getLayer());
		Collections.sort(this.layerIds);
	}
	
	public void addChild(Overlay child)
	{
		this.children.add(child);
        this.invalidateCache();
		if (!this.layerIds.contains(child.getLayer())) this.layerIds.add(child.getLayer());
		Collections.sort(this.layerIds);
	}
	
	public void clear()
	{
		this.children.clear();
		this.invalidateCache();
		this.layerIds.clear();
	}
	
	public String getName() { return this.name; }
	
	public List<Integer> getLayerFilter() { return this.layerFilter; }
	
	public void refreshLayerIds()
	{
        this.invalidateCache();
		for (Iterator<Overlay> i = this.children.iterator(); i.hasNext();)
		{
			Overlay curr = i.next();
			// Ids are only added here; an id that no child uses any more stays in the list, and
			// draw just finds no child for it.
			if (!this.layerIds.contains(curr.getLayer())) this.layerIds.add(curr.getLayer());
		}
		Collections.sort(this.layerIds);
	}
	
	public void setLayerFilter(List<Integer> layerFilter) { this.layerFilter = layerFilter; }
}

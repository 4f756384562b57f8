package com.obrinix.gameModel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * One board cell: its screen position, its grid index (row, column), its id (inner cells 1..72
 * row by row, the border 0) and the tile on it. Species 0 means no tile was ever dealt here. On
 * level 19 the tile shows speciesTemp instead, where 21 is the face-down back.
 */
public class ItemModel {
	public static final int BACK = 21;
	private static final int VANISH_FRAMES = 3;
	private static Paint pickPaint;
	private int x, y;
	private Point location_point;
	private int id;
	private int species;
	private int speciesTemp;
	private boolean inscreen;
	private boolean bePicked;
	private boolean inDis;
	private int disFrame;
	private boolean secondUsed;
	private boolean roteFinish;
	private int roteDelay;

	public ItemModel(int x, int y, int row, int col, int id) {
		this.x = x;
		this.y = y;
		this.location_point = new Point(row, col);
		this.id = id;
		this.species = 0;
		this.inscreen = false;
	}

	/** A new deal: the tile is on screen and face up; level 19 turns it face-down after id frames. */
	public void inite(int level, int species) {
		this.species = species;
		this.speciesTemp = species;
		inscreen = true;
		bePicked = false;
		inDis = false;
		secondUsed = false;
		roteFinish = level != 19;
		roteDelay = id;
	}

	public void change(int species) {
		this.species = species;
		if (speciesTemp != BACK) {
			speciesTemp = species;
		}
	}

	public int getSpecies() {
		return species;
	}

	public int getId() {
		return id;
	}

	public Point getLocation_point() {
		return location_point;
	}

	public boolean isInscreen() {
		return inscreen;
	}

	public void setInscreen(boolean inscreen) {
		this.inscreen = inscreen;
	}

	public boolean isBePicked() {
		return bePicked;
	}

	public void setBePicked(boolean bePicked) {
		this.bePicked = bePicked;
	}

	public boolean isInDis() {
		return inDis;
	}

	public void setInDis(boolean inDis) {
		this.inDis = inDis;
		disFrame = 0;
	}

	public boolean isSecondUsed() {
		return secondUsed;
	}

	public void setSecondUsed(boolean secondUsed) {
		this.secondUsed = secondUsed;
	}

	public void setSpeciesTemp(int speciesTemp) {
		this.speciesTemp = speciesTemp;
	}

	public boolean isRoteFinish() {
		return roteFinish;
	}

	public void drawSelf(Canvas canvas, Paint paint, int level) {
		if (!inscreen) {
			return;
		}
		if (!roteFinish && --roteDelay <= 0) {
			speciesTemp = BACK;
			roteFinish = true;
		}
		int face = level == 19 ? speciesTemp : species;
		canvas.drawBitmap(GameSurfaceView.iconContainer[face - 1], x, y, paint);
		if (bePicked) {
			if (pickPaint == null) {
				pickPaint = new Paint();
				pickPaint.setStyle(Paint.Style.STROKE);
				pickPaint.setStrokeWidth(3);
				pickPaint.setColor(Color.RED);
			}
			canvas.drawRect(x, y, x + GameSurfaceView.picOffset_x, y + GameSurfaceView.picOffset_y, pickPaint);
		}
		if (inDis && ++disFrame >= VANISH_FRAMES) {
			inDis = false;
			inscreen = false;
		}
	}
}

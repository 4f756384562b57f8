package com.obrinix.gameModel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * A floating text that rises from a board cell: "+score" for a score above 0 and the streak for a
 * combine of 2 or more. A combine of -1 marks an empty slot. Sorting puts live effects first, by
 * order, and free slots last, since drawGame refills only the last slot.
 */
public class EffectScore implements Comparable<EffectScore> {
	private static final int LIFE = 10;
	public boolean isAlive;
	private Point cell;
	private int score;
	private long order;
	private int combine;
	private int frame;

	public EffectScore(Point cell, int score, long order, int combine) {
		this.cell = new Point(cell);
		this.score = score;
		this.order = order;
		this.combine = combine;
		this.isAlive = false;
	}

	public void setAlive(boolean isAlive) {
		this.isAlive = isAlive;
		frame = 0;
	}

	public void drawSelf(Canvas canvas, Paint paint) {
		Point p = GameSurfaceView.point[cell.x][cell.y];
		float y = p.y - frame * 2 * GameSurfaceView.scaleHeight_p;
		if (score > 0) {
			canvas.drawText("+" + score, p.x, y, paint);
		}
		if (combine >= 2) {
			canvas.drawText("Combo x" + combine, p.x, y - paint.getTextSize(), paint);
		}
		frame++;
		if (frame >= LIFE) {
			isAlive = false;
		}
	}

	@Override
	public int compareTo(EffectScore another) {
		if (isAlive != another.isAlive) {
			return isAlive ? -1 : 1;
		}
		return Long.compare(order, another.order);
	}
}

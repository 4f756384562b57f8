package com.obrinix.gameModel;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Random;

/**
 * The prop that travels along the bottom row: species 0 tip, 1 reshuffle, 2 score, 3 time. Once
 * tapped it enters its second state and flies as a star to its counter; on arrival
 * secondstateOver is set and the game grants the prop.
 */
public class Props {
	private static final int FLY_STEPS = 8;
	public int species;
	private int gameMode;
	private int start_y;
	private float location_x, location_y;
	private float offset_x, offset_y;
	private int flyStep;
	private int hitNum;
	private boolean inscreen;
	private boolean secondState;
	private boolean secondstateOver;
	private Random random = new Random();

	public Props(int y, int gameMode) {
		this.start_y = y;
		this.gameMode = gameMode;
		inite();
	}

	public void inite() {
		inscreen = false;
		secondState = false;
		secondstateOver = false;
		// DIY mode shows no score, so it never offers the score prop.
		do {
			species = random.nextInt(4);
		} while (gameMode == 1 && species == 2);
		hitNum = 0;
		location_x = -GameSurfaceView.propsPicOffset_x;
		location_y = start_y;
	}

	public int getSpecies() {
		return species;
	}

	public int getHitNum() {
		return hitNum;
	}

	public void setHitNum(int hitNum) {
		this.hitNum = hitNum;
	}

	public boolean isInscreen() {
		return inscreen;
	}

	public void setInscreen(boolean inscreen) {
		this.inscreen = inscreen;
	}

	public int getLocation_x() {
		return (int) location_x;
	}

	public int getLocation_y() {
		return (int) location_y;
	}

	public boolean isSecondState() {
		return secondState;
	}

	public void setSecondState(boolean secondState) {
		this.secondState = secondState;
	}

	public boolean isSecondstateOver() {
		return secondstateOver;
	}

	public void setSecondstateOver(boolean secondstateOver) {
		this.secondstateOver = secondstateOver;
	}

	/** Splits the flight to (x, y) into equal steps, one a frame. */
	public void calculate_second_offset(int x, int y) {
		flyStep = FLY_STEPS;
		offset_x = (x - location_x) / FLY_STEPS;
		offset_y = (y - location_y) / FLY_STEPS;
	}

	public void drawSelef(Canvas canvas) {
		if (!secondState) {
			canvas.drawBitmap(GameSurfaceView.propsPool[species], location_x, location_y, null);
			location_x += 4 * GameSurfaceView.scaleWidth_p;
			if (location_x > canvas.getWidth()) {
				inite();
			}
		} else if (!secondstateOver) {
			Bitmap star = GameSurfaceView.propsSceondStateC[flyStep % GameSurfaceView.propsSceondStateC.length];
			canvas.drawBitmap(star, location_x, location_y, null);
			location_x += offset_x;
			location_y += offset_y;
			flyStep--;
			if (flyStep <= 0) {
				secondstateOver = true;
			}
		}
	}
}

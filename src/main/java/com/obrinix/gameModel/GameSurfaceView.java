/*
 * Runs a tile-matching link game on a SurfaceView. A draw thread started from surfaceCreated
 * redraws roughly every 100 ms and, while holding the itemPool lock, judges the pair the player
 * tapped, scores links, applies the level's tile shift and ends the game on a win or a timeout.
 * Touch handling on the UI thread takes the same lock to add picks to selected, toggle pause and
 * spend hint and reshuffle charges. Two cells link when a path of at most two turns through empty
 * cells joins them: linkJudge finds that path, die scans for any linkable pair, and change or
 * changeInGame reshuffle until one exists. Cells are addressed as (row, column) in Point.x and
 * Point.y, with an outer ring around the 9-by-8 playable cells, and results reach the listener
 * through a Handler.
 */
package com.obrinix.gameModel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obrinix.MissKorealink.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

/**
 * Serves as its own SurfaceHolder callback and as the Runnable of the draw thread, so the surface
 * lifecycle, the frame loop and touch handling all share the fields below.
 */
public class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable{
	private SurfaceHolder sfh;
	private OnCompleteListener mOnCompleteListener;
	/**
	 * Board width in cells, outer ring included; arrays are sized [columY][columX], so the second
	 * index (Point.y) is the column, 0..9, and the playable columns are 1..8.
	 */
	private static int columX = 10;
	/**
	 * Board height in cells, outer ring included; rows 1..9 are playable, giving 9 × 8 = 72 inner
	 * cells.
	 */
	private static int columY = 11;
	/**
	 * Number of tile kinds per level, indexed by level 0..20; regame deals kinds 1..maxIcon in
	 * pairs, so with 10 kinds the 36 pairs give kinds 1–6 four pairs each and kinds 7–10 three
	 * each.
	 */
	private int maxIconContainer[] = {10, 12, 12, 14, 14, 16, 16, 18, 10, 12, 12, 14, 14, 16, 16, 18, 20, 20, 16, 8, 20};
	private int maxIcon;
	/**
	 * Live board, indexed [row][column]; it is also the monitor that the draw thread and touch
	 * handling lock before they read or change tiles or selected.
	 */
	private ItemModel[][] itemPool = new ItemModel[columY][columX];
	/**
	 * Second layer used on level 18: after a pair is removed, each of its cells takes the species
	 * stored here once, and isSecondUsed records that the layer was spent.
	 */
	public static ItemModel[][] itemPoolCopy = new ItemModel[columY][columX];
	/**
	 * Pixel top-left of every cell, ring included, filled in surfaceCreated and read by tile
	 * construction, path drawing and touch hit tests.
	 */
	public  static Point[][] point = new Point[columY][columX];
	/**
	 * Tile icons loaded from drawables pic1 to pic23 at half the background scale; the array is
	 * static, so every instance shares it, and releaseGameResource recycles it.
	 */
	public  static Bitmap[] iconContainer = new Bitmap[23];
	/**
	 * Four props images loaded from props1 to props4, scaled like the background; the first one's
	 * size becomes the props touch box.
	 */
	public  static Bitmap[] propsPool = new Bitmap[4]; 
	/**
	 * Three frames cut side by side from one star sheet in surfaceCreated.
	 */
	public  static Bitmap[] propsSceondStateC = new Bitmap[3]; 
	private Bitmap  emptyIcon;
	/**
	 * Target frame period in milliseconds; every per-frame counter (countTime, countCombineHold,
	 * countDrawPath, judgeDelay) counts in these frames.
	 */
	private int refreshTime = 100;
	private Random random;
	private Thread th;
	private Canvas canvas;
	private Paint paint, paint1, paint2;
	private Context context;
	private Handler handler;
	public  int level;
	public  int currentPlaying;
	public int countScore;
	private int levelLocation_x, levelLocation_y;
	private int scoreLocation_x, scoreLocation_y;
	private int pauseButtonLoaction_x, pauseButtonLocation_y;
	private Bitmap pausingPic;
	private int refreshPicLocation_x, refreshPicLocation_y;
	/**
	 * refreshNum is the number of reshuffles left; it starts at 1 in regame and props of species 1
	 * add more.
	 */
	private int refreshLocation_x, refreshLocation_y, refreshNum;
	/**
	 * Set when the refresh button is accepted and cleared on ACTION_UP, choosing the pressed or
	 * normal image.
	 */
	private boolean refreshPic_press;
	private int tipPicLocation_x, tipPicLocation_y;
	/**
	 * tipNum is the number of hints left; it starts at 3 in regame and props of species 0 add
	 * more.
	 */
	private int tipLocation_x, tipLocation_y, tipNum;
	private boolean tipPic_press;
	private int progressLocation_x, progressLocation_y;
	/**
	 * Remaining time in frames; it drops by one per frame while countRoteFinish is set, and the
	 * progress bar shows it as a fraction of GameActivity.timeContainerClassic[level].
	 */
	private int countTime;
	
	/**
	 * Frame counter for level 20 only, used to bring out the props item at a fixed interval.
	 */
	private int countInTwenty;
	/**
	 * Links made in the current combo; the combo ends after 30 linkless frames or on a failed
	 * judge, and if it reached 5 the props item appears with that hit count.
	 */
	private int countCombine;
	/**
	 * Frames since the last combo link; the end-of-frame update keeps it within 0..30.
	 */
	private int countCombineHold;
	
	private SoundPool soundPool;
	/**
	 * Music stream volume as a fraction of its maximum, read once in surfaceCreated and used for
	 * every sound played.
	 */
	public float volume;
	private int game_click1;
	private int game_over;
	private int game_win;
	private int game_link;
	private int game_click2;
	private int game_click3;
	private int game_click4;
	private int game_catchPro;
	
	private int screenWidth, screenHeight;
	/**
	 * Ratio of the screen to the background bitmap; applied to the background, the pause overlay,
	 * the props, path pieces and buttons, and halved for tile icons.
	 */
	private float scaleWidth, scaleHeight;
	/**
	 * Ratio of the screen to the GameActivity.standard_* design size; every HUD position and the
	 * board geometry are these standard values times this factor.
	 */
	public static float scaleWidth_p;
	public static float scaleHeight_p;
	/**
	 * Cell size in pixels, used for touch hit boxes and for centring path pieces within cells.
	 */
	public static int picOffset_x;
	public static int picOffset_y;
	/**
	 * Size of the props bitmap, used for the props touch box.
	 */
	public static int propsPicOffset_x;
	public static int propsPicOffset_y;
	private int progressPic_h;
	/**
	 * Pixel origin of cell (0,0); point[][] is laid out from it.
	 */
	private int gamePlace_x, gamePlace_y;
	
	/**
	 * Path pieces loaded from line1 to line6: indexes 0..3 are corners chosen by cornerJudge, 4
	 * runs along a row and 5 along a column.
	 */
	private Bitmap[] lineContainer = new Bitmap[6];
	/**
	 * Picked cells as (row, column), at most two; drawGame judges the two as a pair, and die(2)
	 * can replace them with a hinted pair.
	 */
	private List<Point> selected = new ArrayList<Point>();
	/**
	 * Scratch lists for linkJudge's two-turn search, holding the empty cells reachable in a
	 * straight line from each end.
	 */
	private List<Point> p1E = new ArrayList<Point>();
	private List<Point> p2E = new ArrayList<Point>();
	/**
	 * Level 18 cells whose second layer changeBaseOnGameStyle reveals once the removed pair has
	 * finished vanishing; null when nothing is pending.
	 */
	private Point p1, p2;
	/**
	 * Copies of paths accepted as links, waiting to be shown; drawGame takes one per frame.
	 */
	private Queue<Point[]> pathQueue = new LinkedList<Point[]>();
	/**
	 * Path written by the most recent linkJudge call, two to four points; die overwrites it while
	 * scanning, so drawGame stores a copy when a link is accepted.
	 */
	private List<Point> path = new ArrayList<Point>();
	private Point[] pathPointToDraw;
	/**
	 * In the letter mode, the cells cleared by the glyph, each drawn with emptyIcon.
	 */
	private Point[] emptyIcons;
	private boolean drawPath;
	/**
	 * False only on level 19 until the watched tile reports that its rotation finished; until then
	 * the timer, board touches, reshuffles and hints do nothing.
	 */
	private boolean countRoteFinish;
	/**
	 * Cycles 0,1,2,3,0,… one step per frame; a pending pair is judged only when it is 3, so at
	 * most one judgement every four frames.
	 */
	private int judgeDelay;
	private int countDrawPath;
	/**
	 * Set at the end of regame; touches on buttons and tiles are ignored until it is set.
	 */
	private boolean initeOver = false;
	
	private Bitmap bgBitmap;
	private Bitmap[] pausePic = new Bitmap[2];
	private Bitmap[] refreshPic = new Bitmap[2];
	private Bitmap[] tipPic = new Bitmap[2];
	private Bitmap[] progressPic = new Bitmap[2];

	public boolean stopGame;
	/**
	 * Stops all game logic; the run loop then draws the pause screen if pausing is set, otherwise
	 * the end screen. Pausing sets both flags.
	 */
	public boolean gameover;
	public boolean pausing;
	/**
	 * 1 selects the letter mode, which spells currentString one glyph per board; any other value
	 * runs the numbered levels.
	 */
	private int gameMode;
	private String currentString;
	private Resources res;
	/**
	 * Set when a pair is accepted; it keeps the level's tile shift and the deadlock test pending
	 * until the pair has finished vanishing.
	 */
	private boolean linkTwoWillDis;
	/**
	 * Score and combo effects waiting for a free display slot.
	 */
	private Queue<EffectScore> queue_score;
	/**
	 * Thirty effect slots drawn each frame; regame fills each slot with a placeholder so none is
	 * null.
	 */
	private EffectScore[] effectScores;
	/**
	 * Increasing number handed to each new effect.
	 */
	private long effect_order;
	/**
	 * When set, the next surfaceCreated only restarts the draw thread and keeps the board, bitmaps
	 * and sounds already loaded.
	 */
	public boolean isInterrupt;
	
	Props props;




	/**
	 * Sets up the three paints and the message handler; bitmaps, sounds and the board wait for
	 * surfaceCreated because they depend on the view's measured size.
	 */
	public GameSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		paint = new Paint();
		paint.setTextSize(10);
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		
		paint2 = new Paint();
		paint2.setTextSize(20);
		paint2.setColor(Color.WHITE);
		paint2.setAntiAlias(true);
		
		paint1 = new Paint();
		paint1.setAntiAlias(true);
		paint1.setColor(Color.BLUE);
		Typeface font = Typeface.create(Typeface.SERIF, Typeface.BOLD);  
		paint1.setTypeface(font);  
		paint1.setTextSize(28);  
		
		// The handler belongs to the thread that builds the view, so results sent from the draw
		// thread reach the listener on that thread, together with the current time and score.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				if(mOnCompleteListener != null)
					mOnCompleteListener.onComplete(msg.what, countTime, countScore);
			};
		};
		
		// Registering this view as the holder's callback is what later triggers surfaceCreated and
		// starts the game.
		sfh = this.getHolder();
		sfh.addCallback(this);
	}
	
	public synchronized void setOnCompleteListener(OnCompleteListener s) {
		this.mOnCompleteListener = s;
	}


	/**
	 * Draw-thread loop: each pass draws one frame and sleeps the rest of refreshTime; setting
	 * stopGame ends it after the current frame.
	 */
	@Override
	public void run() {		
		while(!stopGame){
			long beginT = SystemClock.uptimeMillis();
			if(!gameover){
				// Game logic and drawing run under the same lock that onTouchEvent takes, so a tap
				// never changes selected or a tile midway through a frame.
				synchronized (itemPool) {
					drawGame();
				}
			}else{
				if(pausing)
					drawPausing();
				else
					drawGameOver();
			}
			long endT = SystemClock.uptimeMillis();
			// A frame whose work took 30 ms sleeps 70 ms; one that took more than 100 ms sleeps 0,
			// so slow frames run back to back.
			int sleepTime = (int) (refreshTime- Math.abs(endT - beginT));
			sleepTime = sleepTime <= 0 ? 0 : sleepTime;
			try {
				Thread.sleep(sleepTime);
			} catch (Exception e) {e.printStackTrace();}
		}
		
	}


	/**
	 * One frame of play. It judges the pending pair, starts a queued path and effect, applies
	 * finished props, draws the board and HUD, and only then checks for a win, shifts tiles, tests
	 * for deadlock, advances the combo window and counts time down.
	 */
	private void drawGame() {
		
		// Level 19 watches the bottom-right inner cell; once that tile reports its rotation
		// finished, the timer and input start, and the flag stays set for the rest of the level.
		if(level == 19 && !countRoteFinish){
			if(itemPool[9][8].isRoteFinish())
				countRoteFinish = true;
		}
		
		// A pair is judged only after two picks exist and judgeDelay has reached 3, which leaves
		// the second pick visible for a few frames.
		if(selected.size() == 2 && judgeDelay >= 3){
			if(linkJudge(selected.get(0), selected.get(1))){				
				if(soundPool != null){
					soundPool.play(game_link, volume, volume, 1, 0, 1);
				}	
				// Both tiles start vanishing but stay on screen meanwhile, which is why the win
				// test and the tile shift below wait for noneVanishing.
				itemPool[selected.get(0).x][selected.get(0).y].setInDis(true);
				itemPool[selected.get(1).x][selected.get(1).y].setInDis(true);	
				linkTwoWillDis = true;
				// The path is copied because die, called later in the same frame, reuses the path
				// list.
				pathQueue.offer(path.toArray(new Point[0]));
				
				// Level 18 records each cell whose second layer is still unused, so that layer is
				// revealed in place once the pair has vanished.
				if(level == 18 && itemPoolCopy[selected.get(0).x][selected.get(0).y].isSecondUsed() == false){
					p1 = new Point(selected.get(0).x, selected.get(0).y);
					itemPoolCopy[selected.get(0).x][selected.get(0).y].setSecondUsed(true);
				}
				if(level == 18 && itemPoolCopy[selected.get(1).x][selected.get(1).y].isSecondUsed() == false){
					p2 = new Point(selected.get(1).x, selected.get(1).y);
					itemPoolCopy[selected.get(1).x][selected.get(1).y].setSecondUsed(true);
				}
				
				// A link within 30 frames of the previous one extends the combo; from the second
				// link on, an effect carrying the combo count is queued.
				if(countCombineHold <= 30){
					countCombine++;

					if(countCombine >= 2)
						queue_score.offer(new EffectScore(selected.get(0), 0, ++effect_order, countCombine));
					countCombineHold = 0;
				}

				// Links score 20 plus 10 per combo step once the combo reaches 2: a third link in
				// a row gives 3×10+20 = 50, a single link 20.
				int linkScore = (countCombine >= 2 ? countCombine : 0)*10 + 20;
				countScore += linkScore;
				// The letter mode shows no per-tile score; the other mode splits the link score
				// between the two tiles, for example 25 and 25 for a 50-point link.
				if(gameMode == 1){	
				}else{
					queue_score.offer(new EffectScore(selected.get(0), linkScore/2, ++effect_order, 0));
					queue_score.offer(new EffectScore(selected.get(1), linkScore/2, ++effect_order, 0));
				}
				itemPool[selected.get(0).x][selected.get(0).y].setBePicked(false);
				itemPool[selected.get(1).x][selected.get(1).y].setBePicked(false);
				selected.clear();
					
			}else{
				// A failed judge ends the combo, rewarding it with the props item first if it
				// reached 5.
				if(countCombine >= 5){
					props.setInscreen(true);
					props.setHitNum(countCombine);
				}
				
				countCombine = 0;
				countCombineHold = 0;
				
				// Level 19 turns both tiles back with ItemModel.BACK and drops the whole
				// selection.
				if(level == 19){
					itemPool[selected.get(0).x][selected.get(0).y].setSpeciesTemp(ItemModel.BACK);
					itemPool[selected.get(1).x][selected.get(1).y].setSpeciesTemp(ItemModel.BACK);
					itemPool[selected.get(0).x][selected.get(0).y].setBePicked(false);
					itemPool[selected.get(1).x][selected.get(1).y].setBePicked(false);
					selected.clear();
				}else{
					// Tapping the same cell twice keeps it picked; otherwise the first pick is
					// released and the second becomes the new first pick.
					if(selected.get(0).x == selected.get(1).x
							&& selected.get(0).y == selected.get(1).y){			
					}else{
						itemPool[selected.get(0).x][selected.get(0).y].setBePicked(false);
					}
					selected.remove(0);		
				}	
			}
		}

		// Each frame takes at most one queued path; drawPathMethod keeps showing it for five
		// frames.
		if(!pathQueue.isEmpty()){
			drawPath = true;
			pathPointToDraw = pathQueue.poll();
		}
			
		// A queued effect is started only when the array's last slot is not alive; the array is
		// then re-sorted by EffectScore's own ordering.
		if(!queue_score.isEmpty() && !effectScores[effectScores.length-1].isAlive){
			effectScores[effectScores.length-1] = null;
			effectScores[effectScores.length-1] = queue_score.poll();
			effectScores[effectScores.length-1].setAlive(true);
			Arrays.sort(effectScores);
		}
		
		// Once the props item finishes its second state, its reward is applied and the item is
		// reset.
		if(props.isSecondstateOver()){
			propsEffectArr(props.getSpecies());
			props.setSecondstateOver(false);
			props.inite();
		}
		
		try{
			// If lockCanvas returns null the first draw throws, the catch prints it and the
			// finally block skips the unlock, so the frame is simply lost.
			canvas = sfh.lockCanvas();
			canvas.drawBitmap(bgBitmap, 0, 0, paint1);
			// Only inner cells are drawn; the ring exists for path finding and tile shifts.
			for(int i = 1; i < itemPool.length - 1; i++){
				for(int j = 1; j < itemPool[i].length - 1; j++){
					itemPool[i][j].drawSelf(canvas, paint1, level);
				}
			}
			
			// In the letter mode, cells the glyph cleared are marked with emptyIcon.
			if(gameMode == 1){
				for(int i = 0; i < emptyIcons.length; i++)
					canvas.drawBitmap(emptyIcon, point[emptyIcons[i].x][emptyIcons[i].y].x, point[emptyIcons[i].x][emptyIcons[i].y].y, paint1);
			}


			canvas.drawBitmap(pausePic[0], pauseButtonLoaction_x, pauseButtonLocation_y, paint1);
			if(gameMode == 1){
				drawString();
			}else{
				canvas.drawText("LEVEL:"+(level+1), levelLocation_x, levelLocation_y, paint);
				canvas.drawText("SCORE:"+countScore, scoreLocation_x, scoreLocation_y, paint);
			}
			if(refreshPic_press){
				canvas.drawBitmap(refreshPic[1], refreshPicLocation_x, refreshPicLocation_y, null);
			}else{
				canvas.drawBitmap(refreshPic[0], refreshPicLocation_x, refreshPicLocation_y, null);
			}
			canvas.drawText(""+refreshNum, refreshLocation_x, refreshLocation_y, paint2);
			if(tipPic_press){
				canvas.drawBitmap(tipPic[1], tipPicLocation_x, tipPicLocation_y, null);
			}else{
				canvas.drawBitmap(tipPic[0], tipPicLocation_x, tipPicLocation_y, null);
			}
			canvas.drawText(""+tipNum, tipLocation_x, tipLocation_y, paint2);
			
			
			// The full bar is clipped to the time fraction: with 300 of 600 frames left and a
			// 200-pixel bar, 100 pixels of it show.
			canvas.drawBitmap(progressPic[0], progressLocation_x, progressLocation_y, null);
			
			canvas.save();
			canvas.clipRect(progressLocation_x, progressLocation_y, progressLocation_x + (float)countTime/GameActivity.timeContainerClassic[level] * progressPic[0].getWidth(), progressLocation_y + progressPic_h);
			canvas.drawBitmap(progressPic[1], progressLocation_x, progressLocation_y, null);
			canvas.restore();
			 
			
			// The path, the props item and the effects are drawn last so they lie over the tiles.
			if(drawPath)
				drawPathMethod();
			
			if(props.isInscreen())
				props.drawSelef(canvas);
			
			for(int i = 0; i < effectScores.length; i++){
				if(effectScores[i].isAlive)
					effectScores[i].drawSelf(canvas, paint1);
			}	
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			// The canvas must be posted even after an exception, otherwise the surface stays
			// locked.
			if(canvas != null){
				sfh.unlockCanvasAndPost(canvas);
			}
			canvas = null;
		}
		// noneVanishing stays true while no on-screen tile is still disappearing. boardEmpty stays
		// true only if no tile is on screen at all. tileCount counts on-screen tiles, counting a
		// disappearing tile twice.
		boolean noneVanishing = true;
		boolean boardEmpty = true;
		int tileCount = 0;
		
		for(int i = 1; i < itemPool.length - 1; i++){
			for(int j = 1; j < itemPool[i].length - 1; j++){
				if(itemPool[i][j].isInscreen() && itemPool[i][j].isInDis()){
					noneVanishing = false;
					tileCount++;
				}
				if(itemPool[i][j].isInscreen()){
					boardEmpty = false;
					tileCount++;
				}
			}
		}
		// The player wins when no tile is left, when exactly one tile that is not vanishing is
		// left in the letter mode, or, on level 18 after vanishing ends, when judgeInLevelet finds
		// a single tile.
		if(boardEmpty || (gameMode == 1 && tileCount == 1) || (noneVanishing && judgeInLevelet())){
			System.out.println("啊，赢了");
			
			// The time bonus rounds the frames left down to a multiple of ten: 347 frames left
			// adds 340 points.
			countScore += countTime/10 * 10;
			gameover = true;

			if(gameMode == 1)
				handler.sendEmptyMessage(GameActivity.CMDGAMEWINDIY);
			else
				handler.sendEmptyMessage(GameActivity.CMDGAMEWIN);
			
			if(soundPool != null){
				soundPool.play(game_win, volume, volume, 1, 0, 1);
			}
		}else{
			// The level's tile shift runs only after the removed pair has fully disappeared
			// (noneVanishing), and it runs before the deadlock test so that die sees the shifted board.
			if(!boardEmpty && linkTwoWillDis){
				if(noneVanishing){
					changeBaseOnGameStyle();
				}
			}
				
			// die(-1) clears linkTwoWillDis whatever it finds, so the shift and this test each run
			// once per accepted pair; only a deadlock triggers the reshuffle.
			if(!boardEmpty && linkTwoWillDis){
				if(noneVanishing){
					if(die(-1)){
						linkTwoWillDis = false;
						changeInGame();
					}
				}
			}
			
			// After 3 the counter returns to 0, giving the four-frame judging cycle.
			judgeDelay = judgeDelay+1 <= 3 ? judgeDelay+1 : 0;
			// Thirty frames without a link (about three seconds) end the combo; a combo of 5 or
			// more brings out the props item carrying its hit count.
			if(countCombineHold < 30){
				countCombineHold++;
			}else{
				if(countCombine >= 5){
					props.setInscreen(true);
					props.setHitNum(countCombine);
				}
				countCombineHold = 0;
				countCombine = 0;
			}
			
			// Time only runs once countRoteFinish is set; reaching zero ends the game and sends
			// the loss message for the current mode.
			if(countRoteFinish){
				countTime--;
				if(countTime <= 0){
					gameover = true;
					if(gameMode == 1)
						handler.sendEmptyMessage(GameActivity.CMDGAMEOVERDIY);
					else
						handler.sendEmptyMessage(GameActivity.CMDGAMEOVER);

					if(soundPool != null){
						soundPool.play(game_win, volume, volume, 1, 0, 1);
					}
					// Returning here skips the level 20 counter for this final frame.
					return;
				}
			}
			
			// On level 20 the counter climbs to 51 and the next frame resets it and shows the
			// props item, so the item appears about every 52 frames.
			if(level == 20 && countInTwenty <= 50){
				countInTwenty++;
			}else if(level == 20 && countInTwenty > 50){
				countInTwenty = 0;
				props.setInscreen(true);
			}
		}
		
	}
	
	/**
	 * Pause screen: the board and HUD are drawn frozen under pausingPic, with pausePic[1] in the
	 * pause button; no game logic runs, so countTime does not change.
	 */
	private void drawPausing(){
		try{
			canvas = sfh.lockCanvas();
			canvas.drawBitmap(bgBitmap, 0, 0, paint1);
			for(int i = 1; i < itemPool.length - 1; i++){
				for(int j = 1; j < itemPool[i].length - 1; j++){
					itemPool[i][j].drawSelf(canvas, paint1, level);
				}
			}
			
			if(gameMode == 1){
				for(int i = 0; i < emptyIcons.length; i++)
					canvas.drawBitmap(emptyIcon, point[emptyIcons[i].x][emptyIcons[i].y].x, point[emptyIcons[i].x][emptyIcons[i].y].y, paint1);
			}

			canvas.drawBitmap(pausingPic, 0, 0, null);

			canvas.drawBitmap(pausePic[1], pauseButtonLoaction_x, pauseButtonLocation_y, null);
			if(gameMode == 1){
				drawString();
			}else{
				canvas.drawText("LEVEL:"+(level+1), levelLocation_x, levelLocation_y, paint);
				canvas.drawText("SCORE:"+countScore, scoreLocation_x, scoreLocation_y, paint);
			}
			if(refreshPic_press){
				canvas.drawBitmap(refreshPic[1], refreshPicLocation_x, refreshPicLocation_y, null);
			}else{
				canvas.drawBitmap(refreshPic[0], refreshPicLocation_x, refreshPicLocation_y, null);
			}
			canvas.drawText(""+refreshNum, refreshLocation_x, refreshLocation_y, paint2);
			if(tipPic_press){
				canvas.drawBitmap(tipPic[1], tipPicLocation_x, tipPicLocation_y, null);
			}else{
				canvas.drawBitmap(tipPic[0], tipPicLocation_x, tipPicLocation_y, null);
			}
			canvas.drawText(""+tipNum, tipLocation_x, tipLocation_y, paint2);
			
			canvas.drawBitmap(progressPic[0], progressLocation_x, progressLocation_y, null);
			
			canvas.save();
			canvas.clipRect(progressLocation_x, progressLocation_y, progressLocation_x + (float)countTime/GameActivity.timeContainerClassic[level] * progressPic[0].getWidth(), progressLocation_y + progressPic_h);
			canvas.drawBitmap(progressPic[1], progressLocation_x, progressLocation_y, null);
			canvas.restore();	
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(canvas != null){
				sfh.unlockCanvasAndPost(canvas);
			}
			canvas = null;
		}
	}
	
	/**
	 * End screen: the HUD without tiles, since game logic has stopped.
	 */
	private void drawGameOver() {
		try{
			canvas = sfh.lockCanvas();
			canvas.drawBitmap(bgBitmap, 0, 0, paint1);
			if(gameMode == 1){
				for(int i = 0; i < emptyIcons.length; i++)
					canvas.drawBitmap(emptyIcon, point[emptyIcons[i].x][emptyIcons[i].y].x, point[emptyIcons[i].x][emptyIcons[i].y].y, paint1);
			}

			canvas.drawBitmap(pausePic[0], pauseButtonLoaction_x, pauseButtonLocation_y, paint1);
			if(gameMode == 1){
				drawString();
			}else{
				canvas.drawText("LEVEL:"+(level+1), levelLocation_x, levelLocation_y, paint);
				canvas.drawText("SCORE:"+countScore, scoreLocation_x, scoreLocation_y, paint);
			}
			if(refreshPic_press){
				canvas.drawBitmap(refreshPic[1], refreshPicLocation_x, refreshPicLocation_y, null);
			}else{
				canvas.drawBitmap(refreshPic[0], refreshPicLocation_x, refreshPicLocation_y, null);
			}
			canvas.drawText(""+refreshNum, refreshLocation_x, refreshLocation_y, paint2);
			if(tipPic_press){
				canvas.drawBitmap(tipPic[1], tipPicLocation_x, tipPicLocation_y, null);
			}else{
				canvas.drawBitmap(tipPic[0], tipPicLocation_x, tipPicLocation_y, null);
			}
			canvas.drawText(""+tipNum, tipLocation_x, tipLocation_y, paint2);
			
			
			canvas.drawBitmap(progressPic[0], progressLocation_x, progressLocation_y, null);
			
			canvas.save();
			canvas.clipRect(progressLocation_x, progressLocation_y, progressLocation_x + (float)countTime/GameActivity.timeContainerClassic[level] * progressPic[0].getWidth(), progressLocation_y + progressPic_h);
			canvas.drawBitmap(progressPic[1], progressLocation_x, progressLocation_y, null);
			canvas.restore();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(canvas != null){
				sfh.unlockCanvasAndPost(canvas);
			}
			canvas = null;
		}
	}
	

	
	/**
	 * On first creation, loads every bitmap and sound scaled to the view, builds the cell grid and
	 * starts a new game; after an interruption it only clears the flags. Both paths then start a
	 * new draw thread.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		System.out.println("surfaceview创建");
		// The board and resources from before the interruption are kept as they are.
		if(isInterrupt){
			isInterrupt = false;
			stopGame = false;
		}else{
		
			res = getResources();
			
			gameMode = GameActivity.gameMode;
			// The letter mode draws its string with the larger blue serif paint instead of the
			// LEVEL and SCORE texts.
			if(gameMode == 1){
				currentString = GameActivity.currentString;
				currentPlaying = GameActivity.currentPlaying;
				paint.setTextSize(24);  
				paint.setColor(Color.BLUE);
				paint.setAntiAlias(true);   
				Typeface font = Typeface.create(Typeface.SERIF, Typeface.BOLD);  
				paint.setTypeface(font); 
			}
			

			
			screenWidth = getWidth();
			screenHeight = getHeight();
			// Dividing the view size by the design size gives the factor every standard position
			// is multiplied by; a 720-pixel-wide view against a 480 standard gives 1.5.
			scaleWidth_p = (float)screenWidth / GameActivity.standard_width;
			scaleHeight_p = (float)screenHeight / GameActivity.standard_height;
			
			try { 
				Bitmap tempBp_bg = BitmapFactory.decodeResource(res, R.drawable.bg_game);	
				scaleWidth = (float)screenWidth / tempBp_bg.getWidth();
				scaleHeight = (float)screenHeight / tempBp_bg.getHeight();
				Matrix matrix = new Matrix();
				matrix.setScale(scaleWidth, scaleHeight);
				Matrix matrix_icon = new Matrix();
				// Tile icons use half the background scale.
				matrix_icon.setScale(scaleWidth/2, scaleHeight/2);
				
				bgBitmap = Bitmap.createBitmap(tempBp_bg, 0, 0, tempBp_bg.getWidth(), tempBp_bg.getHeight(), matrix, true);	
				// createBitmap may return its source when no scaling is needed, so the source is
				// recycled only when a new bitmap came back.
				if(bgBitmap != tempBp_bg) tempBp_bg.recycle();
				tempBp_bg = null;	
				
				Bitmap tempBitmap = BitmapFactory.decodeResource(res, R.drawable.pause);
				pausingPic = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
				if(pausingPic != tempBitmap) tempBitmap.recycle();
				tempBitmap = null;

				// Centres the board horizontally: a 600-pixel board on a 720-pixel screen starts
				// at x = 60.
				gamePlace_x = (int) (-(GameActivity.standard_gamePlace_w * scaleWidth_p - screenWidth) / 2.0f);		
				// Shifts the board up by half the difference between the standard board height and
				// the standard surface height, scaled by the width factor.
				gamePlace_y = (int) (-(GameActivity.standard_gamePlace_h  - GameActivity.standard_surfaceview) * scaleWidth_p / 2.0f);
				// One cell is the scaled board size divided by the cell count, ring included.
				picOffset_x = (int) (GameActivity.standard_gamePlace_w * scaleWidth_p / columX);
				picOffset_y = (int) (GameActivity.standard_gamePlace_h * scaleHeight_p / columY); 
		
				int id_frame = 0;
				Bitmap src = null;
				String pre = null;
				for(int i = 0; i < iconContainer.length; i++){
					pre = "pic"+(i+1);
					// Icons are looked up by name; a missing name yields id 0, decodeResource then
					// returns null, and the resulting exception reaches the catch below.
					id_frame = getResources().getIdentifier(pre, "drawable", context.getPackageName());
					src = BitmapFactory.decodeResource(res, id_frame);
					iconContainer[i] = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix_icon,true);
					if(iconContainer[i] != src) src.recycle();
					src = null;
				}	
				
	
				
				for(int i=0; i<propsPool.length; i++){
					pre = "props"+(i+1);
					id_frame = getResources().getIdentifier(pre, "drawable", context.getPackageName());
					src = BitmapFactory.decodeResource(res, id_frame);
					propsPool[i] = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
					if(propsPool[i] != src) src.recycle();
					src = null;
				}
				// The props touch box is the size of the first props image.
				propsPicOffset_x = propsPool[0].getWidth();
				propsPicOffset_y = propsPool[0].getHeight();
				

				for(int i = 0; i < lineContainer.length; i++){
					pre = "line"+(i+1);
					id_frame = getResources().getIdentifier(pre, "drawable", context.getPackageName());
					src = BitmapFactory.decodeResource(res, id_frame);
					lineContainer[i] = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
					if(lineContainer[i] != src) src.recycle();
					src = null;
				}	
			
				float boardWidth = GameActivity.standard_gamePlace_w * scaleWidth_p;
				float boardHeight = GameActivity.standard_gamePlace_h * scaleHeight_p;
				// Cell (i, j) starts j cell widths right and i cell heights down from the board
				// origin, so Point.x of a board address picks the pixel row.
				for(int i = 0; i < point.length; i++){
					for(int j = 0; j < point[i].length; j++){
						point[i][j] = new Point((int)((boardWidth / columX ) * j + gamePlace_x), (int)((boardHeight / columY ) * i + gamePlace_y));
					}
				}
				
				// The pause button's position is scaled, but its two images are used at their
				// decoded size.
				pauseButtonLoaction_x = (int) (GameActivity.standard_pause_x * scaleWidth_p);
				pauseButtonLocation_y = (int) (GameActivity.standard_pause_y * scaleHeight_p);
				pausePic[0] = BitmapFactory.decodeResource(res, R.drawable.pause_normal);
				pausePic[1] = BitmapFactory.decodeResource(res, R.drawable.play_normal);
				
	
				tempBitmap = BitmapFactory.decodeResource(res, R.drawable.hint_normal);
				tipPic[0] = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
				if(tipPic[0] != tempBitmap) tempBitmap.recycle();
				tempBitmap = null;
				
				tempBitmap = BitmapFactory.decodeResource(res, R.drawable.hint_press);
				tipPic[1] = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
				if(tipPic[1] != tempBitmap) tempBitmap.recycle();
				tempBitmap = null;					
				
				tempBitmap = BitmapFactory.decodeResource(res, R.drawable.reset_normal);
				refreshPic[0] = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
				if(refreshPic[0] != tempBitmap) tempBitmap.recycle();
				tempBitmap = null;
				
				tempBitmap = BitmapFactory.decodeResource(res, R.drawable.reset_press);
				refreshPic[1] = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
				if(refreshPic[1] != tempBitmap) tempBitmap.recycle();
				tempBitmap = null;							
				
				levelLocation_x = (int) (GameActivity.standard_level_x * scaleWidth_p);
				levelLocation_y = (int) (GameActivity.standard_level_y * scaleHeight_p);
				scoreLocation_x = (int) (GameActivity.standard_score_x * scaleWidth_p);
				scoreLocation_y = (int) (GameActivity.standard_score_y * scaleHeight_p);		
				refreshPicLocation_x = (int) (GameActivity.standard_reset_x * scaleWidth_p);
				refreshPicLocation_y = (int) (GameActivity.standard_reset_y * scaleHeight_p);
				refreshLocation_x = (int) (GameActivity.standard_refresh_number_x * scaleWidth_p);
				refreshLocation_y = (int) (GameActivity.standard_refresh_number_y * scaleHeight_p);
				tipPicLocation_x = (int) (GameActivity.standard_hint_x * scaleWidth_p);
				tipPicLocation_y = (int) (GameActivity.standard_hint_y * scaleHeight_p);
				tipLocation_x = (int) (GameActivity.standard_hint_number_x * scaleWidth_p);
				tipLocation_y = (int) (GameActivity.standard_hint_number_y * scaleHeight_p);

				// The progress images are also left at their decoded size; progressPic_h sets the
				// clip height.
				progressPic[0] = BitmapFactory.decodeResource(res, R.drawable.p_empty);
				progressPic[1] = BitmapFactory.decodeResource(res, R.drawable.p_full);
				progressPic_h = progressPic[0].getHeight();
				progressLocation_x = (int) (GameActivity.standard_progress_x * scaleWidth_p);
				progressLocation_y = (int) (GameActivity.standard_progress_y * scaleHeight_p);

				// the star sheet holds three frames side by side
				tempBitmap = BitmapFactory.decodeResource(res, R.drawable.power_light_star);
				for(int i = 0; i < propsSceondStateC.length; i++){
					propsSceondStateC[i] = Bitmap.createBitmap(tempBitmap, (tempBitmap.getWidth()/3) * i, 0, tempBitmap.getWidth()/3, tempBitmap.getHeight());
				}
				tempBitmap.recycle();
				tempBitmap = null;
				
				
				tempBitmap = BitmapFactory.decodeResource(res, R.drawable.lettericon);
				emptyIcon = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
				if(emptyIcon != tempBitmap) tempBitmap.recycle();
				tempBitmap = null;
				
			}catch (Exception e) {
				handler.sendEmptyMessage(GameActivity.CMDINITGAMEERROR);
				e.printStackTrace();
				return;
			}
			
			// The props item is placed using the pixel y of the bottom ring row.
			props = new Props(point[columY - 1][0].y, gameMode);
			random = new Random();
			
			// Sounds are loaded only when sound is on; every play call checks soundPool for null,
			// so a silent game skips them.
			if(GameActivity.soundOn){
		        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		        volume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
		                / (float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 1);
		        game_click1 = soundPool.load(context, R.raw.sound_hit, 1);
		        game_catchPro = soundPool.load(context, R.raw.sound_hit_1, 1);
		        game_win = soundPool.load(context, R.raw.sound_win, 1);
		        game_link = soundPool.load(context, R.raw.sound_link, 1);
			}
			

			queue_score = new LinkedList<EffectScore>();
			// Effect slots exist before regame, which fills them with placeholders.
			effectScores = new EffectScore[30];
			effect_order = 0;

			// Text sizes scale with the height factor, replacing the sizes set in the constructor.
			paint.setTextSize(18 * scaleHeight_p);
			paint1.setTextSize(28 * scaleHeight_p);
			paint2.setTextSize(20 * scaleHeight_p);
			Typeface font2 = Typeface.createFromAsset(res.getAssets(), "fonts/HotCoffeeFont.otf");
			paint2.setTypeface(font2);
			
			// initItemPool must run before regame, which deals species into the cells it creates.
			initItemPool();
			
			regame();
		}
		
		// A new thread is started on every creation, including after an interruption.
		th = new Thread(this, "mythread");
		th.start();
		
	}
	


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		System.out.println("surfaceview改变");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		System.out.println("surfaceview消亡");
	}	

	/**
	 * Creates an ItemModel for every cell of both layers at its pixel position; ring cells get 0
	 * and inner cells 1..72 in row order, so (1,1) gets 1, (1,8) gets 8 and (2,1) gets 9.
	 */
	private void initItemPool(){
		int tempIndex = 0;
		for(int i = 0; i < itemPool.length; i++){
			for(int j = 0; j < itemPool[i].length; j++){
				if(j == 0 || j == itemPool[i].length-1 || i == 0 || i == itemPool.length-1){
					itemPool[i][j] = new ItemModel(point[i][j].x, point[i][j].y, i, j, 0);
					itemPoolCopy[i][j] = new ItemModel(point[i][j].x, point[i][j].y, i, j, 0);
				}else{
					tempIndex++;
					itemPool[i][j] = new ItemModel(point[i][j].x, point[i][j].y, i, j, tempIndex);
					itemPoolCopy[i][j] = new ItemModel(point[i][j].x, point[i][j].y, i, j, tempIndex);
				}
			}
		}
		
	}
	
	/**
	 * Left-pads with '0' bytes to the given length: "101" padded to 8 becomes "00000101". The
	 * input must not be longer than length.
	 */
	private String padLeft(String s, int length) {  
	    byte[] b = new byte[length];  
	    byte[] bs = s.getBytes();  
	    Arrays.fill(b, (byte) 48);  
	    System.arraycopy(bs, 0, b, length - bs.length, bs.length);  
	    return new String(b);  
	}  
	
	/**
	 * Shuffles species across all inner cells, swapping each cell with a random inner cell; level
	 * 18 shuffles the second layer separately. It repeats until die finds at least one linkable
	 * pair.
	 */
	private void change(){		
		
		int x, y;
		int tempV;
		int tmpX, tmpY;
		for(y = 1; y < itemPool.length - 1; y++){
			for(x = 1; x < itemPool[y].length - 1; x++){
				// nextInt(8)+1 gives a column in 1..8 and nextInt(9)+1 a row in 1..9, so the ring
				// is never touched. Here y is the row and x the column.
				tmpX = random.nextInt(columX - 2) + 1;
				tmpY = random.nextInt(columY - 2) + 1;
				
				tempV = itemPool[tmpY][tmpX].getSpecies();
				itemPool[tmpY][tmpX].change(itemPool[y][x].getSpecies());
				itemPool[y][x].change(tempV);
				if(level == 18){
					tmpX = random.nextInt(columX - 2) + 1;
					tmpY = random.nextInt(columY - 2) + 1;
					
					tempV = itemPoolCopy[tmpY][tmpX].getSpecies();
					itemPoolCopy[tmpY][tmpX].change(itemPoolCopy[y][x].getSpecies());
					itemPoolCopy[y][x].change(tempV);
				}
			}
		}
		
		// Each retry reshuffles from the current arrangement; die(-1) also clears linkTwoWillDis.
		if(die(-1)){
			System.out.println("死锁了");
			change();
		}
			
				
	}
	
	
	private void checkSecondFloor(int x, int y){
		if(x*y < 72){
			int tempId = random.nextInt(72 - itemPoolCopy[x][y].getId()) + 1 + itemPoolCopy[x][y].getId();
			int tempX = tempId / 8 + 1;
			int tempY  = tempId % 8;
			tempY = (tempY == 0 ? 8 : tempY);
			
			int tempSpecies = itemPoolCopy[x][y].getSpecies();
			itemPoolCopy[x][y].change(itemPoolCopy[tempX][tempY].getSpecies());
			itemPoolCopy[tempX][tempY].change(tempSpecies);
			if(checkSame(x, y))
				checkSecondFloor(x, y);
		}
	}
	
	private boolean checkSame(int x, int y){
		return itemPoolCopy[x][y].getSpecies() == itemPool[x][y].getSpecies();
	}
	
	/**
	 * Reshuffles the tiles still on screen. Their species are pooled and dealt back at random, so
	 * the counts of each kind, and therefore the pairs, are kept; on level 18 unused second-layer
	 * species join the same pool. Outside the letter mode it waits for countRoteFinish, and it
	 * repeats while die reports a deadlock.
	 */
	public void changeInGame(){
		if(gameMode != 1){
			if(!countRoteFinish)
				return;
		}
		int x, y;
		// Pool of species from every on-screen cell, plus, on level 18, each unused second-layer
		// species.
		List<Integer> tempList = new ArrayList<Integer>();
		for(x = 1; x < itemPool.length-1; x++){
			for(y = 1; y < itemPool[x].length-1; y++){
				if(itemPool[x][y].isInscreen()){
					
					 tempList.add(itemPool[x][y].getSpecies());
					 
					 if(gameMode != 1){
						 if(level == 18){
							if(itemPoolCopy[x][y].isSecondUsed() == false)
								tempList.add(itemPoolCopy[x][y].getSpecies());
						 }
					 }
				}
			}
		}
		
		for(x = 1; x < itemPool.length-1; x++){
			for(y = 1; y < itemPool[x].length-1; y++){
				if(itemPool[x][y].isInscreen()){
					// Drawing and removing a random entry deals the pool without replacement, so
					// it is empty after the last cell.
					int pick = random.nextInt(tempList.size());
					if(tempList.get(pick) == 0)
						System.out.println("这里取数有为0 ："+pick);
					itemPool[x][y].change(tempList.get(pick));
					tempList.remove(pick);
					// On level 18 the second layer draws from the same pool, so kinds can move
					// between layers but the total count stays the same.
					if(gameMode != 1){
						if(level == 18){
							if(itemPoolCopy[x][y].isSecondUsed() == false){
								pick = random.nextInt(tempList.size());
								if(tempList.get(pick) == 0)
									System.out.println("这里取数有为0 ："+pick);
								itemPoolCopy[x][y].change(tempList.get(pick));
								tempList.remove(pick);
							}
						}		
					}
					
				}
			}
		}
		
		// A deadlocked result is dealt again from scratch.
		if(die(-1)){
			changeInGame();
		}
		// Debug output on level 18 of the main mode, printing any cell left with species 0.
		if(level == 18 && gameMode == 0){
			System.out.println("进判断了");
			for(int i = 1; i < itemPool.length - 1; i++){
				for(int j = 1; j < itemPool[i].length - 1; j++){
					if(itemPool[i][j].getSpecies() == 0)
						System.out.println("出问题0 ： "+i+","+j);
					if(itemPoolCopy[i][j].getSpecies() == 0)
						System.out.println("出问题1 ： "+i+","+j);
				}
			}
		}
	}
	
	/**
	 * Decides whether two distinct cells of the same species can be joined by a path with at most
	 * two turns through empty cells, and records that path in path. It tries a straight line
	 * first, then the two one-turn corners, then two-turn routes.
	 */
	private boolean linkJudge(Point p1, Point p2){
		boolean linked = false;
		if(p1.equals(p2)){
			return linked;
		}else{
			path.clear();
			// Different species fail with path left empty.
			if(itemPool[p1.x][p1.y].getSpecies() == itemPool[p2.x][p2.y].getSpecies()){
				// Zero turns: same row or column with nothing on screen between; the path is just
				// the two ends.
				if(linkJudgeBase(p1, p2)){
					path.add(p1);
					path.add(p2);
					linked = true;
				}
				else{
					// One turn through the corner in p1's row and p2's column, which must itself
					// be empty.
					Point p = new Point(p1.x, p2.y);
					if(!itemPool[p.x][p.y].isInscreen() && linkJudgeBase(p1, p) && linkJudgeBase(p, p2)){
						path.add(p1);
						path.add(p);
						path.add(p2);
						linked = true;
					}
					else{
						// The other corner, in p2's row and p1's column.
						Point p3 = new Point(p2.x, p1.y);
						if(!itemPool[p3.x][p3.y].isInscreen() && linkJudgeBase(p1, p3) && linkJudgeBase(p3, p2)){
							path.add(p1);
							path.add(p3);
							path.add(p2);
							linked = true;
						}
						else{
							// Two turns: from each end, collect the empty cells straight up and
							// down its column; two of them in the same row with a clear line
							// between give p1 → pt1 → pt2 → p2.
							p1E.clear();
							p2E.clear();
							expandX(p1, p1E);
							expandX(p2, p2E);
							for(Point pt1 : p1E){
								for(Point pt2 : p2E){
									if(pt1.x == pt2.x){
										if(linkJudgeBase(pt1, pt2)){
											path.add(p1);
											path.add(pt1);
											path.add(pt2);
											path.add(p2);
											return true;
										}
									}
								}
							}
							
							// Then the same search along each end's row, matching cells in the
							// same column.
							p1E.clear();
							p2E.clear();
							expandY(p1, p1E);
							expandY(p2, p2E);
							for(Point pt1 : p1E){
								for(Point pt2 : p2E){
									if(pt1.y == pt2.y){
										if(linkJudgeBase(pt1, pt2)){
											path.add(p1);
											path.add(pt1);
											path.add(pt2);
											path.add(p2);
											return true;
										}
									}
								}
							}
							
						}
					}
				}
			}
		}
		
		return linked;
	}
	
	/**
	 * Collects the empty cells in p1's column, first moving to higher rows and then to lower ones,
	 * each run stopping at the first on-screen tile. The scan covers the ring rows 0 and columY-1;
	 * the order decides which two-turn path is found first.
	 */
	private void expandX(Point p1, List<Point> list){
		list.clear();
		for(int x = p1.x + 1; x < columY; x++){
			if(!itemPool[x][p1.y].isInscreen())
				list.add(new Point(x, p1.y));
			else
				break;
		}
		for(int x = p1.x - 1; x >= 0; x--){
			if(!itemPool[x][p1.y].isInscreen())
				list.add(new Point(x, p1.y));
			else
				break;
		}
	}
	
	/**
	 * Same as expandX along p1's row, covering columns 0 to columX-1.
	 */
	private void expandY(Point p1, List<Point> list){
		list.clear();
		for(int y = p1.y + 1; y < columX; y++){
			if(!itemPool[p1.x][y].isInscreen())
				list.add(new Point(p1.x, y));
			else
				break;
		}
		for(int y = p1.y - 1; y >= 0; y--){
			if(!itemPool[p1.x][y].isInscreen())
				list.add(new Point(p1.x, y));
			else
				break;
		}
	}
	
	/**
	 * True when the two cells share a row or a column and no on-screen tile lies strictly between
	 * them; the ends are not checked. Adjacent cells pass at once, and cells sharing neither fail.
	 */
	private boolean linkJudgeBase(Point p1, Point p2){
		boolean linked = true;
		int x1, x2, y1, y2;
		boolean flag = true;
		
		if(p1.x == p2.x){
			y1 = Math.min(p1.y, p2.y);
			y2 = Math.max(p1.y, p2.y);
			flag = true;
			for(int y = y1 + 1; y < y2; y++){
				if(itemPool[p1.x][y].isInscreen()){
					flag = false;
					break;
				}
			}
			if(flag){
				return linked;
			}
		}
		if(p1.y == p2.y){
			x1 = Math.min(p1.x, p2.x);
			x2 = Math.max(p1.x, p2.x);
			flag = true;
			for(int x = x1 + 1; x < x2; x++){
				if(itemPool[x][p1.y].isInscreen()){
					flag = false;
					break;
				}
			}
			if(flag){
				return linked;
			}
		}
		return false;
	}
	
	/**
	 * Returns true when no linkable pair exists, false as soon as one is found. With flag 2 it
	 * also gives a hint by making the found pair the selection; any other flag first clears
	 * linkTwoWillDis.
	 */
	public boolean die(int flag){
		// During level 19's rotation a hint finds nothing and reports a deadlock.
		if(flag == 2){
			if(!countRoteFinish)
				return true;
		}
		if(flag != 2)
			linkTwoWillDis = false;
		// Visits on-screen tiles that are not vanishing column by column, each column top to
		// bottom.
		for(int y = 1; y < columX - 1; y++){
			for(int x = 1; x < columY - 1; x++){
				if(itemPool[x][y].isInscreen() && !itemPool[x][y].isInDis()){
					// A partner is looked for only later in that order, lower in the same column
					// or anywhere in a later column, so each pair is tested once.
					for(int j = y; j < columX - 1; j++){
						if(j == y){
							for(int i = x + 1; i < columY - 1; i++){
								if(itemPool[i][j].isInscreen() && !itemPool[i][j].isInDis() && itemPool[i][j].getSpecies() == itemPool[x][y].getSpecies()){							
									// Every test overwrites path, which is why accepted paths are
									// copied before this scan runs.
									if(linkJudge(new Point(x, y), new Point(i, j))){
										// A hint drops the current picks and selects the found
										// pair.
										if(flag == 2){
											if(selected.size() == 1){
												itemPool[selected.get(0).x][selected.get(0).y].setBePicked(false);
											}else if(selected.size() == 2){
												itemPool[selected.get(0).x][selected.get(0).y].setBePicked(false);
												itemPool[selected.get(1).x][selected.get(1).y].setBePicked(false);
											}
											
											selected.clear();
											selected.add(new Point(x, y));
											selected.add(new Point(i, j));
											
											itemPool[i][j].setSpeciesTemp(itemPool[i][j].getSpecies());
											itemPool[x][y].setSpeciesTemp(itemPool[x][y].getSpecies());
											// Resetting judgeDelay makes drawGame judge the hinted
											// pair about three frames later, so the hint removes
											// the pair after briefly showing it.
											judgeDelay = 0;	
										}
										return false;
									}
								}
							}
						}else{
							for(int i = 1; i < columY - 1; i++){
								if(itemPool[i][j].isInscreen() && !itemPool[i][j].isInDis() && itemPool[i][j].getSpecies() == itemPool[x][y].getSpecies()){
									if(linkJudge(new Point(x, y), new Point(i, j))){
										if(flag == 2){
											if(selected.size() == 1){
												itemPool[selected.get(0).x][selected.get(0).y].setBePicked(false);
											}else if(selected.size() == 2){
												itemPool[selected.get(0).x][selected.get(0).y].setBePicked(false);
												itemPool[selected.get(1).x][selected.get(1).y].setBePicked(false);
											}
											
											selected.clear();
											selected.add(new Point(x, y));
											selected.add(new Point(i, j));
											
											itemPool[i][j].setSpeciesTemp(itemPool[i][j].getSpecies());
											itemPool[x][y].setSpeciesTemp(itemPool[x][y].getSpecies());
											judgeDelay = 0;	
										}
										return false;
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}
	
	
	/**
	 * Draws the path being shown: one line piece per cell step of each segment, leaving out the
	 * steps that touch a corner, then a corner piece at each bend. The path stays for five calls
	 * before it is cleared.
	 */
	private void drawPathMethod() {

		for (int i = 0; i < pathPointToDraw.length - 1; i++) {
			Point p1 = new Point(pathPointToDraw[i].x, pathPointToDraw[i].y);
			Point p2 = new Point(pathPointToDraw[i + 1].x,pathPointToDraw[i + 1].y);

			// Same row: lineContainer[4] goes from the middle of cell p3 to the middle of p4,
			// offset by half a cell width.
			if (p1.x == p2.x) {
				int tempStart = Math.min(p1.y, p2.y);
				int tempEnd = Math.max(p1.y, p2.y);
				for (int j = tempStart; j < tempEnd; j++) {
					Point p3 = new Point(p1.x, j);
					Point p4 = new Point(p1.x, j + 1);
					// Steps touching a corner cell are skipped so the corner image can fill that
					// cell.
					if (pathPointToDraw.length == 3) {
						if (p3.equals(pathPointToDraw[1]) || p4.equals(pathPointToDraw[1])) {
							continue;
						}
					}
					if (pathPointToDraw.length == 4) {
						if (p3.equals(pathPointToDraw[1])	|| p4.equals(pathPointToDraw[1])
							|| p3.equals(pathPointToDraw[2]) || p4.equals(pathPointToDraw[2])) {
							continue;
						}
					}
					canvas.drawBitmap(lineContainer[4],
							point[p3.x][p3.y].x + picOffset_x / 2,
							point[p3.x][p3.y].y, paint1);
				}
			} else if (p1.y == p2.y) {
				int tempStart = Math.min(p1.x, p2.x);
				int tempEnd = Math.max(p1.x, p2.x);
				for (int j = tempStart; j < tempEnd; j++) {
					Point p3 = new Point(j, p1.y);
					Point p4 = new Point(j + 1, p1.y);
					if (pathPointToDraw.length == 3) {
						if (p3.equals(pathPointToDraw[1]) || p4.equals(pathPointToDraw[1])) {
							continue;
						}
					}

					if (pathPointToDraw.length == 4) {
						if (p3.equals(pathPointToDraw[1]) || p4.equals(pathPointToDraw[1])
							|| p3.equals(pathPointToDraw[2]) || p4.equals(pathPointToDraw[2])) {
							continue;
						}
					}
					canvas.drawBitmap(lineContainer[5], point[p3.x][p3.y].x,
							point[p3.x][p3.y].y + picOffset_y / 2, paint1);
				}
			}

		}
		// A three-point path has one bend, a four-point path two.
		if (pathPointToDraw.length == 3) {
			int tempIndex = cornerJudge(pathPointToDraw[0],
					pathPointToDraw[1], pathPointToDraw[2]);
			drawCorner(tempIndex, pathPointToDraw[1]);
		} else if (pathPointToDraw.length == 4) {
			int tempIndex = cornerJudge(pathPointToDraw[0],
					pathPointToDraw[1], pathPointToDraw[2]);
			drawCorner(tempIndex, pathPointToDraw[1]);
			tempIndex = cornerJudge(pathPointToDraw[1], pathPointToDraw[2],
					pathPointToDraw[3]);
			drawCorner(tempIndex, pathPointToDraw[2]);
		}

		// The fifth call clears the path; a newly queued path replaces pathPointToDraw without
		// resetting this count.
		countDrawPath++;
		if (countDrawPath > 4) {
			countDrawPath = 0;
			drawPath = false;
			pathPointToDraw = null;
		}
	}
	
	/**
	 * Picks the corner image for the bend at p2 from where p3 lies relative to p1 and whether the
	 * first leg runs along a row. For p1 = (2,2), p2 = (2,5), p3 = (4,5): p3 has a higher row and
	 * column and the first leg stays in row 2, so the result is 1. It returns -1 when p1 and p3
	 * share a row or column.
	 */
	private int cornerJudge(Point p1, Point p2, Point p3) {
		int index = -1;
		if (p1.x < p3.x && p1.y < p3.y) {
			if (p1.x == p2.x) {
				index = 1;
			} else {
				index = 2;
			}
		} else if (p1.x < p3.x && p1.y > p3.y) {
			if (p1.x == p2.x) {
				index = 0;
			} else {
				index = 3;
			}
		} else if (p1.x > p3.x && p1.y < p3.y) {
			if (p1.x == p2.x) {
				index = 3;
			} else {
				index = 0;
			}
		} else if (p1.x > p3.x && p1.y > p3.y) {
			if (p1.x == p2.x) {
				index = 2;
			} else {
				index = 1;
			}
		}
		return index;
	}
	
	/**
	 * Anchors each corner image at the bend cell or next to it: 0 at the cell, 1 one column left,
	 * 2 one row up, 3 up and left. Index -1 draws nothing.
	 */
	private void drawCorner(int tempIndex, Point temPoint){
		if (tempIndex == 0) {
			canvas.drawBitmap(lineContainer[tempIndex], point[temPoint.x][temPoint.y].x, point[temPoint.x][temPoint.y].y, paint1);
		} else if (tempIndex == 1) {
			canvas.drawBitmap(lineContainer[tempIndex], point[temPoint.x][temPoint.y - 1].x, point[temPoint.x][temPoint.y - 1].y, paint1);
		} else if (tempIndex == 2) {
			canvas.drawBitmap(lineContainer[tempIndex], point[temPoint.x - 1][temPoint.y].x, point[temPoint.x - 1][temPoint.y].y, paint1);
		} else if (tempIndex == 3) {
			canvas.drawBitmap(lineContainer[tempIndex], point[temPoint.x - 1][temPoint.y - 1].x, point[temPoint.x - 1][temPoint.y - 1].y, paint1);
		}
	}

	/**
	 * After a removed pair has vanished, moves the remaining tiles as the level prescribes; levels
	 * n and n+9 share a style. Each style calls checkWhereToGo per tile in row order, top row
	 * first.
	 */
	private void changeBaseOnGameStyle(){
		// Levels 0 and 9 keep the tiles where they are.
		if(level == 0 || level == 9){
			
		}else if(level == 1 || level == 10){	
			// Levels 1 and 10: tiles whose location y is below columX/2 = 5 close toward column 1,
			// the others toward column 8.
			for(int i = 1; i < itemPool.length-1; i++){
				for(int j = 1; j < itemPool[i].length-1; j++){
					if(itemPool[i][j].isInscreen() && itemPool[i][j].getLocation_point().y < columX/2)
						checkWhereToGo(3, i, j, columX/2, 0);
					else if(itemPool[i][j].isInscreen() && itemPool[i][j].getLocation_point().y >= columX/2)
						checkWhereToGo(4, i, j, columX/2, columX);
				}
			}
		}else if(level == 2 || level == 11){	
			// Levels 2 and 11: tiles whose location x is below columY/2 = 5 close toward row 1,
			// the others toward row 9.
			for(int i = 1; i < itemPool.length-1; i++){
				for(int j = 1; j < itemPool[i].length-1; j++){
					if(itemPool[i][j].isInscreen() && itemPool[i][j].getLocation_point().x < columY/2)
						checkWhereToGo(1, i, j, columY/2, 0);
					else if(itemPool[i][j].isInscreen() && itemPool[i][j].getLocation_point().x >= columY/2)
						checkWhereToGo(2, i, j, columY/2, columY);
				}
			}
		}else if(level == 3 || level == 12){
			// Levels 3 and 12 do both splits, rows first.
			for(int i = 1; i < itemPool.length-1; i++){
				for(int j = 1; j < itemPool[i].length-1; j++){
					if(itemPool[i][j].isInscreen() && itemPool[i][j].getLocation_point().x < columY/2)
						checkWhereToGo(1, i, j, columY/2, 0);
					else if(itemPool[i][j].isInscreen() && itemPool[i][j].getLocation_point().x >= columY/2)
						checkWhereToGo(2, i, j, columY/2, columY);
				}
			}
			
			for(int i = 1; i < itemPool.length-1; i++){
				for(int j = 1; j < itemPool[i].length-1; j++){
					if(itemPool[i][j].isInscreen() && itemPool[i][j].getLocation_point().y < columX/2)
						checkWhereToGo(3, i, j, columX/2, 0);
					else if(itemPool[i][j].isInscreen() && itemPool[i][j].getLocation_point().y >= columX/2)
						checkWhereToGo(4, i, j, columX/2, columX);
				}
			}
		}else if(level == 4 || level == 13){
			// Levels 4 and 13 close every tile toward column 1.
			for(int i = 1; i < itemPool.length-1; i++){
				for(int j = 1; j < itemPool[i].length-1; j++){
					if(itemPool[i][j].isInscreen()){
						checkWhereToGo(3, i, j, columX, 0);
					}
				}
			}
		}else if(level == 5 || level == 14){
			// Levels 5 and 14 close every tile toward column 8.
			for(int i = 1; i < itemPool.length-1; i++){
				for(int j = 1; j < itemPool[i].length-1; j++){
					if(itemPool[i][j].isInscreen()){
						checkWhereToGo(4, i, j, 1, columX);
					}
				}
			}
		}else if(level == 6 || level == 15){
			// Levels 6 and 15 close every tile toward row 1.
			for(int i = 1; i < itemPool.length-1; i++){
				for(int j = 1; j < itemPool[i].length-1; j++){
					if(itemPool[i][j].isInscreen()){
						checkWhereToGo(1, i, j, columY, 0);
					}
				}
			}
		}else if(level == 7 || level == 16){
			// Levels 7 and 16 close every tile toward row 9.
			for(int i = 1; i < itemPool.length-1; i++){
				for(int j = 1; j < itemPool[i].length-1; j++){
					if(itemPool[i][j].isInscreen()){
						checkWhereToGo(2, i, j, 1, columY);
					}
				}
			}
		}else if(level == 8 || level == 17){
			// Levels 8 and 17 close toward the middle: tiles at location x 5 or more move up
			// without passing row 5, and the others move down within rows 1 to 4.
			for(int i = 1; i < itemPool.length-1; i++){
				for(int j = 1; j < itemPool[i].length-1; j++){
					if(itemPool[i][j].isInscreen() && itemPool[i][j].getLocation_point().x >= columY/2)
						checkWhereToGo(1, i, j, columY, columY/2 - 1);
					else if(itemPool[i][j].isInscreen() && itemPool[i][j].getLocation_point().x < columY/2)
						checkWhereToGo(2, i, j, 1, columY/2);
				}
			}
			
			// The same inward closing by column: location y 5 or more moves left no further than
			// column 5, and the others move right within columns 1 to 4.
			for(int i = 1; i < itemPool.length-1; i++){
				for(int j = 1; j < itemPool[i].length-1; j++){
					if(itemPool[i][j].isInscreen() && itemPool[i][j].getLocation_point().y >= columX/2)
						checkWhereToGo(3, i, j, columX, columX/2 - 1);
					else if(itemPool[i][j].isInscreen() && itemPool[i][j].getLocation_point().y < columX/2)
						checkWhereToGo(4, i, j, 1, columX/2);
				}
			}
		}else if(level == 18){
			// reveal the second-layer tiles under the pair just removed
			if(p1 != null){
				itemPool[p1.x][p1.y].change(itemPoolCopy[p1.x][p1.y].getSpecies());
				itemPool[p1.x][p1.y].setInscreen(true);
				// Clearing the pending cell means each removal reveals its second layer only once.
				p1 = null;
			}
			
			if(p2 != null){
				itemPool[p2.x][p2.y].change(itemPoolCopy[p2.x][p2.y].getSpecies());
				itemPool[p2.x][p2.y].setInscreen(true);
				p2 = null;
			}

		}
			
	}
	
	/**
	 * Moves one tile to close gaps. direction 1 moves toward lower rows, 2 toward higher rows, 3
	 * toward lower columns, and 4 toward higher columns. A gap is a cell with a non-zero species
	 * that is off screen, so the species-0 border is never counted as a gap. A single pending pick
	 * follows its tile.
	 */
	private void checkWhereToGo(int direction, int index_x, int index_y, int shiftEnd, int before){
		int gaps = 0;
		if(direction == 1){
			int tempSpecies = 0;
			// Every gap between before and the tile is counted, and callers go top row first, so
			// each tile jumps over all gaps above it: with tiles at rows 2 and 4 and gaps at 1 and
			// 3, row 2 moves to 1, then row 4 sees gaps at 2 and 3 and moves to 2.
			for(int i = index_x - 1; i > before; i--){
				if(itemPool[i][index_y].getSpecies() != 0 && !itemPool[i][index_y].isInscreen())
					gaps++;
			}
			if(gaps == 0){
				return;
			}
			tempSpecies = itemPool[index_x][index_y].getSpecies();
			itemPool[index_x][index_y].change(itemPool[index_x - gaps][index_y].getSpecies());
			// The vacated cell takes the gap's species and goes off screen, so later tiles count
			// it as a gap.
			itemPool[index_x][index_y].setInscreen(false);
			boolean tempPick = false;
			if(itemPool[index_x][index_y].isBePicked() && selected.size() == 1){
				tempPick = true;
				itemPool[index_x][index_y].setBePicked(false);
				selected.get(0).set(index_x - gaps, index_y);		
			}
			itemPool[index_x - gaps][index_y].change(tempSpecies);
			itemPool[index_x - gaps][index_y].setInscreen(true);
			itemPool[index_x - gaps][index_y].setBePicked(tempPick);
			
		}else if(direction == 2){	
			 int gap = -1;
			 // Only the first gap is found, so one call moves tiles by at most one cell. The tiles
			 // between the gap and shiftEnd then shift into it.
			 for(int i = index_x + 1; i <= before - 1; i++){
				if(itemPool[i][index_y].getSpecies() != 0 && !itemPool[i][index_y].isInscreen()){
					gaps++;
					gap = i;
					break;
				}
			 }
			 if(gaps == 0){
				 return;
			 }
			 System.out.println("gaps "+gaps);
			 // Trace with shiftEnd 5 and the gap found at row 7: the tile at row 6 moves to 7,
			 // then a tile at row 5 moves into 6. Cells already off screen are skipped.
			 for(int i = gap - gaps; i >= shiftEnd; i--){
				if(!itemPool[i][index_y].isInscreen())
				 	continue;
			 	int tempSpecies = itemPool[i][index_y].getSpecies();		
			 	itemPool[i][index_y].change(itemPool[i+gaps][index_y].getSpecies());
			 	itemPool[i][index_y].setInscreen(false);
			 	boolean tempPick = false;
				if(itemPool[i][index_y].isBePicked() && selected.size() == 1){
					tempPick = true;
					itemPool[i][index_y].setBePicked(false);
					selected.get(0).set(i+gaps, index_y);	
				}					
			 	itemPool[i+gaps][index_y].change(tempSpecies);
			 	itemPool[i+gaps][index_y].setInscreen(true);
			 	itemPool[i+gaps][index_y].setBePicked(tempPick);
			}
			 	 
		}else if(direction == 3){
			 int tempSpecies = 0;
			 // Same as direction 1 along the row, counting gaps in columns after before and left
			 // of the tile.
			 for(int i = index_y - 1; i > before; i--){
				if(itemPool[index_x][i].getSpecies() != 0 && !itemPool[index_x][i].isInscreen())
					gaps++;
			 }
			 if(gaps == 0){
				 return;
			 }
			 
			 tempSpecies = itemPool[index_x][index_y].getSpecies();
			 itemPool[index_x][index_y].change(itemPool[index_x][index_y - gaps].getSpecies());
			 itemPool[index_x][index_y].setInscreen(false);
			 boolean tempPick = false;
			 if(itemPool[index_x][index_y].isBePicked() && selected.size() == 1){
					tempPick = true;
					itemPool[index_x][index_y].setBePicked(false);
					selected.get(0).set(index_x, index_y - gaps);
			 }
			 itemPool[index_x][index_y - gaps].change(tempSpecies);
			 itemPool[index_x][index_y - gaps].setInscreen(true);
			 itemPool[index_x][index_y - gaps].setBePicked(tempPick);
				
		}
		else if(direction == 4){
			 int gap = -1;
			 // Same as direction 2 along the row: only the first gap to the right is used, and
			 // tiles from shiftEnd up to it move one column right.
			 for(int i = index_y + 1; i <= before - 1; i++){
				if(itemPool[index_x][i].getSpecies() != 0 && !itemPool[index_x][i].isInscreen()){
					gaps++;
					gap = i;
					break;
				}
			 }
			 if(gaps == 0){
				 return;
			 }
			 for(int i = gap - gaps; i >= shiftEnd; i--){
				if(!itemPool[index_x][i].isInscreen())
				 	continue;
			 	int tempSpecies = itemPool[index_x][i].getSpecies();
			 	itemPool[index_x][i].change(itemPool[index_x][i+gaps].getSpecies());
			 	itemPool[index_x][i].setInscreen(false);
			 	boolean tempPick = false;
				if(itemPool[index_x][i].isBePicked() && selected.size() == 1){
						tempPick = true;
						itemPool[index_x][i].setBePicked(false);
						selected.get(0).set(index_x, i+gaps);
				}					
			 	itemPool[index_x][i+gaps].change(tempSpecies);
			 	itemPool[index_x][i+gaps].setInscreen(true);
			 	itemPool[index_x][i+gaps].setBePicked(tempPick);
			 }
		}
	}
	
	/**
	 * Handles taps only on ACTION_DOWN, in this order: catching the props item, then the pause,
	 * refresh and hint buttons, then picking a tile. A hit on the props item or an accepted button
	 * ends handling for that tap.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// The props item can be caught only in its first state and while not paused; its
				// touch box is the props bitmap size.
				if(props.isInscreen() && !props.isSecondState() && !pausing){
					if(event.getX() >= props.getLocation_x() && event.getX() <= (props.getLocation_x() + propsPicOffset_x) 
							&& event.getY() >= props.getLocation_y() && event.getY() <= (props.getLocation_y() + propsPicOffset_y)){
						// Sets where the caught item flies to, matching its reward: the hint
						// count, the refresh count, the score or the current end of the progress
						// bar.
						switch(props.species){
							case 0:
								props.calculate_second_offset(tipLocation_x, tipLocation_y);
								System.out.println("加提示");
								break;
							case 1:
								props.calculate_second_offset(refreshLocation_x, refreshLocation_y);
								System.out.println("加刷新");
								break;
							case 2:
								props.calculate_second_offset(scoreLocation_x, scoreLocation_y);
								System.out.println("加分");
								break;
							case 3:
								props.calculate_second_offset(progressLocation_x + (int)((float)countTime/GameActivity.timeContainerClassic[level] * progressPic[0].getWidth()), progressLocation_y);
								System.out.println("加时间");
								break;
						}
						if(soundPool != null){
							soundPool.play(game_catchPro, volume, volume, 1, 0, 1);
						}
						props.setSecondState(true);
						// This break leaves the switch, so the tap does not also pick a tile.
						break;
					}
				}
				
				// Button handling runs under the board lock because refresh and hint rewrite the
				// tiles and selected.
				synchronized (itemPool) {
					try {
						if(initeOver){
							if(countRoteFinish){
								float tempdx = event.getX();
								float tempdy = event.getY();
								// The pause hit box is a fixed 57 pixels square from the scaled
								// button position and is not scaled.
								if (tempdx > pauseButtonLoaction_x && tempdx <= pauseButtonLoaction_x + 57 
										 && tempdy > pauseButtonLocation_y && tempdy <= pauseButtonLocation_y + 57) {
									
									System.out.println("pausing");
									// Pause sets gameover as well so the draw thread stops game
									// logic; resuming clears both and asks the host to restart the
									// music.
									if(pausing){
										pausing = false;
										gameover = false;	
										
										handler.sendEmptyMessage(GameActivity.CMDPLAYBACKGROUNDMUSIC);  
									}else{
										pausing = true;
										gameover = true;
										handler.sendEmptyMessage(GameActivity.CMDSTOPBACKGROUNDMUSIC);
									}
									
									break;
								}else if(!pausing && selected.size() != 2){
									
									if (tempdx > refreshPicLocation_x && tempdx <= refreshPicLocation_x + refreshPic[0].getWidth() 
											 && tempdy > refreshPicLocation_y && tempdy <= refreshPicLocation_y + refreshPic[0].getHeight()) {
										// With no refreshes left the tap falls through to the hint
										// check and the tile picking below.
										if(refreshNum > 0){
											refreshNum--;
											refreshPic_press = true;
											System.out.println("refresh");
											changeInGame();
											break;
										}
										
									}
									if (tempdx > tipPicLocation_x && tempdx <= tipPicLocation_x + tipPic[0].getWidth()
											&& tempdy > tipPicLocation_y && tempdy <= tipPicLocation_y + tipPic[0].getHeight()) {
										if(tipNum > 0){
											tipNum--;
											tipPic_press = true;
											System.out.println("tip");
											// die(2) selects a linkable pair for drawGame to
											// remove; the hint is spent even if none is found.
											die(2);
											break;
										}
									}
								}		
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Picking takes a separate lock so it sees the board after any button action.
				synchronized (itemPool) {
					try {
						if(initeOver){
							if(countRoteFinish && !pausing){
								for(int i = 1; i < point.length-1; i++){
									for(int j = 1; j < point[i].length-1; j++ ){
										if(itemPool[i][j].isInscreen() && !itemPool[i][j].isInDis() 
												&& event.getX() >= point[i][j].x && event.getX() < point[i][j].x + picOffset_x 
												&& event.getY() >= point[i][j].y && event.getY() < point[i][j].y + picOffset_y){
											
											Point tp = new Point(i, j);
											
											// A third tap while two picks are pending adds
											// nothing; drawGame must judge the pair first.
											if(selected.size() == 1){
												selected.add(tp);
												itemPool[i][j].setBePicked(true);
												// Setting the species as the temporary species is
												// done for every pick, as in die's hint.
												itemPool[i][j].setSpeciesTemp(itemPool[i][j].getSpecies());
												if(soundPool != null){
													soundPool.play(game_click1, volume, volume, 1, 0, 1);
												}
											}else if (selected.size() == 0) {
												selected.add(tp);	
												itemPool[i][j].setBePicked(true);
												itemPool[i][j].setSpeciesTemp(itemPool[i][j].getSpecies());
												if(soundPool != null){
													soundPool.play(game_click1, volume, volume, 1, 0, 1);
												}
											}								
										}
									}
								}
							}
							
						}					
					} catch (Exception e) {
						// On any failure while picking, all picks are released so the board is not
						// left half selected.
						System.out.println("touch exceptions");
						for(int i = 0; i < selected.size(); i++)
							itemPool[selected.get(i).x][selected.get(i).y].setBePicked(false);
						selected.clear();
						e.printStackTrace();
					}
				}
				
				

				break;

			case MotionEvent.ACTION_MOVE:
				break;

			// Lifting the finger restores the normal refresh and hint images.
			case MotionEvent.ACTION_UP:
				refreshPic_press = false;
				tipPic_press = false;
				break;
		}
			// Returning true consumes every event, so the view keeps receiving the rest of each
			// gesture.
			return true;
		}
	
	/**
	 * Starts the level set in GameActivity.gameLevel: resets counters and flags, deals species in
	 * pairs, clears the glyph cells in the letter mode, shuffles until a move exists and refills
	 * the effect slots. It must run after initItemPool and after surfaceCreated has made props,
	 * effectScores and queue_score.
	 */
	public void regame(){
		this.level = GameActivity.gameLevel;
		// Kinds for this level; levels beyond the 21 table entries would throw here.
		maxIcon = maxIconContainer[level];
		if(gameMode == 1){
			currentPlaying = GameActivity.currentPlaying;
		}
		stopGame = false;
		selected.clear();
		drawPath = false;
		countDrawPath = 0;
		linkTwoWillDis = false;
		// Only level 19 starts with countRoteFinish off.
		if(level == 19){
			countRoteFinish = false;
		}else{
			countRoteFinish = true;
		}
		judgeDelay = 0;
		countCombine = 0;
		countCombineHold = 0;
		countInTwenty = 0;
		
		int species = 1;
		int pairHalf = 0;
		// Species are dealt in pairs: species advances every second cell and wraps after maxIcon.
		// For example, with maxIcon 10 the cells get 1,1,2,2,…,10,10,1,1. The 72 inner cells hold
		// 36 pairs, so every tile has a partner.
		for(int i = 1; i < itemPool.length-1; i++){
			for(int j = 1; j < itemPool[i].length-1; j++){
				itemPool[i][j].inite(level, species);
				// The second layer gets the same deal on level 18; change() then shuffles it
				// separately.
				if(level == 18)
					itemPoolCopy[i][j].inite(level, species);
				if(pairHalf == 1){
					species++;
					pairHalf = 0;
					if(species > maxIcon)
						species = 1;
				}else{
					pairHalf = 1;
				}
			}
		}
		
		if(gameMode == 1){
			// each set bit of the current character's glyph clears one cell of the board
			int asciiCode = currentString.charAt(currentPlaying - 1);
			// Byte i of the glyph is column i+1 and bit j, counted from the high end, is row j+2,
			// so a glyph covers rows 2 to 9: a byte whose bits read 00011000 clears rows 5 and 6
			// of that column.
			byte[] tempBytes = GameActivity.bbuffer[asciiCode-33];
			List<Point> tempList = new ArrayList<Point>();
			String ss;
			for(int i = 0; i < tempBytes.length; i++){
				ss = Integer.toBinaryString(tempBytes[i] & 0xFF);
				// toBinaryString drops leading zeros, so padding restores the full eight bits
				// before they are mapped to rows.
				if(ss.length() < 8)
					ss = padLeft(ss, 8);
				for(int j = 0; j < ss.length(); j++){
					if(String.valueOf(ss.charAt(j)).equals("1")){
						itemPool[j+2][i+1].setInscreen(false);
						tempList.add(new Point(j+2, i+1));
					}


				}
			}
			// Pairs are dealt again over the tiles left on screen, continuing species and pairHalf
			// from the first pass.
			for(int i = 1; i < itemPool.length-1; i++){
				for(int j = 1; j < itemPool[i].length-1; j++){
					if(itemPool[i][j].isInscreen()){
						itemPool[i][j].change(species);
						if(pairHalf == 1){
							species++;
							pairHalf = 0;
							if(species > maxIcon)
								species = 1;
						}else{
							pairHalf = 1;
						}
					}
				}
			}
			if(tempList.size() != 0){
				emptyIcons = null;
				emptyIcons = tempList.toArray(new Point[0]);
			}
		}
		
		// The letter mode shuffles with changeInGame, which moves only on-screen tiles and so
		// keeps the glyph cells empty; the other mode shuffles every inner cell.
		if(gameMode == 1){
			changeInGame();
		}else{
			change();
		}
		
		if(gameMode == 0 && level == 18){
			for(int i = 1; i < itemPool.length - 1; i++){
				for(int j = 1; j < itemPool[i].length - 1; j++){
					System.out.println("item: "+i+","+j+".-"+itemPool[i][j].getSpecies());
					System.out.println("itemCopy: "+i+","+j+".-"+itemPoolCopy[i][j].getSpecies());
				}
			}
		}
		// Each slot gets a placeholder effect so the draw loop and the sort never meet a null.
		queue_score.clear();
		for(int i = 0; i < effectScores.length; i++){
			effectScores[i] = null;
			effectScores[i] = new EffectScore(new Point(0,0), 0, ++effect_order, -1);
		}
		pausing = false;
		gameover = false;
		isInterrupt = false;
		
		refreshPic_press = false;
		tipPic_press = false;
		tipNum = 3;
		refreshNum = 1;
		countScore = 0;
		// The clock starts full at this level's GameActivity.timeContainerClassic value.
		countTime = GameActivity.timeContainerClassic[level];
		props.inite();
		// Touches are accepted only from this point on.
		initeOver = true;
	}
	
	/**
	 * The loop ends after its current frame; unlike stopDrawThread, this does not wait for the
	 * thread.
	 */
	public void endGame(){
		stopGame = true;
	}
	
	/**
	 * Receives a GameActivity command code (a win, loss, init error or music request) with the
	 * time and score at the moment it was sent.
	 */
	public interface OnCompleteListener{
		void onComplete(int what, int countTime, int countScore);
	}

	public synchronized void removeListener() {
		mOnCompleteListener= null;
	}

	/**
	 * Applies the reward of a finished props item. Each reward uses max(1, floor(hitNum × 0.4 −
	 * 1)) units: hitNum 10 gives floor(3.0) = 3, so 3 hints, 3 refreshes, 150 points or 150
	 * frames.
	 */
	private void propsEffectArr(int species){
		int addTime;
		int hitNum = props.getHitNum();
		switch (species) {
		//tip
		case 0:
			double tempHit0 = Math.floor(hitNum * 0.4 - 1.0);
			tipNum += tempHit0 < 1.0 ? 1 : (int)tempHit0;
			break;
		//refresh
		case 1:
			double tempHit1 = Math.floor(hitNum * 0.4 - 1.0);
			refreshNum += tempHit1 < 1.0 ? 1 : (int)tempHit1;
			break;
		//score
		case 2:
			double tempHit2 = Math.floor(hitNum * 0.4 - 1.0);
			countScore += (tempHit2 < 1.0 ? 1 : (int)tempHit2) * 50;
			break;
		//time
		case 3:
			double tempHit3 = Math.floor(hitNum * 0.4 - 1.0);
			addTime = (tempHit3 < 1.0 ? 1 : (int)tempHit3) * 50;
			// Added time never pushes countTime past the level's full time.
			countTime = countTime + addTime <= GameActivity.timeContainerClassic[level] ? countTime + addTime  : GameActivity.timeContainerClassic[level];
			break;
		}
	}
	
	/**
	 * Letter mode HUD: shows at most ten characters of currentString around the current one, with
	 * ".." marking cut ends, and colours earlier characters blue, the current one red and later
	 * ones grey.
	 */
	private void drawString(){
		String tempS = null;
		int tempCurrenPlaying = 0;
		if(currentString.length() <= 10){
			tempS = currentString;
			tempCurrenPlaying = currentPlaying;
		}
		else{
			// For a character away from both ends, the window is the ten characters starting five
			// before it; the current one is fifth in that window and seventh after the leading
			// "..".
			if(((currentPlaying - 1 - 4) > 0) && ((currentPlaying + 5) < currentString.length()) ){		
				tempS = ".."+currentString.substring(currentPlaying - 5, currentPlaying + 5)+"..";
				tempCurrenPlaying = 7; 
			}
			else if((currentPlaying + 5) < currentString.length()){
				tempS = currentString.substring(0, 10) + "..";
				tempCurrenPlaying = currentPlaying;
			}
			else if((currentPlaying - 1 - 4) > 0){
				tempS = ".." + currentString.substring(currentString.length() - 10, currentString.length());
				// Near the end, the last ten characters follow "..": with length 15 and character
				// 13 current, the position is 10 − 2 + 2 = 10.
				tempCurrenPlaying = 10 - (currentString.length() - currentPlaying) + 2;			
			}
		}
		
		// The text is centred between the refresh button's x and the right edge of the screen.
		int stringL = refreshPicLocation_x + (screenWidth - refreshPicLocation_x - (int)paint.measureText(tempS))/2;
		for(int i = 0; i < tempS.length(); i++){
			// Each character is drawn at the measured width of the characters before it, so mixed
			// widths stay aligned.
			int tempL = stringL + (int)paint.measureText(tempS, 0, i);
			if((i+1) < tempCurrenPlaying){
				paint.setColor(Color.BLUE);
			}
			else if((i+1) == tempCurrenPlaying){
				paint.setColor(Color.RED);
			}
			else{
				paint.setColor(Color.GRAY);
			}		
			canvas.drawText(String.valueOf(tempS.charAt(i)), tempL, levelLocation_y, paint);
		}	
	}

	/**
	 * Restarts the draw thread with the current board after an interruption, without reloading
	 * anything.
	 */
	public void backToGameAfterPowerOff(){
		stopGame = false;
		isInterrupt = false;
		th = new Thread(this, "mythread");
		th.start();
	}
	
	/**
	 * True only on level 18 when exactly one tile remains on screen.
	 */
	private boolean judgeInLevelet(){
		boolean oneLeft = false;
		if(level == 18){
			int count = 0;
			for(int i = 1; i < itemPool.length-1; i++){
				for(int j = 1; j < itemPool[i].length-1; j++){
					if(itemPool[i][j].isInscreen()){
						count++;
					}
				}
			}
			if(count == 1)
				oneLeft = true;		
		}
		return oneLeft;
	}
	
	/**
	 * Stops the draw thread and waits for it, then releases the handler's messages, the sounds and
	 * every bitmap and tile. Everything runs in one try, so the first failure skips the rest.
	 * Afterwards the view cannot draw again, and the static bitmap arrays are emptied for every
	 * instance.
	 */
	public void releaseGameResource(){
		try {
			// The thread must be stopped first because it draws with the bitmaps recycled below.
			this.stopDrawThread(true);
			if(handler != null){
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
			if(soundPool != null){
				soundPool.release();
				soundPool = null;
			}
			
			stopGame = true;
			context = null;
			
			bgBitmap.recycle();
			res = null;
			
			int i;
			for(i = 0; i < itemPool.length; i++){
				for(int j = 0; j < itemPool[i].length; j++){		
					itemPool[i][j] = null;	
					itemPoolCopy[i][j] = null;
				}
			}
			for(i = 0; i < iconContainer.length; i++){
				iconContainer[i].recycle();
				iconContainer[i] = null;
			}
			pathQueue.clear();
			pathQueue = null;
			path.clear();
			for(i = 0; i < lineContainer.length; i++){
				lineContainer[i].recycle();
				lineContainer[i] = null;
			}
			
			for(i = 0; i < propsPool.length; i++){
				propsPool[i].recycle();
				propsPool[i] = null;
			}

		

			queue_score.clear();
			queue_score = null;
			effectScores = null;
			
			for(i = 0; i < pausePic.length; i++){
				pausePic[i].recycle();
				pausePic[i] = null;
			}
			for(i = 0; i < progressPic.length; i++){
				progressPic[i].recycle();
				progressPic[i] = null;
			}
			for(i = 0; i < propsSceondStateC.length; i++){
				propsSceondStateC[i].recycle();
				propsSceondStateC[i] = null;
			}
			for(i = 0; i < refreshPic.length; i++){
				refreshPic[i].recycle();
				refreshPic[i] = null;
			}
			for(i = 0; i < tipPic.length; i++){
				tipPic[i].recycle();
				tipPic[i] = null;
			}
			emptyIcon.recycle();
			emptyIcon = null;
			
			pausingPic.recycle();
			pausingPic = null;		
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets stopGame so the loop exits, waits for the thread to finish, then leaves stopGame at the
	 * given value; it does nothing when no thread was started.
	 */
	private void stopDrawThread(boolean stopGameStatus){
		System.out.println("check for alive...");
		if(th != null){
			stopGame = true;
			try {
				th.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			th = null;
			stopGame = stopGameStatus;
		}
	}
}

/*
 * A custom View that runs a one-button dodging game. update() advances the simulation by one tick,
 * onDraw() renders the current state, and touches reach tap() through onTouchEvent(). Play moves
 * from the title screen, to a difficulty chooser with a cymbal countdown, to play, then to death
 * and a game-over screen; the flags hasStarted, choosingDifficulty, isDead, canContinue and paused
 * track this, and update(), tap() and onDraw() all read them. The soul rectangle, bones and
 * blasters live in world coordinates that onDraw scales by globalScale about the view centre.
 * setActivity() must run before layout or drawing, because sizing, settings and high scores all go
 * through the activity.
 */
package me.obrizo.dodgysans;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class DrawTest extends View {
	
	
	Resources res;
	
	boolean newHighscore = false;
	
	/**
	 * Length in ticks of the countdown after a difficulty is chosen. onDraw fades to white over
	 * the first four fifths of it, which is 300/5*4 = 240 ticks.
	 */
	private static final int CYMBAL_MAX = 300;
	
	MediaPlayer heart_break, heart_hit, megalovania, blasterFire, blasterCharge, gameOver, menu, cymbal, newHigh;
	Vibrator vibrator;
	
	/**
	 * Vertical offset of the previous bone gap, or -1 before the first one. makeBone limits how
	 * far each new gap may jump from it. start() does not reset it, so the limit carries over from
	 * one game to the next.
	 */
	int lastHeight = -1;
	
	/**
	 * Length in pixels of the solid beam rectangle drawn below each blaster's beam sprite. It is
	 * used only for drawing, never for collision.
	 */
	static int blasterBeamSize = 20000;
	
	Typeface dtmSans;
	
	private int w, h;
	RectF soul;
	Bitmap heart, heart_br, bone, pause, mainMenu, mainMenu2, gameOverB, settingsB;
	Bitmap blaster_beam;
	Bitmap[] heartShards = new Bitmap[4];
	Bitmap[] blaster = new Bitmap[6];
	List<Bone> bones = new ArrayList<Bone>();
	List<GasterBlaster> blasters = new ArrayList<GasterBlaster>();
	/**
	 * Vertical speed of the soul in world units per tick, positive downward. onDraw also uses it
	 * as the heart's tilt in degrees.
	 */
	float acceleration = 0;
	boolean isDead = false;
	boolean hasStarted = false;
	/**
	 * Tick counter that start() zeroes. It also advances on the title screen. Gap narrowing, the
	 * HARD-only patterns and the 60-tick spawn cadence all read it.
	 */
	int time = 0;
	int score = 0;
	/**
	 * Ticks left before another bone may award a point. This stops two bones that cross the centre
	 * at almost the same moment from both scoring.
	 */
	int scoreCooldown = 0;
	List<HeartParticle> heartPart = new ArrayList<HeartParticle>();
	/**
	 * pause() sets one of these for each player that was playing, so unpause() resumes exactly
	 * those. die()'s delayed callbacks set two of them when they fire during a pause, so those
	 * sounds start on resume.
	 */
	boolean was_heart_break_playing = false;
	boolean was_heart_hit_playing = false;
	boolean was_megalovania_playing = false;
	boolean was_gameOver_playing = false;
	boolean was_blasterFire_playing = false;
	boolean was_blasterCharge_playing = false;
	boolean was_menu_playing = false;
	boolean was_cymbal_playing = false;
	boolean was_newHigh_playing = false;
	boolean renderHeartShards = false;
	boolean canContinue = false;
	/**
	 * Pixels per world unit, set in onSizeChanged so that 800 world units span the reference side
	 * of the screen.
	 */
	float globalScale = 1;
	boolean choosingDifficulty = false;
	boolean paused = false;
	/**
	 * While above zero, the 60-tick spawn check creates nothing.
	 */
	int boneDelay = 0;
	/**
	 * Countdown of a blaster attack. At 120 and at 60 it spawns a pair of blasters, and while it
	 * is above zero it holds boneDelay at 1.
	 */
	int blasterTimer = 0;
	/**
	 * -1 when idle; otherwise the ticks left in the countdown before play begins.
	 */
	int cymbalTimer = -1;
	/**
	 * Counts down from GAME_OVER_TIMER_MAX once the game-over screen appears, and drives its
	 * fade-in.
	 */
	int gameOverTimer = 0;
	int GAME_OVER_TIMER_MAX = 300;
	SharedPreferences settings;
	
	static final int EASY = 0, MEDIUM = 1, HARD = 2;
	int difficulty = EASY;
	
	private MainActivity act;
	
	/**
	 * Touch markers keyed by position, each mapped to its remaining lifetime in ticks. A negative
	 * x marks a move point. Because Point compares by value, a new touch at the same pixel
	 * replaces the old marker and restarts its lifetime.
	 */
	HashMap<Point, Integer> dinkPoints = new HashMap<Point, Integer>();
	
	/**
	 * Every constructor defers to init, so resources load the same way whether the view is created
	 * in code or inflated.
	 */
	public DrawTest(final Context context) {
		super(context);
		init(context);
	}
	
	public DrawTest(final Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public DrawTest(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	
	/**
	 * Loads each sound and bitmap once. With inScaled false the bitmaps keep their pixel size
	 * instead of being scaled for screen density, and the non-filtering paints in onDraw keep them
	 * sharp when stretched.
	 */
	public void init(final Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		heart_break = MediaPlayer.create(context, R.raw.soul_gameover_hit_break);
		heart_hit = MediaPlayer.create(context, R.raw.soul_gameover_hit);
		megalovania = MediaPlayer.create(context, R.raw.mus_zz_megalovania);
		megalovania.setLooping(true);
		cymbal = MediaPlayer.create(context, R.raw.mus_cymbal);
		newHigh = MediaPlayer.create(context, R.raw.save_succes);
		menu = MediaPlayer.create(context, R.raw.mus_menu0);
		menu.setLooping(true);
		menu.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				menu.start();
			}
		});
		blasterFire = MediaPlayer.create(context, R.raw.gasterblaster_fire);
		blasterCharge = MediaPlayer.create(context, R.raw.gasterblaster_charge);
		gameOver = MediaPlayer.create(context, R.raw.gameover);
		gameOver.setLooping(true);
		
		res = getResources();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;
		heart = BitmapFactory.decodeResource(res, R.drawable.spr_heartred_center_0, opt);
		heart_br = BitmapFactory.decodeResource(res, R.drawable.spr_heartbreak_0, opt);
		bone = BitmapFactory.decodeResource(res, R.drawable.spr_s_bonestab_v_0, opt);
		heartShards[0] = BitmapFactory.decodeResource(res, R.drawable.spr_heartshards_0, opt);
		heartShards[1] = BitmapFactory.decodeResource(res, R.drawable.spr_heartshards_1, opt);
		heartShards[2] = BitmapFactory.decodeResource(res, R.drawable.spr_heartshards_2, opt);
		heartShards[3] = BitmapFactory.decodeResource(res, R.drawable.spr_heartshards_3, opt);
		blaster[0] = BitmapFactory.decodeResource(res, R.drawable.spr_gasterblaster_0, opt);
		blaster[1] = BitmapFactory.decodeResource(res, R.drawable.spr_gasterblaster_1, opt);
		blaster[2] = BitmapFactory.decodeResource(res, R.drawable.spr_gasterblaster_2, opt);
		blaster[3] = BitmapFactory.decodeResource(res, R.drawable.spr_gasterblaster_3, opt);
		blaster[4] = BitmapFactory.decodeResource(res, R.drawable.spr_gasterblaster_4, opt);
		blaster[5] = BitmapFactory.decodeResource(res, R.drawable.spr_gasterblaster_5, opt);
		blaster_beam = BitmapFactory.decodeResource(res, R.drawable.spr_gasterblaster_beam, opt);
		pause = BitmapFactory.decodeResource(res, R.drawable.pause, opt);
		mainMenu = BitmapFactory.decodeResource(res, R.drawable.mainmenu, opt);
		mainMenu2 = BitmapFactory.decodeResource(res, R.drawable.mainmenu2, opt);
		settingsB = BitmapFactory.decodeResource(res, R.drawable.settings, opt);
		gameOverB = BitmapFactory.decodeResource(res, R.drawable.game_over, opt);
		dtmSans = Typeface.createFromAsset(getResources().getAssets(),"fonts/DTM-Sans.ttf"); 
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Text sizes are given in 800-unit reference pixels and multiplied by this factor, so text
		// scales with the screen.
		float fontMod = globalScale;
		
		Paint green = new Paint();
		green.setColor(Color.GREEN);
		green.setStyle(Paint.Style.FILL);
		Paint red = new Paint();
		red.setColor(Color.RED);
		red.setStyle(Paint.Style.FILL);
		Paint gold = new Paint();
		gold.setColor(0xFFFFA500); // orange
		gold.setStyle(Paint.Style.FILL);
		Paint white = new Paint();
		white.setColor(Color.WHITE);
		white.setStyle(Paint.Style.FILL);
		Paint yellow = new Paint();
		yellow.setColor(Color.YELLOW);
		yellow.setStyle(Paint.Style.FILL);
		Paint black = new Paint();
		black.setColor(Color.BLACK);
		black.setStyle(Paint.Style.FILL);
		
		Paint border = new Paint();
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(3f);
		border.setStrokeJoin(Join.ROUND);
		border.setStrokeMiter(10);
		border.setColor(Color.BLACK);
		border.setTextSize(70f*fontMod);
		border.setTypeface(dtmSans);
		
		Paint noFilter = new Paint();
		noFilter.setAntiAlias(false);
		noFilter.setFilterBitmap(false);
		
		float sc = globalScale;
		float centX = w/2;
		float centY = h/2;
		
		// Every world object is drawn inside this scale about the view centre. That makes world
		// coordinates from update() land on screen, and the visible world spans w/globalScale by
		// h/globalScale units. Text and buttons drawn after the restore use raw pixels.
		canvas.save();
		canvas.scale(sc, sc, centX, centY);
		
		for(int i = 0; i < bones.size(); i++) {
			Bone b = bones.get(i);
			Rect r = b.coll;
			if(drawCollision()) {
				white.setStyle(Style.STROKE);
				canvas.drawRect(r, white);
			}
			if(b.visible)
				canvas.drawBitmap(bone, null, r, noFilter);
		}
		
		for(int i = 0; i < blasters.size(); i++) {
			GasterBlaster b = blasters.get(i);
			
			Paint p = new Paint();
			p.setAntiAlias(false);
			p.setFilterBitmap(false);
			
			if(b.visible) {
				// Picks a sprite frame from the blaster's age in ticks: frame 0 before tick 48,
				// then frames 1, 2 and 3 for four ticks each. From tick 60 on, the frame flips
				// between 4 and 5 every two ticks.
				int frame = 0;
				if(b.timer >= 48 && b.timer < 52)
					frame = 1;
				if(b.timer >= 52 && b.timer < 56)
					frame = 2;
				if(b.timer >= 56 && b.timer < 60)
					frame = 3;
				if(b.timer >= 60) {
					if((b.timer % 4) >= 2)
						frame = 4;
					else
						frame = 5;
				}
				
				Bitmap spr = blaster[frame];
				
				int w = (int) (spr.getWidth() * b.size);
				int h = (int) (spr.getHeight() * b.size);
				
				Bitmap beam = blaster_beam;
				int beamW = 0;
				float op = 1;
				// The beam appears once the blaster fires at tick 60. Its width factor starts at
				// 1, because sin(-2.5π) = -1 zeroes the first term, and it returns to 1 at time
				// 60, where sqrt(0) = 0. Blasters are removed after timer 120, so time never
				// passes 60 here and the square root never gets a negative argument.
				if(b.timer > 60) {
					int time = b.timer - 60;
					float scale = (float) ((Math.sin((time-25f) * Math.PI / 10) + 1) * Math.sqrt(60f-time) / 4 + 1);
					beamW = (int) (beam.getWidth() * b.size * scale);
					// Fades the beam over its last 20 ticks. At time 40, sin(2.5π) = 1 gives full
					// opacity; at time 50, sin(3π) = 0 gives 0.5; from time 60 the beam is
					// invisible.
					if(time > 40 && time < 60)
						op = (float) ((Math.sin((time+10f) * Math.PI / 20) + 1) / 2);
					if(time >= 60)
						op = 0;
				}
				
				canvas.save();
				
				// Rotating about the blaster's own centre lets the sprite and beam be laid out as
				// if unrotated. The beam then follows the blaster's facing.
				canvas.rotate(b.dir, b.x, b.y);
				
				Rect bounds = new Rect(0, 0, spr.getWidth(), spr.getHeight());
				canvas.drawBitmap(spr, bounds,
						new Rect((int)b.x - w/2, (int)b.y - h/2, (int)b.x - w/2 + w, (int)b.y - h/2 + h), p);
				
				p.setColor(Color.WHITE);
				p.setAlpha((int) (255*op));
				
				// The beam head is centred on a fixed point of the sprite, given as pixel offsets
				// scaled by b.size. Its height is 4/7 of its width.
				int x = (int) (b.x - w /2 + 21f * b.size - beamW/2);
				int y = (int) (b.y - h/2 + 57f * b.size);
				
				Rect bounds1 = new Rect(0, 0, beam.getWidth(), beam.getHeight());
				canvas.drawBitmap(beam, bounds1, new Rect(x, y, x + beamW, (int)(beamW/7f*4) + y), p);
				
				p.setColor(Color.WHITE);
				p.setAlpha((int)(255*op));
				p.setStyle(Style.FILL);
				x = (int) (b.x - w /2 + 21f * b.size - beamW/2);
				// The solid beam body starts at the bottom of the head and extends blasterBeamSize
				// pixels, far enough to cross the screen.
				y = (int) (b.y - h/2 + 57f * b.size + beamW/7f*4);
				int x2 = x + beamW;
				int y2 = y + blasterBeamSize;
				Rect beamR = new Rect(x, y, x2, y2);
				
				canvas.drawRect(beamR, p);
				
				canvas.restore();
			}
			// The debug outline uses b.coll, which is not rotated with the sprite, so it shows the
			// hitbox that update() tests.
			if(drawCollision()) {
				p.setColor(Color.RED);
				p.setAlpha(255);
				p.setStyle(Style.STROKE);
				canvas.drawRect(b.coll, p);
			}
		}
		
		if(soul != null) {
			if(renderHeartShards) {
				for(int i = 0; i < heartPart.size(); i++) {
					HeartParticle p = heartPart.get(i);
					// Each shard cycles through the four shard frames at its own rate. Shard 0
					// changes frame every 5 ticks, shard 3 every 8, and the +i offset starts them
					// on different frames.
					int index = (time/(i + 5) + i)%heartShards.length;
					Bitmap spr = heartShards[index];
					int scale = 4;
					Rect r = new Rect((int)p.x, (int)p.y, (int)p.x+spr.getWidth()*scale, (int)p.y+spr.getHeight()*scale);
					
					canvas.drawBitmap(spr, null, r, noFilter);
					if(drawCollision()) {
						red.setStyle(Style.STROKE);
						canvas.drawRect(r, red);
					}
				}
			} else if(!isDead) {
				// Tilts the heart by its vertical speed, about its own centre, then undoes the
				// rotation so later drawing is not affected.
				float rot = acceleration;
				canvas.rotate(rot, soul.centerX(), soul.centerY());
				canvas.drawBitmap(heart, null, soul, noFilter);
				canvas.rotate(-rot, soul.centerX(), soul.centerY());
				if(drawCollision()) {
					red.setStyle(Style.STROKE);
					canvas.drawRect(soul, red);
				}
			} else {
				float x, y;
				// The broken heart sprite is scaled by the same factor that fits the whole heart
				// into the soul rectangle, and then centred on the soul.
				float scale = soul.height() / heart.getHeight();
				int w = (int) (heart_br.getWidth() * scale);
				int h = (int) (heart_br.getHeight() * scale);
				x = soul.centerX() - w/2;
				y = soul.centerY() - h/2;
				RectF r = new RectF(x, y, w+x, h+y);
				canvas.drawBitmap(heart_br, null, r, noFilter);
				if(drawCollision()) {
					red.setStyle(Style.STROKE);
					canvas.drawRect(r, red);
				}
			}
		}
		
		canvas.restore();
		
		// The game-over screen only appears after die()'s second delayed callback has set
		// canContinue, two seconds after death.
		if(isDead && canContinue) {
			white.setTypeface(dtmSans);
			white.setTextSize(100f*fontMod);
			
			float ratio = (float) gameOverB.getWidth() / gameOverB.getHeight();
			int gw = (int) (w - 100f*globalScale);
			int gh = (int) (gw / ratio);
			int x = w/2 - gw/2;
			int y = h/2 - gh/2 - (int)(50f*globalScale);
			Rect gr = new Rect(x, y, x+gw, y+gh);
			
			Paint p = new Paint();
			p.setAntiAlias(false);
			p.setFilterBitmap(false);
			
			// Fades in as gameOverTimer counts down from 300. At 300 the alpha is 0, at 150 it is
			// 127, and once the timer reaches 0 the alpha stays at 0xFF.
			int alpha = 0xFF;
			if(gameOverTimer > 0)
				alpha = (int) ((float)(GAME_OVER_TIMER_MAX-gameOverTimer)/GAME_OVER_TIMER_MAX * 255f);
			p.setAlpha(alpha);
			white.setAlpha(alpha);
			canvas.drawBitmap(gameOverB, null, gr, p);
			
			if(newHighscore) {
				// The text appears once the timer is below 240, the same tick at which update()
				// plays the new-high-score sound.
				if(gameOverTimer < GAME_OVER_TIMER_MAX - 60) {
					gold.setTypeface(dtmSans);
					gold.setTextSize(80f*fontMod);
					String str3 = "New High Score: " + score + "!";
					canvas.drawText(str3, w/2 - gold.measureText(str3)/2, h/2 - gold.getTextSize() * 4, gold);
				}
			}
			
			white.setTypeface(dtmSans);
			white.setTextSize(60f*fontMod);
			String str2 = "Tap to retry.";
			canvas.drawText(str2, w/2 - white.measureText(str2)/2, y + gh + 30f*fontMod + white.getTextSize(), white);
			
			white.setAlpha(0xFF);
		} else if(!hasStarted){
			if(choosingDifficulty) {
				// The chooser splits the screen into three rows of h/3. Row i is difficulty i,
				// matching the hit-testing in tap().
				int rh = (int) (h/3f);
				
				Paint pt = new Paint();
				pt.setStyle(Style.STROKE);
				pt.setTypeface(dtmSans);
				pt.setTextSize(100f*fontMod);
				pt.setStyle(Style.FILL);
				for(int i = 0; i < 3; i++) {
					if(drawCollision()) {
						Rect r = new Rect(1, (rh+1)*i, w, (rh+1)*i+rh-1);
						pt.setColor(getDifficultyColor(i));
						pt.setStyle(Style.STROKE);
						canvas.drawRect(r, pt);
						pt.setStyle(Style.FILL);
					}
					// Each unselected difficulty is drawn centred in its own row. The selected one
					// is drawn below, so it can move and grow during the countdown.
					if(i != difficulty) {
						pt.setColor(getDifficultyColor(i));
						String str = getDifficultyText(i);
						canvas.drawText(str, w/2 - pt.measureText(str)/2, h/3*(i+1) - rh/2, pt);
					}
				}
				
				Paint fg = new Paint();
				fg.setStyle(Style.FILL);
				// A white overlay fades in over the first 240 countdown ticks. For example,
				// cymbalTimer 180 gives thru = 120/240 = 0.5, which is about half alpha.
				if(cymbalTimer > -1) {
					int fadeMax = CYMBAL_MAX/5*4;
					float thru = (CYMBAL_MAX-cymbalTimer)/(float)fadeMax;
					if(thru > 1)
						thru = 1;
					fg.setColor(Color.argb((int)(0xFF * thru), 0xFF, 0xFF, 0xFF));
					canvas.drawRect(0, 0, w, h, fg);
				}
				// The chosen label slides from its own row to the middle row and grows from 100 to
				// 200 text units as thru goes from 0 to 1. When no countdown is running, thru is
				// forced to 0 so the label rests in its row.
				int mid = h/3*2 - rh/2;
				int start = h/3*(difficulty+1) - rh/2;
				int fadeMax = CYMBAL_MAX/5*4;
				float thru = (CYMBAL_MAX-cymbalTimer)/(float)fadeMax;
				if(thru > 1)
					thru = 1;
				if(cymbalTimer == -1)
					thru = 0;
				pt.setTextSize((100f + 100f * thru)*fontMod);
				String str = getDifficultyText(difficulty);
				int th = (int)(start + (mid - start) * thru);
				int x, y;
				x = (int) (w/2 - pt.measureText(str)/2);
				y = th;
				float maxShake = 5f * thru;
				canvas.save();
				// shake the chosen difficulty harder as the fade progresses
				canvas.rotate(Rand.range(-maxShake, maxShake), x + pt.measureText(str)/2, y-pt.getTextSize()/4f);
				pt.setColor(getDifficultyColor(difficulty));
				canvas.drawText(str, x, th, pt);
				canvas.restore();
			} else {
				// Title screen: a large heart centred on the screen, with the start prompt drawn
				// across its middle.
				RectF r = new RectF();
				float ww = 450f*fontMod;
				float hh = 450f*fontMod;
				float l = w / 2 - ww/2;
				float r1 = l+ww;
				float t = h / 2 - hh/2;
				float b = t+hh;
				r.set(l, t, r1, b);
				
				canvas.drawBitmap(heart, null, r, noFilter);
				
				black.setTypeface(dtmSans);
				black.setTextSize(70f*fontMod);
				border.setTextSize(70f*fontMod);
				String str = "Tap to start.";
				canvas.drawText(str, w/2 - black.measureText(str)/2, h/2, black);
				
				Paint vers = new Paint(white);
				vers.setTypeface(dtmSans);
				vers.setTextSize(60f*fontMod);
				// When an update is available, the version label blinks yellow for the second half
				// of each wall-clock second.
				if(UpdateThread.isUpdateAvailable && System.currentTimeMillis() % 1000 >= 500) {
					vers.setColor(Color.YELLOW);
				}
				String ver = "v" + MainActivity.VERSION_STR + (UpdateThread.isUpdateAvailable ? "!" : "") + (UpdateThread.checking ? "..." : "");
				canvas.drawText(ver, 30f*globalScale, h - 30f*globalScale, vers);
				
				// Outlines the bottom-left square that tap() treats as the update-check button.
				if(drawCollision()) {
					white.setStyle(Style.STROKE);
					int sizeR = (int) (200f*globalScale);
					Rect r2 = new Rect(0, h-sizeR, sizeR, h);
					canvas.drawRect(r2, white);
				}
			}
		}
		
		white.setStyle(Style.STROKE);
		
		if(hasStarted) {
			Paint pt = new Paint();
			pt.setStyle(Style.FILL);
			pt.setTypeface(dtmSans);
			pt.setTextSize(70f*fontMod);
			pt.setColor(getDifficultyColor(difficulty));
			
			
			// The score is always shown after death, even when the setting hides it during play.
			if(isDead || !act.getSettings().getBoolean("hideScoreWhilePlaying", false)) {
				String str = "Score: " + score;
				canvas.drawText(str, 50f*globalScale, 90f*globalScale, pt);
				
				str = "High: " + getHighscore();
				canvas.drawText(str, 50f*globalScale, 90f*globalScale + pt.getTextSize(), pt);
			}
		}
		
		// A translucent black layer (alpha 0xBF) dims the game under the pause label.
		if(paused) {
			Paint pt = new Paint();
			pt.setColor(Color.argb(0xBF, 0, 0, 0));
			pt.setStyle(Style.FILL);
			canvas.drawRect(0, 0, w, h, pt);
			
			white.setTypeface(dtmSans);
			white.setTextSize(150f*fontMod);
			String str = "Paused";
			canvas.drawText(str, w/2 - white.measureText(str)/2, h/2, white);
			
			if(drawCollision()) {
				int size = (int) (200f*globalScale);
				Rect r2 = new Rect(w-size, 0, w, size);
				canvas.drawRect(r2, white);
			}
		}
		
		// The top-right square is one button whose meaning depends on state. It goes to the main
		// menu after death, opens settings on the title screen, and pauses or resumes during play.
		// tap() tests the same rectangle in each state.
		if(hasStarted && isDead && canContinue) {
			int size = (int) (200f*globalScale);
			Rect r2 = new Rect(w-size, 0, w, size);
			canvas.drawBitmap(mainMenu, null, r2, null);
			if(drawCollision()) {
				canvas.drawRect(r2, white);
			}
		} else if(!hasStarted && !choosingDifficulty) {
			int size = (int) (200f*globalScale);
			Rect r2 = new Rect(w-size, 0, w, size);
			canvas.drawBitmap(settingsB, null, r2, null);
			if(drawCollision()) {
				canvas.drawRect(r2, white);
			}
		} else if(hasStarted && !isDead) {
			int size = (int) (200f*globalScale);
			Rect r2 = new Rect(w-size, 0, w, size);
			canvas.drawBitmap(pause, null, r2, null);
			if(drawCollision()) {
				canvas.drawRect(r2, white);
			}
			// While paused, the top-left square quits to the title screen; tap() handles it first.
			if(paused) {
				Rect r3 = new Rect(0, 0, size, size);
				canvas.drawBitmap(mainMenu2, null, r3, null);
				if(drawCollision()) {
					canvas.drawRect(r3, white);
				}
			}
		}
		
		if(debugMode()) {
			Paint vers = new Paint();
			vers.setTypeface(dtmSans);
			vers.setTextSize(40f*fontMod);
			vers.setColor(Color.YELLOW);
			vers.setStyle(Style.FILL);
			String ver = "debug";
			canvas.drawText(ver, w - vers.measureText(ver) - 20f*globalScale, h - 30f*globalScale, vers);
		}
		
		Paint downPaint = new Paint();
		downPaint.setColor(Color.argb(0x7F, 0xFF, 0xFF, 0xFF));
		downPaint.setStyle(Style.FILL);
		
		Paint movePaint = new Paint();
		movePaint.setColor(Color.argb(0x7F, 0xB4, 0xB4, 0xB4));
		movePaint.setStyle(Style.FILL);
		
		// A marker's radius is twice its remaining ticks. A down marker starts at 60 pixels and a
		// move marker at 40, and both shrink by 2 pixels per tick until update() removes them.
		for(Point pt:dinkPoints.keySet()) {
			int rad = dinkPoints.get(pt) * 2;
			Paint p = downPaint;
			int x = pt.x;
			// a negative x marks a move point
			if(x < 0) {
				x *= -1;
				p = movePaint;
			}
			canvas.drawCircle(x, pt.y, rad, p);
		} 
	}
	
	private String getDifficultyText(int difficulty) {
		String s;
		switch(difficulty) {
		case EASY:
			s = "Easy";
			break;
		case MEDIUM:
			s = "Medium";
			break;
		case HARD:
			s = "Hard";
			break;
		default:
			s = "???";
			break;
		}
		return s;
	}
	
	/**
	 * Advances the game by one tick. Touch markers age even while paused, but everything else
	 * stops then, including the time counter.
	 */
	public void update() {
		// Expired keys are collected and removed after the loop, because removing from a HashMap
		// while iterating its keySet throws ConcurrentModificationException. Replacing the value
		// of an existing key is not a structural change, so put() is allowed inside the loop.
		List<Point> toRem2 = new ArrayList<Point>();
		for(Point pt:dinkPoints.keySet()) {
			int time = dinkPoints.get(pt);
			if(time == 0) {
				toRem2.add(pt);
			} else {
				dinkPoints.put(pt, time-1);
			}
		}
		for(Point p:toRem2) {
			dinkPoints.remove(p);
		}
		
		if(!paused) {
			// Counts the countdown down from CYMBAL_MAX to 0. At 0 it returns to the idle value -1
			// and starts play, so the countdown lasts exactly 300 ticks.
			if(cymbalTimer > 0) {
				cymbalTimer--;
				if(cymbalTimer == 0) {
					cymbalTimer = -1;
					choosingDifficulty = false;
					hasStarted = true;
					start();
				}
			}
			// Plays the new-high-score sound 60 ticks after the game-over screen appears, the same
			// moment onDraw starts showing the text.
			if(gameOverTimer > 0) {
				gameOverTimer--;
				if(gameOverTimer == GAME_OVER_TIMER_MAX - 60) {
					if(newHighscore)
						newHigh.start();
				}
			}
			// Calling tickHearts twice per tick makes the shards fall at double speed.
			if(isDead) {
				tickHearts();
				tickHearts();
			}
			if(!isDead && hasStarted) {
				List<Bone> toRem = new ArrayList<Bone>();
				// start() clears soul, so the first tick of a game only creates a 100-unit square
				// at the centre, and physics begins on the next tick.
				if(soul == null) {
					soul = new RectF(w/2 - 50, h/2 - 50, w/2 + 50, h/2 + 50);
				} else {
					// Gravity adds 0.8 per tick, and speed is clamped to ±15 in both directions.
					// Only the floor is checked, so the soul can rise above the top of the screen.
					acceleration += 0.8;
					int capY = 15;
					if(acceleration > capY)
						acceleration = capY;
					capY = -capY;
					if(acceleration < capY)
						acceleration = capY;
					// The floor is the bottom edge of the visible world. For example, with h =
					// 1600 and globalScale 2 it is 800 + 400 = 1200 world units, which maps to
					// screen pixel 1600. The last step is shortened so the soul rests exactly on
					// it.
					if(soul.bottom + acceleration > h/2 + (h/globalScale)/2) {
						acceleration = h/2 + (h/globalScale)/2 - soul.bottom;
						die();
					}
					soul.offset(0, acceleration);
				}
				
				for(int i = 0; i < blasters.size(); i++) {
					GasterBlaster b = blasters.get(i);
					
					// Blaster lifecycle: for 60 ticks it eases a tenth of the remaining way toward
					// its target each tick. At tick 60 it snaps to the target and fires.
					// Afterwards it drifts backward at a fortieth per tick until it is removed
					// after tick 120.
					if(b.timer < 60) {
						b.x += (b.toX - b.x) / 10f;
						b.y += (b.toY - b.y) / 10f;
						b.dir += (b.toDir - b.dir) / 10f;
					} else if(b.timer == 60) {
						b.x = b.toX;
						b.y = b.toY;
						b.dir = b.toDir;
						
						// The new target lies 1600 units behind the blaster. A negative distance
						// along dir + 90 degrees points opposite the beam, so the blaster recoils
						// while firing.
						PointF p = polarToCartesian((float) Math.toRadians(b.dir + 90f), -1600f);
						b.toX = b.x + p.x;
						b.toY = b.y + p.y;
						
						if(blasterFire.isPlaying())
							blasterFire.pause();
						blasterFire.seekTo(0);
						blasterFire.start();
					} else if (b.timer > 60){
						b.x += (b.toX - b.x) / 40f;
						b.y += (b.toY - b.y) / 40f;
						b.dir += (b.toDir - b.dir) / 40f;
						
						Rect soulSimp = new Rect(0, 0, 0, 0);
						soul.round(soulSimp);
						// The hitbox only kills during ticks 61 to 99, while the beam is at its
						// widest.
						if(Rect.intersects(b.coll, soulSimp) && b.timer < 100) {
							die();
						}
					}
					
					b.timer++;
					
					// i-- compensates for the removal, so the element that shifts into slot i is
					// not skipped.
					if(b.timer > 120)
						blasters.remove(i--);
				}
				
				for(int i = 0; i < bones.size(); i++) {
					Bone b = bones.get(i);
					
					Rect rect = b.coll;
					boolean done = true;
					// A bone is finished once it has fully left the visible world on the side it
					// moves toward. A bone with moveX of 0 counts as finished at once.
					if(b.moveX < 0) {
						done = rect.right <= w/2 - (w/globalScale)/2;
					} else if(b.moveX > 0) {
						done = rect.left >= w/2 + (w/globalScale)/2;
					}
					if(done) {
						toRem.add(b);
					} else {
						rect.offset(b.moveX, b.moveY);
						// A point is awarded when a bone's centre passes the screen centre.
						// makeBone marks one bone of each pair as scored, so normally only one
						// point per pair remains.
						if(scoreCooldown == 0 && !b.scored && rect.centerX() < w/2) {
							b.scored = true;
							scoreCooldown = 4;
							score++;
						}
						
						Rect soulSimp = new Rect(0, 0, 0, 0);
						soul.round(soulSimp);
						if(Rect.intersects(rect, soulSimp))
							die();
					}
				}
				
				// Finished bones are removed after the loop, so the indexed loop never skips an
				// element.
				bones.removeAll(toRem);
				
				
				if(scoreCooldown > 0)
					scoreCooldown--;
				
				if(boneDelay > 0) {
					boneDelay--;
				}
				
				// Blaster attack: at 120 it spawns blasters near the bottom-right and top-right
				// corners of the visible world, and at 60 it spawns a pair 100 units above and
				// below the centre, awarding one point.
				if(blasterTimer > 0) {
					if (blasterTimer == 120) {
						if(blasterCharge.isPlaying()) {
							blasterCharge.pause();
						}
						blasterCharge.seekTo(0);
						blasterCharge.start();
						blasters.add(new GasterBlaster(w/2 + (w/globalScale)/2 -200, h/2 + (h/globalScale)/2 -200, 90, 6, (int)(w/globalScale), (int)(h/globalScale), globalScale));
						blasters.add(new GasterBlaster(w/2 + (w/globalScale)/2 -200, h/2 - (h/globalScale)/2 +200, 90, 6, (int)(w/globalScale), (int)(h/globalScale), 1));
					} else if (blasterTimer == 60) {
						if(blasterCharge.isPlaying()) {
							blasterCharge.pause();
						}
						blasterCharge.seekTo(0);
						blasterCharge.start();
				
						blasters.add(new GasterBlaster(w/2 + (w/globalScale)/2 -200, h/2 -100, 90, 6, (int)(w/globalScale), (int)(h/globalScale), globalScale));
						blasters.add(new GasterBlaster(w/2 + (w/globalScale)/2 -200, h/2 +100, 90, 6, (int)(w/globalScale), (int)(h/globalScale), 1));
						
						score++;
					}
					blasterTimer--;
					// Keeps the spawn check idle until the attack ends; boneDelay then drops to 0
					// one tick later.
					boneDelay = 1;
				}
				
				// Spawns happen only on ticks that are multiples of 60, and only when no delay is
				// active. The sine wall and the blaster attack require HARD and time ≥ 960;
				// everything else gets an ordinary bone pair.
				if(time % 60 == 0) {
					if(boneDelay == 0)
						if(Rand.oneIn(6) && difficulty == HARD && time >= 960) {
							boneDelay = 120;
							int ct = 6;
							for(int i = 0; i < ct; i++) {
								Pair<Bone, Bone> bn = makeBone(false, true, time+i);
								Bone b1 = bn.first;
								Bone b2 = bn.second;
								int xofs = 120*i;
								b1.coll.offset(xofs, 0);
								b2.coll.offset(xofs, 0);
								// Only the last pair of the wall keeps a scorable bone, so the
								// whole wall is worth one point.
								if(i != ct-1) {
									b1.scored = true;
									b2.scored = true;
								}
							}
							
						} else if(Rand.oneIn(6) && difficulty == HARD && time >= 960) {
							boneDelay = 120;
							blasterTimer = 120;
							
						} else {
							makeBone(true, false, 0);
						}
				}
			}
			
			// The counter also runs before play, but start() resets it to 0, so in-game thresholds
			// count from the start of the game.
			time++;
		}
	} 
	
	/**
	 * Down markers last 30 ticks; dinkM's move markers last 20 and store x negated so onDraw can
	 * tell the two kinds apart.
	 */
	public void dinkD(int x, int y) {
		Point pt = new Point(x, y);
		dinkPoints.put(pt, 30);
	}
	public void dinkM(int x, int y) {
		Point pt = new Point(-x, y);
		dinkPoints.put(pt, 20);
	}
	public void dinkU(int x, int y) {
		
	}
	
	/**
	 * Spawns a single blaster at the given world position and restarts the charge sound.
	 */
	public void gasterBlaster(float x, float y, float dir, float size) {
		System.out.println("gasterBlaster("+x+", "+y+", "+dir+")");
		GasterBlaster b = new GasterBlaster(x, y, dir, size, (int)(w/globalScale), (int)(h/globalScale), globalScale);
		blasters.add(b);
		if(blasterCharge.isPlaying()) {
			blasterCharge.seekTo(0);
		}
		blasterCharge.start();
	}
	
	/**
	 * Creates a pair of bones above and below a gap, adds them to bones and returns them. On HARD
	 * it may also add a second pair moving the other way. The gap offset is random and grows with
	 * time, and its width narrows with time and difficulty.
	 */
	private Pair<Bone, Bone> makeBone(boolean canMove, boolean sineWall, int sineOfs) {
		// x is the right edge of the visible world, so new bones start just off-screen.
		int x = (int)(w/globalScale)/2 + w/2;
		// The spread of gap offsets grows by 1 every 5 ticks, up to 400. For example, time 500
		// gives maxOfs 101, so ofsY falls in -50..50. At time 0, maxOfs is 1 and ofsY is 0; maxOfs
		// is never below 1, which nextInt requires.
		int maxOfs = time/5+1;
		if(maxOfs > 400)
			maxOfs = 400;
		int ofsY = new Random().nextInt(maxOfs) - maxOfs/2;
		if(sineWall) {
			ofsY = (int) (Math.sin(sineOfs) * 50);
		}
		
		int maxChange = 200;
		if(difficulty == EASY)
			maxChange = 150;
		if(difficulty == HARD)
			maxChange = 300;
		
		// Limits the jump from the previous gap to 150 on EASY, 200 on MEDIUM and 300 on HARD. For
		// example, on MEDIUM a previous offset of 100 and a new one of -150 differ by 250, so the
		// new one becomes -100.
		if(lastHeight != -1 && Math.abs(ofsY - lastHeight) > maxChange) {
			if(ofsY > lastHeight) {
				ofsY = lastHeight + maxChange;
			}
			if(ofsY < lastHeight) {
				ofsY = lastHeight - maxChange;
			}
		}
		lastHeight = ofsY;
		
		
		int rw = 100;
		int rh = 2000;
		int gapSize = 250;
		
		// The gap shrinks from 350 at time 0 to 290 at time 900 and about 251 at time 2499, then
		// stays at 250. After that the adjustments apply: EASY +70, HARD -25, sine wall +60,
		// vertical movement +50.
		if(time < 2500) {
			gapSize = (int)-(2*Math.sqrt(time)) + 350;
		}
		
		if(difficulty == EASY)
			gapSize += 70;
		if(difficulty == HARD)
			gapSize -= 25;
		if(sineWall)
			gapSize += 60;
		
		// Bones normally move 8 units per tick toward the left.
		int moveX = -8;
		
		int moveY = 0;
		if(canMove) {
			if(difficulty == HARD && Rand.oneIn(5) && time >= 960) {
				if(Rand.getRand().nextBoolean())
					moveY = 4;
				else
					moveY = -4;
			}
		}
		if(moveY != 0)
			gapSize += 50;
		
		
		// For a vertically moving bone, the spawn height is shifted by moveY/moveX times
		// (w/globalScale - w/2), opposite to its drift. For example, with w = 1080 and globalScale
		// 1.35 that span is 260, and moveY 4 shifts ofsY by -130. moveX is always -8 here, so the
		// division is safe.
		ofsY += (w/globalScale - w/2) * -moveY / -moveX;
		
		boolean backwards = false;
		int ox = x;
		// On HARD from time 900 (always at exactly 900, otherwise when Rand.oneIn(3) allows), the
		// returned pair starts 200 units past the left edge and moves right. A second pair is
		// added at the right edge, moving left.
		if(!sineWall && difficulty == HARD && time >= 900) {
			if(time == 900 || Rand.oneIn(3)) {
				backwards = true;
				x = (int)(w/2 - (w/globalScale)/2 - 200);
				moveX *= -1;
			}
		}
		
		
		// y1 is the top of the lower bone and y2 the top of the upper one. With 2000-unit-tall
		// bones, the space between them is gapSize, centred at h/2 + ofsY.
		int y1 = h/2 + ofsY + gapSize/2;
		int y2 = h/2 + ofsY - gapSize/2 - rh;
		Bone b1 = new Bone(new Rect(x, y1, x+rw, y1+rh), moveX, moveY);
		// Marking the lower bone as scored leaves only the upper one to award the pair's point.
		b1.scored = true;
		Bone b2 = new Bone(new Rect(x, y2, x+rw, y2+rh), moveX, moveY);
		
		bones.add(b1);
		bones.add(b2);
		
		// The mirrored pair is fully marked as scored, so it never adds points.
		if(backwards) {
			x = ox;
			Bone b3 = new Bone(new Rect(x, y1, x+rw, y1+rh), -moveX, moveY);
			b3.scored = true;
			Bone b4 = new Bone(new Rect(x, y2, x+rw, y2+rh), -moveX, moveY);
			b4.scored = true;
			bones.add(b3);
			bones.add(b4);
		}
		
		return Pair.create(b1, b2);
	}
	
	/**
	 * Handles one newly pressed pointer, using the action index so a second finger works the same
	 * as the first. Which branch runs depends on the state flags, checked in the order title,
	 * dead, then playing.
	 */
	public void tap(MotionEvent event) {
		int index = MotionEventCompat.getActionIndex(event);
		int x = (int) MotionEventCompat.getX(event, index);
		int y = (int) MotionEventCompat.getY(event, index);
		
		// The bottom-left square starts an update check, but only on the title screen.
		int sizeR = (int) (200f*globalScale);
		Rect rr = new Rect(0, h-sizeR, sizeR, h);
		
		if(rr.contains(x, y) && !hasStarted && !choosingDifficulty) {
			UpdateThread thr = new UpdateThread(act);
			thr.setPromptOnNoUpdate(true);
			thr.start();
		} else if(!hasStarted) {
			if(!choosingDifficulty) {
				int size = (int) (200f*globalScale);
				Rect r = new Rect(w-size, 0, w, size);
				if(r.contains(x, y)) {
					act.showSettings();
				} else {
					choosingDifficulty = true;
				}
			} else if(cymbalTimer == -1) {
				int rh = (int) (h/3f);
				// Each row of h/3 maps to one difficulty. If no row contains the tap, the previous
				// difficulty stays.
				for(int i = 0; i < 3; i++) {
					Rect r = new Rect(0, i * rh, w, i * rh + rh);
					if(r.contains(x, y)) {
						difficulty = i;
						break;
					}
				}
				
				// Stopping and rewinding the menu music lets menu.start() play it from the start
				// after a later return to the title screen.
				menu.pause();
				menu.seekTo(0);
				cymbalTimer = CYMBAL_MAX;
				cymbal.start();
			}
		} else if(isDead) {
			// Taps are ignored for the two seconds between death and the game-over screen.
			if(canContinue) {
				int size = (int) (200f*globalScale);
				Rect r = new Rect(w-size, 0, w, size);
				if(r.contains(x, y)) {
					hasStarted = false;
					choosingDifficulty = false;
					isDead = false;
					canContinue = false;
					bones.clear();
					blasters.clear();
					heartPart.clear();
					gameOver.pause();
					gameOver.seekTo(0);
			        menu.start();
				} else {
					start();
				}
			}
		} else {
			int size = (int) (200f*globalScale);
			Rect r = new Rect(w-size, 0, w, size);
			Rect r2 = new Rect(0, 0, size, size);
			// Quitting from the pause screen resets to the title and clears soul, so the next game
			// starts with a fresh soul.
			if(paused && r2.contains(x, y)) {
				hasStarted = false;
				choosingDifficulty = false;
				isDead = false;
				canContinue = false;
				bones.clear();
				blasters.clear();
				heartPart.clear();
				if(gameOver.isPlaying())
					gameOver.pause();
				gameOver.seekTo(0);
		        menu.start();
		        soul = null;
		        // Clearing this flag before unpause() stops the game music from resuming. The
		        // seekTo afterwards rewinds it for the next game.
		        was_megalovania_playing = false;
		        unpause();
		        megalovania.seekTo(0);
			} else if(r.contains(x, y)) {
				if(paused)
					unpause();
				else
					pause();
			} else if(!paused) {
				// A tap anywhere else flaps: it sets an upward speed of 12, replacing any downward
				// speed.
				acceleration = -12;
			}
		}
	}
	
	/**
	 * Feeds taps into the game and, when debug touch drawing is on, records markers. For a single
	 * pointer it uses the event's primary coordinates; for several pointers it uses the pointer
	 * that caused the action.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = MotionEventCompat.getActionIndex(event);
		int x, y;
		x = (int) event.getX();
		y = (int) event.getY();
		if(event.getPointerCount() > 1) {
			x = (int) MotionEventCompat.getX(event, index);
			y = (int) MotionEventCompat.getY(event, index);
		}
		
		if(event.getActionMasked() == MotionEvent.ACTION_DOWN ||
				 	event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			tap(event);
		}
		
		if(showTouchEvents()) {
			if(event.getActionMasked() == MotionEvent.ACTION_DOWN ||
					event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
				dinkD(x, y);
			} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				for(int i = 0; i < event.getPointerCount(); i++) {
					x = (int) MotionEventCompat.getX(event, i);
					y = (int) MotionEventCompat.getY(event, i);
					dinkM(x, y);
				}
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				dinkU(x, y);
			}
		}
		
		// Returning true claims the gesture, so the view keeps receiving the move and up events
		// that follow the down event.
		return true;
	}
	
	/**
	 * Derives globalScale from the screen's short side as judged by orientation: 800 world units
	 * span the height in landscape and the width in portrait. For example, a 1080-pixel-wide
	 * portrait screen gives 1.35. act must already be set, because it is dereferenced here.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.w = w;
		this.h = h;
		if(act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			globalScale  = h / 800f;
		else
			globalScale  = w / 800f;
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * Ends the run at most once: with noclip on, or when already dead, it returns at once. Death
	 * shows the broken heart at once, then after one second the shards, then after one more second
	 * the game-over screen.
	 */
	public void die() {
		if(isNoclip() || isDead) {
			return;
		}
		// The high score is saved at the moment of death, so getHighscore() already returns the
		// new value when onDraw shows it.
		if(score > getHighscore()) {
			newHighscore = true;
			setHighscore(score);
		}
		
		for(Bone b:bones) {
			b.visible = false;
		}
		for(GasterBlaster b:blasters) {
			b.visible = false;
		}
		if(blasterCharge.isPlaying()) {
			blasterCharge.pause();
			blasterCharge.seekTo(0);
		}
		if(blasterFire.isPlaying()) {
			blasterFire.pause();
			blasterFire.seekTo(0);
		}
		isDead = true;
		canContinue = false;
		renderHeartShards = false;
		megalovania.pause();
		megalovania.seekTo(0);
		heart_hit.start();
		if(getSettings().getBoolean("vibrate", true))
			vibrator.vibrate(100);
		
		// Each delayed step checks paused. If the game is paused, it records the sound in a was_
		// flag so unpause() starts it later instead of playing it over the pause screen.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		     public void run() {
		         renderHeartShards = true;
		         makeHeartParts();
		         if(paused) {
		        	 was_heart_break_playing = true;
		         } else {
		        	 heart_break.start();
		        	 if(getSettings().getBoolean("vibrate", true)) {
		        		 vibrator.vibrate(300);
		        	 }
		         }
		         Handler handler = new Handler();
		         handler.postDelayed(new Runnable() {
		 		     public void run() {
		 		         // Starting gameOverTimer here begins both the screen's fade-in and the
		 		         // 60-tick wait before the new-high-score sound.
		 		         gameOverTimer = GAME_OVER_TIMER_MAX;
		 		         canContinue = true;
		 		         if(paused)
		 		        	 was_gameOver_playing = true;
		 		         else {
		 		        	 if(gameOver.isPlaying()) {
		 		        		 gameOver.pause();
		 		        		 gameOver.seekTo(0);
		 		        	 }
		 		        	 gameOver.start();
		 		         }
		 		     }
		 		}, 1000);
		     }
		}, 1000);
		
	}
	
	/**
	 * Resets per-game state and starts the game music. It leaves hasStarted to the caller.
	 * Clearing soul makes update() create a fresh soul on the next tick, and the initial speed of
	 * -2 gives a slight upward start.
	 */
	public void start() {
		newHighscore = false;
		
		boneDelay = 0;
		blasterTimer = 0;
		
		isDead = false;
		time = 0;
		bones.clear();
		blasters.clear();
		soul = null;
		score = 0;
		acceleration = -2;
		scoreCooldown = 0;
		canContinue = false;
		renderHeartShards = false;
		if(gameOver.isPlaying()) {
			gameOver.pause();
			gameOver.seekTo(0);
		}
		megalovania.start();
	}
	
	/**
	 * Returns true when the back press was used: leaving the difficulty chooser (unless the
	 * countdown is running) or resuming from pause. Otherwise it returns false.
	 */
	public boolean back() {
		if(!hasStarted && choosingDifficulty) {
			if(cymbalTimer == -1)
				choosingDifficulty = false;
		} else if(paused) {
			unpause();
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Moves each shard by its speed and adds 0.05 of gravity per call until its vertical speed
	 * reaches about 5.
	 */
	public void tickHearts() {
		for(int i = 0; i < heartPart.size(); i++) {
			HeartParticle p = heartPart.get(i); 
			p.x += p.xm;
			if(p.ym < 5)
				p.ym += 0.05f;
			p.y += p.ym;
		}
	}
	
	/**
	 * Replaces the particle list with eight shards starting at the soul's centre. Horizontal speed
	 * comes from Rand.range(0.5, 3) with a random sign, and vertical speed from Rand.range(-4, 2).
	 * soul must be non-null when this runs.
	 */
	public void makeHeartParts() {
		heartPart = new ArrayList<HeartParticle>();
		for(int i = 0; i < 8; i++) {
			heartPart.add(new HeartParticle((int)soul.centerX(), (int)soul.centerY(),
					Rand.range(0.5f, 3f) * (Rand.getRand().nextBoolean()?-1:1), Rand.range(-4f, 2f)));
		}
	}
	
	/**
	 * Resumes only the players that pause() found playing, or that die()'s callbacks flagged
	 * during the pause. A second call does nothing.
	 */
	public void unpause() {
		if(paused) {
			paused = false;
			if(was_heart_break_playing)
				heart_break.start();
			if(was_heart_hit_playing)
				heart_hit.start();
			if(was_megalovania_playing)
				megalovania.start();
			if(was_gameOver_playing)
				gameOver.start();
			if(was_blasterFire_playing)
				blasterFire.start();
			if(was_blasterCharge_playing)
				blasterCharge.start();
			if(was_menu_playing)
				menu.start();
			if(was_cymbal_playing)
				cymbal.start();
			if(was_newHigh_playing)
				newHigh.start();
		}
	}
	
	/**
	 * Resets every was_ flag, then sets each one whose player is currently playing before pausing
	 * it, so the flags always describe this pause only. It also stops any vibration.
	 */
	public void pause() {
		if(!paused) {
			paused = true;
			vibrator.cancel();
			was_heart_break_playing = false;
			was_heart_hit_playing = false;
			was_megalovania_playing = false;
			was_gameOver_playing = false;
			was_blasterFire_playing = false;
			was_blasterCharge_playing = false;
			was_menu_playing = false;
			was_cymbal_playing = false;
			was_newHigh_playing = false;
			if(heart_break.isPlaying()) {
				was_heart_break_playing = true;
				heart_break.pause();
			}
			if(heart_hit.isPlaying()) {
				was_heart_hit_playing = true;
				heart_hit.pause();
			}
			if(megalovania.isPlaying()) {
				was_megalovania_playing = true;
				megalovania.pause();
			}
			if(gameOver.isPlaying()) {
				was_gameOver_playing = true;
				gameOver.pause();
			}
			if(blasterFire.isPlaying()) {
				was_blasterFire_playing = true;
				blasterFire.pause();
			}
			if(blasterCharge.isPlaying()) {
				was_blasterCharge_playing = true;
				blasterCharge.pause();
			}
			if(menu.isPlaying()) {
				was_menu_playing = true;
				menu.pause();
			}
			if(cymbal.isPlaying()) {
				was_cymbal_playing = true;
				cymbal.pause();
			}
			if(newHigh.isPlaying()) {
				was_newHigh_playing = true;
				newHigh.pause();
			}
		}
	}
	
	/**
	 * High scores are stored per difficulty under "highScore" + difficulty, for example
	 * "highScore2" for HARD. Unset keys read as 0.
	 */
	public int getHighscore() {
		return getSettings().getInt("highScore" + difficulty, 0);
	}
	
	public void setHighscore(int score) {
		// Debug runs never overwrite stored high scores.
		if(!debugMode()) {
			Editor editor = getSettings().edit();
			editor.putInt("highScore"+difficulty, score);
			editor.commit();
		}
	}
	
	/**
	 * Stores the activity and migrates stored high scores. A bare "highScore" key in the
	 * activity's private preferences becomes "highScore0". Any per-difficulty key there that the
	 * store from act.getSettings() lacks is then copied into that store and removed from the
	 * private preferences.
	 */
	public void setActivity(MainActivity act) {
		this.act = act;
		settings = act.getPreferences(Context.MODE_PRIVATE);
		Editor e = settings.edit();
		if(settings.contains("highScore")) {
			e.putInt("highScore0", settings.getInt("highScore", 0));
			e.remove("highScore");
			e.commit();
		}
		
		Editor e2 = getSettings().edit();
		for(int i = 0; i < 3; i++) {
			if(settings.contains("highScore"+i) && !getSettings().contains("highScore"+i)) {
				e2.putInt("highScore"+i, settings.getInt("highScore"+i, 0));
				e.remove("highScore"+i);
			}
		}
		e.commit();
		e2.commit();
	}
	
	/**
	 * EASY and any unknown value are green, MEDIUM is yellow and HARD is red; onDraw uses these
	 * for the chooser labels and the score text.
	 */
	public int getDifficultyColor(int diff) {
		int color = Color.GREEN;
		switch(diff) {
		case MEDIUM:
			color = Color.YELLOW;
			break;
		case HARD:
			color = Color.RED;
			break;
		case EASY:
		default:
			break;
		}
		return color;
	}
	
	/**
	 * theta is in radians. For example, theta = π/2 with distance -1600 gives about (0, -1600).
	 */
	public static PointF polarToCartesian(float theta, float distance) {
		float x = (float) (Math.cos(theta) * distance);
		float y = (float) (Math.sin(theta) * distance);
		return new PointF(x, y);
	}
	
	public SharedPreferences getSettings() {
		return act.getSettings();
	}
	
	/**
	 * Each debug option below also requires debugMode, so turning debug mode off disables noclip,
	 * hitbox drawing and touch markers together.
	 */
	public boolean debugMode() {
		return getSettings().getBoolean("debugMode", false);
	}
	
	public boolean isNoclip() {
		return debugMode() && getSettings().getBoolean("noClip", false);
	}
	
	public boolean drawCollision() {
		return debugMode() && getSettings().getBoolean("drawHitboxes", false);
	}

	public boolean showTouchEvents() {
		return debugMode() && getSettings().getBoolean("drawTouch", false);
	}
}

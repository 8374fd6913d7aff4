/*
 * A single full-screen Canvas runs the whole game: run loops on its own thread, advances the step
 * for the current screenState, then repaints and waits out a frame of at least 60 ms. paint and
 * keyPressed switch on the same screenState value, to draw and to handle input for the splash,
 * menus, car and track selection, the race and its result panel. Almost all state is static and
 * shared by the loop, the key handlers and the draw methods; keyPressed and both race steps lock
 * the canvas so they do not interleave. Images pass through loadImage and releaseImage, which keep
 * a cache keyed by path, and each group of screens loads its images on entry and frees them on
 * exit. Progress is stored as one record of money, car choice, unlocked tracks and car uses.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that gameThread, made in the constructor, drives run. The unqualified
 * constant tables used below, such as the image paths, CAR_PRICES and TRACK_POSITIONS, come from
 * GameData and CarResources.
 */
public final class Game extends Canvas
  implements Runnable, GameData, CarResources
{
  /**
   * When true, mode select sets proMode without leaving its screen, KEY_NUM0 on track select opens
   * state 25, and a new game from the main menu skips resetting money and progress.
   */
  public static boolean demoMode = false;
  /**
   * Checked by handleResultKey: when set, leaving the result goes to the main menu (state 5)
   * instead of car select (state 16), and the flag is cleared.
   */
  public static boolean returnToTitle = false;
  public static boolean running;
  /**
   * Spawn events 7 to 9 set this to 2. While it is 2, steerLeft and steerRight only creep trackPos
   * one step toward the road edge. drawPopupSprite sets it back to 0 when the hazard animation
   * ends.
   */
  public static byte crashState;
  /**
   * Indexed [track][lap], 5 by 3. The startup state opens all three laps of row 0, and track
   * select needs unlocked[selectedTrack - 1][selectedLap].
   */
  public static boolean unlocked[][];
  /**
   * resetRace sets it to 0. It feeds the gear in updatePlayerCar, the drift on curves (speed *
   * speed / 22500 plus the curve) and the maxSpeed given to a rival that was hit.
   */
  public static int speed;
  public static boolean challengeMode;
  /**
   * Cleared at the road edges, while braking and on crash actions 21 and 22. Challenge mode forces
   * it on every step after the countdown.
   */
  public static boolean nitroOn;
  public static boolean brakeOn;
  /**
   * updatePlayerCar derives it from boostPhase: phase 2 gives 1, 3 gives 2, 4 gives 3, and below 2
   * gives 0. Any nonzero value draws speed lines and keeps the gear at 5.
   */
  public static int boostLevel;
  public static int targetId;
  public static int targetCode;
  public static Vector achievedTasks;
  public static boolean hasBonus;
  public static boolean proMode;
  public static boolean crashed;
  /**
   * updateTimer lowers it by one every 12 frames, so 5 reaches 0 after 60 race frames.
   * drawCountdown shows cells for 5, 4 and 3. The race clock runs only at 0.
   */
  public static byte countdown = 5;
  public static int minutesShown;
  public static int secondsShown;
  /**
   * During the countdown it counts frames up to 12. Once the clock runs it grows by 2 per race
   * frame and serves as the period for events checked with %, such as 180, 300 and 900. On the
   * result screen (state 19) it grows by 1 per loop.
   */
  public static int frameTick;
  public static int centiSecondsShown;
  /**
   * Y of the result panel; it starts off-screen at -105, and drawResultPanel slides it down.
   */
  public static int panelY = -105;
  /**
   * Counts pro-mode frames spent away from both road edges and is set back to 1 at either edge.
   * Every 60 * (selectedLap + 1) counts it refills nitro in updateCarFlags.
   */
  public static int refillTicks = 1;
  public static int carChoice = 0;
  /**
   * Car select keeps it between 2 and 4, wrapping with LEFT and RIGHT. It indexes cars,
   * CAR_PRICES, CAR_USES, CAR_NAMES and the icon tables.
   */
  public static int selectedCar = 2;
  public static int collectedCount;
  /**
   * 0 is the back entry on track select and 1 to 5 are tracks. Code that needs a track index uses
   * selectedTrack - 1.
   */
  public static byte selectedTrack = 0;
  public static byte selectedLap = 0;
  /**
   * The player's place. The flame sheet in drawCarOnTrack has six cells, and getLeadingRacer reads
   * racers[playerRank - 2], the rival one place ahead.
   */
  public static byte playerRank;
  public static boolean slideDone = false;
  public static Image menuIcons[] = new Image[MENU_ICON_PATHS.length];
  public static Image carIcons[] = new Image[CAR_ICON_PATHS.length];
  public static Image platformImg;
  public static Image arrowImg;
  public static int animCounter;
  public static Image pauseBgImg;
  public static Image dialogImg;
  public static Image dialogDefaultImg;
  public static Image pointerImg;
  public static Image cloudImg;
  public static int tickCount;
  public static Image lapImg;
  public static Image lapNumberImg;
  public static Image timeLabelImg;
  public static Image timeNumberImg;
  public static Image speedLabelImg;
  public static Image speedNumberImg;
  public static Image speedBgImg;
  public static Image flameImg;
  public static Image gaugeImgs[] = new Image[GAUGE_PATHS.length];
  public static Image gaugeFrameImg;
  public static Image boostBarImg;
  public static Image logoImg;
  public static Random random;
  /**
   * Seven player car slots. initCarSlot sets the stats for slots 0 to 6, and loadCarImages creates
   * the sprites for 2 to 4. clearSaveRecord and a new game null them all.
   */
  public static RacerSprite cars[] = new RacerSprite[7];
  public static Animation effectAnims[] = new Animation[EFFECT_ANIM_PATHS.length];
  /**
   * Rival sprites that addCarSprite adds, two per race. drawRacers picks their image set by
   * spriteId.
   */
  public static Vector racers;
  /**
   * Track obstacles from spawnObstacleBatch. checkObstacleCollisions removes them when they are
   * hit or picked up.
   */
  public static Vector obstacles;
  /**
   * Roadside scenery sprites. addEffectSprite puts each new one at the front, and sortSprites
   * reorders them by posY every race step.
   */
  public static Vector effects;
  /**
   * Event animations made by spawnEvent. Each type is drawn and finished in drawPopupSprite; a
   * type 3 at the front acts as a shield.
   */
  public static Vector popups;
  /**
   * Holds at most one Notice, the item the player carries, because pickUpItem clears the list
   * before adding. useItem consumes it.
   */
  public static Vector pendingEvents;
  /**
   * The value that run, paint and keyPressed all switch on. 1 is startup loading, 4 splash, 5 main
   * menu, 7 help, 8 credits, 9 pro race, 10 normal race, 12 settings, 13 in-race menu, 14 paused,
   * 16 car select, 17 track select, 19 result, 20 race loading, 21 and 22 challenge dialogs, 23
   * and 24 exit screens, 26 mode select, 27 return-to-menu loading.
   */
  public static byte screenState = 1;
  /**
   * The screen that help (7) and pause (14) go back to; each caller stores screenState here before
   * switching.
   */
  private static byte prevScreen;
  /**
   * checkGameOver counts the calls that meet an end condition; the fifth one shows the result.
   * resetRace sets it back to 0.
   */
  private static int outCount;
  private static boolean skipFirstInput;
  public static boolean finished;
  /**
   * Set to 300 when a new game starts. Race rewards add to it and a purchase subtracts CAR_PRICES.
   */
  public static int money = 300;
  public static boolean hardFlag;
  public static boolean hasItem;
  public static boolean soundOn;
  /**
   * Store for the date byte that saveDate writes, kept apart from the "f1" store that holds
   * progress.
   */
  private static String recordName = "data";
  public static boolean confirmExit = false;
  public static boolean confirmMenu = false;
  /**
   * Every width that wrapText, the popup box and the centred text measure uses this font. The help
   * and credits screens fetch it again before drawing.
   */
  private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Frames the current steer key has been held. updatePlayerCar changes the car's action at 3 and
   * at 15, and below 15 the steer methods use the slower formula.
   */
  public int startTicks;
  public static boolean hasSaveData;
  /**
   * 0 means no steer key, 1 left, 2 right; keyReleased sets it to 0. Steering keys leave it alone
   * while it is 3.
   */
  public static byte keyState;
  private boolean toggleFlag;
  /**
   * Set when the race ends without a win (via checkGameOver), while finished marks a win. Either
   * one stops the race step and draws the result panel.
   */
  public static boolean showResult;
  /**
   * Horizontal scroll of the cloud strip. It is reset to 150 per race and wraps to 0 once it
   * passes one cloud width either way.
   */
  public static int roadOffsetX = 150;
  private int roadScroll;
  private int savedPower;
  private int savedGrip;
  private byte menuIndex;
  private byte modeIndex;
  /**
   * Row of the in-race menu, 0 to 3: resume, help, sound, back to main menu.
   */
  private int pauseIndex;
  /**
   * Splash animation counters. drawSplash moves introY first and then introX; see the trace there.
   */
  private int introY;
  private int introX;
  private byte unusedFlag;
  private boolean firstInput = true;
  /**
   * Counted up each loop while a challenge task dialog (state 22) is shown; handleTaskKey sets it
   * back to 0.
   */
  private short idleTicks;
  /**
   * Count of 800-tick steps of track progress already given roadside scenery; its parity picks the
   * lane side.
   */
  private int roadsideCount;
  private int speedStage;
  /**
   * Nitro in pro mode, from 0 to 96. The bar is drawn at nitroAmount / 96 of its width, each boost
   * step spends 1, and 32 or more lets a boost be armed again.
   */
  private byte nitroAmount;
  private int helpPage = 1;
  private String helpLines[] = null;
  private String creditLines[] = null;
  /**
   * Vertical offset of the help and credits text, 0 or negative in steps of 10.
   */
  private int scrollY;
  /**
   * Count of 10000-tick steps of track progress that already spawned an obstacle batch.
   */
  private int thresholdCount;
  /**
   * Ticks once per 10 loops on the result screen. handleResultKey ignores keys until it reaches 7.
   */
  private int timerSeconds;
  public Image quitImages[] = new Image[QUIT_MENU_PATHS.length];
  private Image rival1Images[] = new Image[RIVAL1_IMAGE_PATHS.length];
  private Image rival2Images[] = new Image[RIVAL2_IMAGE_PATHS.length];
  private Image carImages[] = new Image[7];
  private Image coinBarImg;
  private Image titleBgImgs[] = new Image[TITLE_BG_PATHS.length];
  private Image unusedImgs[] = new Image[4];
  private Image winTitleImg;
  private Image loseTitleImg;
  private Image resultBgImg;
  private Image numberSheetImg;
  private Image hudNumberImg;
  private Image usesUnitImg;
  private Image usesLabelImg;
  private Image bigTextImg;
  private Image badgeImg;
  private Image itemIcons[] = new Image[ITEM_ICON_PATHS.length];
  private Image popupImages[] = new Image[POPUP_IMAGE_PATHS.length];
  private Image splashImg;
  private Image splashTextImg;
  private Image obstacleImages[] = new Image[OBSTACLE_IMAGE_PATHS.length];
  private Image coverImg;
  private Image signImg;
  private Image exitBgImg;
  private Image coverLowImg;
  private Image menuItemImg;
  private Image menuSheetImg;
  private Image titleImg;
  private Image mainBgImg;
  private Image trackTitleImg;
  private Image buttonImgs[] = new Image[BUTTON_PATHS.length];
  public static Image effectImages[] = new Image[EFFECT_IMAGE_PATHS.length];
  private Image lock2Img;
  private Image lock3Img;
  private Image lock4Img;
  private Image lock5Img;
  private Image selectorImg;
  private Image trackSelectBgImg;
  private Image mainIconImg;
  private Image countdownSheetImg;
  private Image pauseIconImg;
  private MainMidlet midlet;
  public Thread gameThread;
  private RoadRenderer track;
  private RacerSprite introSprite;
  private Animation carAnimArr[] = new Animation[CarResources.CAR_ANIM_PATHS.length];
  public static Animation racerAnims[] = new Animation[RACER_ANIM_PATHS.length];
  private Animation obstacleAnim;
  private Animation popupAnim;
  private Vector bonusList;
  /**
   * Paired with musicOff: 1 while music is off and 0 while on. The toggle handlers flip it first
   * and then start or stop the music to match.
   */
  public int soundState = 1;
  private MusicPlayer music;
  /**
   * True while the music is switched off. Every toggle sets it to false just before
   * startMusic, and to true just before music.stop. State 1 starts music only when it is false.
   */
  public boolean musicOff = true;
  private byte musicTrack;
  public ImageLoader loader;
  public static int textScroll;
  public static int groundColor;
  public static int skyTone;
  public static int loadProgressValue;
  public static boolean shakeOn;
  public static boolean shakeDone;
  public static int shakeCount;
  public static int shakeLimit;
  /**
   * State for nextRandom, seeded from the clock. It is separate from random, which randomRange
   * uses.
   */
  public static int randSeed = (int)System.currentTimeMillis();
  /**
   * ImageEntry pairs of path and image. loadImage returns the cached image for a path already
   * present, and releaseImage removes entries.
   */
  public static Vector imageCache = new Vector();
  /**
   * 0 means no boost, 1 armed, and 2 to 4 a boost in progress at levels 1 to 3. updatePlayerCar
   * runs each phase for 32, 64 or 96 timed ticks.
   */
  public static int boostPhase = 0;
  /**
   * Ticks spent in the current boost phase. It is reset to 0 when the phase ends, and it also
   * gates the faster lift decay in the race draw methods.
   */
  public static int boostTick = 0;
  private long lastFrameTime = 0L;
  private long targetFps = 0L;
  private int fpsAdjust;
  public long frameTime;
  /**
   * Race time in milliseconds, built up from smoothed frame times by updateTimer and split by
   * updateTimeDisplay.
   */
  public static long raceTime;
  private long frameCount;
  private long frameTotal;
  private long avgFrame;
  /**
   * A modal message box. While popupOn is set, keyPressed sends every key to the popup, and
   * popupType picks which keys do what: 0 plain, 1 clear-save confirm, 2 purchase confirm.
   */
  public static boolean popupOn;
  public static String popupLines[];
  public static int popupType;
  /**
   * Horizontal road offset used for every sprite. Steering keeps it between -240 (right edge) and
   * -50 (left edge); -145 is the start.
   */
  public static int trackPos = -145;
  /**
   * Vertical offset of the cloud strip, the ground fill and the player car, reset to 40 per race.
   */
  public static int roadBaseY = 40;
  // 0~90度正弦表，定点数 1048576 = 1.0
  private static int sinTable[] = {
	  0, 18300, 36594, 54878, 73144, 91389, 109606, 127789, 145933, 164033,
	  182083, 200077, 218011, 235878, 253673, 271391, 289026, 306573, 324027, 341382,
	  358634, 375776, 392803, 409711, 426494, 443147, 459665, 476043, 492276, 508359,
	  524288, 540056, 555660, 571095, 586356, 601438, 616337, 631048, 645567, 659890,
	  674011, 687927, 701634, 715127, 728402, 741455, 754282, 766879, 779243, 791370,
	  803255, 814896, 826289, 837430, 848315, 858943, 869308, 879409, 889242, 898805,
	  908093, 917105, 925837, 934288, 942453, 950332, 957921, 965219, 972222, 978930,
	  985339, 991448, 997255, 1002758, 1007955, 1012846, 1017428, 1021701, 1025662, 1029310,
	  1032645, 1035666, 1038371, 1040760, 1042831, 1044585, 1046021, 1047138, 1047937, 1048416,
	  1048575
	  };

/**
 * Draws the whole image with a Sprite transform such as TRANS_MIRROR, anchored at its top-left
 * corner.
 */
private static void drawImageFlipped(Graphics g, Image img, int x, int y, int direction)
{
  g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), direction, x, y, 0);
}

private static void logError(Exception e, String c)
{
  e.printStackTrace();
  System.out.println((new StringBuffer("Exception: ")).append(c).toString());
}

/**
 * Inclusive on both ends: randomRange(7, 9) takes the absolute value modulo 3 and adds 7, so the
 * result is 7, 8 or 9.
 */
public static int randomRange(int x1, int x2)
{
  int a = Math.abs(random.nextInt());
  return a % ((x2 + 1) - x1) + x1;
}

// 按宽度和分隔符把文本拆成多行
private static String[] wrapText(String text, Font textFont, int maxWidth, char separator)
{
  // Walks the text one character at a time and closes a line either at the separator or where the
  // next character would push the line past maxWidth. For example, "ab^cd" gives "ab" and "cd". A
  // leading separator gives an empty first line. Any exception is logged and the lines found so
  // far are returned.
  Vector vector = new Vector();
  try
  {
    // The added separator makes sure the last segment is closed and stored when the loop reaches
    // the end.
    String line = (new StringBuffer(String.valueOf(text))).append(separator).toString();
    int k = 0;
    int start = 0;
    for(int i = 0; i < line.length(); i++)
    {
      char c1 = line.charAt(i);
      boolean flag = c1 == separator;
      // k marks the last place a line may end: a space or comma, the separator, or any character
      // outside the single-byte range, so CJK text can break between characters.
      if((c1 == ' ' || c1 == ',') && isAsciiChar(c1) || flag || !isAsciiChar(c1))
        k = i;
      boolean flag1 = textFont.stringWidth(line.substring(start, i + 1)) > maxWidth;
      // A separator cut drops the separator by starting the next line after it. A width cut starts
      // the next line at the character that did not fit.
      if(flag1 || flag)
      {
        if(flag1)
          k = i;
        vector.addElement(line.substring(start, k));
        if(flag)
          start = k + 1;
        else
          start = k;
      }
    }

  }
  catch(Exception exception)
  {
    logError(exception, "subS");
  }
  String s[] = new String[vector.size()];
  vector.copyInto(s);
  return s;
}

/**
 * Code points under 255 count as single-byte text. Anything higher, such as CJK characters, counts
 * as a break point in wrapText.
 */
private static boolean isAsciiChar(char a)
{
  return (short)a < 255;
}

public static int absDiff(int j, int k)
{
  return Math.abs(j - k);
}

private static void setRaceFinished()
{
  finished = true;
}

/**
 * Reward by playerRank 1 to 6, growing by half per lap setting; any other value gives 0. At
 * playerRank 1 it is 200 at selectedLap 0, 300 at 1 and 400 at 2.
 */
private static int raceReward()
{
	int bonus = 0;
  switch(playerRank)
  {
  case 1: // '\001'
	  bonus = 200 + 200 * selectedLap / 2;
    break;

  case 2: // '\002'
	  bonus = 170 + 170 * selectedLap / 2;
	  break;

  case 3: // '\003'
	  bonus = 140 + 140 * selectedLap / 2;
	  break;

	case 4: // '\004'
	  bonus = 100 + 100 * selectedLap / 2;
	  break;
	  
  case 5: // '\005'
	  bonus = 50 + 50 * selectedLap / 2;
	  break;
	  
	case 6: // '\006'
	  bonus = 10 + 10 * selectedLap / 2;
	  break;
	  
  default:
	  break;
  }
  return bonus;
}

/**
 * Only makes the thread, random source and loader here; the thread runs run once started.
 * Full-screen mode gives the 176 by 208 area that all drawing assumes.
 */
public Game(MainMidlet a)
{
  loader = new ImageLoader();
  midlet = a;
  running = true;
  gameThread = new Thread(this); //游戏主线程
  random = new Random();
  setFullScreenMode(true);
}

/**
 * Opens the "f1" store without creating it. A missing store throws, and the handler reports false,
 * so "no store" and "empty store" both mean no save.
 */
private static boolean hasSaveRecord()
{
  boolean flag;
  try
  {
    RecordStore recordstore = RecordStore.openRecordStore("f1", false);
    flag = recordstore.getNumRecords() > 0;
    recordstore.closeRecordStore();
  }
  catch(Exception exception)
  {
    logError(exception, "Have rs");
    return false;
  }
  return flag;
}

/**
 * Deletes the newest record, which saveGame overwrites and loadProgress reads. It then nulls every
 * car slot so loadCarImages rebuilds them with fresh uses.
 */
private static void clearSaveRecord()
{
  try
  {
    hasSaveData = false;
    RecordStore recordstore;
    if((recordstore = RecordStore.openRecordStore("f1", false)).getNumRecords() > 0)
    {
      // A store that never added a record has next ID 1; otherwise the newest record is next ID
      // minus one.
      if(recordstore.getNextRecordID() == 1)
        recordstore.deleteRecord(1);
      else
        recordstore.deleteRecord(recordstore.getNextRecordID() - 1);
      recordstore.closeRecordStore();
    }
    for(int i = 0; i < cars.length; i++)
      cars[i] = null;

  }
  catch(Exception exception)
  {
    logError(exception, "Clear rs");
  }
}

/**
 * Places the scenery that is already beside the road when a race starts. The first call adds the
 * item-2 sprite with lane value 0x55, which addEffectSprite uses directly as a lift of 85. The
 * track's item pairs follow at lanes 2 and 1. The item ids here must match the images state 20
 * loads for the same track.
 */
private void buildRoadLayout(int a)
{
	// Pro mode starts each race with a full 96 of nitro and a boost already armed; resetRace and
	// loadRaceAssets repeat this.
	if(proMode)
	{
		nitroAmount = 96;
		boostPhase = 1;
	} 
	else
	{
		nitroAmount = 0;
	}
  switch(a)
  {
  case 0: // '\0'
	  // Sprites are added to the front of effects, so the last one added is first until
	  // sortSprites reorders them by posY.
	  addEffectSprite(3, 2, 0x55, false);
	  addEffectSprite(2, 10, 2, false);
	  addEffectSprite(2, 10, 1, false);

	  addEffectSprite(1, 10, 2, true);
	  addEffectSprite(1, 10, 1, true);
	  
	  addEffectSprite(2, 10, 2, false);
	  addEffectSprite(2, 10, 1, false);
	  break;
  

  case 1: // '\001'
	  addEffectSprite(3, 2, 0x55, false);
	  
	  addEffectSprite(2, 14, 2, false);
	  addEffectSprite(2, 14, 1, false);

	  addEffectSprite(1, 14, 2, false);
	  addEffectSprite(1, 14, 1, false);
	  
	  addEffectSprite(1, 14, 2, false);
	  addEffectSprite(1, 14, 1, false);
	  break;
  

  case 2: // '\002'
	  addEffectSprite(3, 2, 0x55, false);
	  
	  addEffectSprite(2, 10, 2, false);
	  addEffectSprite(2, 10, 1, false);
	  
	  addEffectSprite(2, 14, 2, false);
	  addEffectSprite(2, 14, 1, false);

	  addEffectSprite(1, 10, 2, false);
	  addEffectSprite(1, 10, 1, false);
	  
	  addEffectSprite(1, 14, 2, false);
	  addEffectSprite(1, 14, 1, false);
	  break;
  

  case 3: // '\003'
	  addEffectSprite(3, 2, 0x55, false);
	  
	  addEffectSprite(1, 14, 2, false);
	  addEffectSprite(1, 14, 1, false);
	  
	  addEffectSprite(1, 13, 2, true);
	  addEffectSprite(1, 13, 1, true);
	  
	  addEffectSprite(2, 13, 2, false);
	  addEffectSprite(2, 14, 1, false);
	  
	  addEffectSprite(2, 13, 2, false);
	  addEffectSprite(2, 14, 1, false);
	  break;
  

  case 4: // '\004'
	  addEffectSprite(3, 2, 0x55, false);
	  
	  addEffectSprite(1, 14, 2, false);
	  addEffectSprite(1, 14, 1, false);
	  
	  addEffectSprite(1, 16, 2, true);
	  addEffectSprite(1, 16, 1, true);
	  
	  addEffectSprite(2, 16, 2, false);
	  addEffectSprite(2, 16, 1, false);
	  
	  addEffectSprite(2, 14, 2, false);
	  addEffectSprite(2, 14, 1, false);
	  break;
  default:
    break;
  }
}

private static void clearEffects()
{
  effects.removeAllElements();
}

/**
 * Adds one scenery sprite as a race goes on. Lane 0 gives type 2 at lift 180 and lane 1 gives type
 * 1 at lift 98. Tracks 2 to 4 pick between their two item ids with j, a coin toss from 1 to 2. A
 * laneIndex other than 0 or 1 adds nothing; updateDifficulty passes only roadsideCount % 2.
 */
private void spawnRoadsideEffect(int trackIndex, int laneIndex)
{
  int j = randomRange(1, 2);
  // j is drawn for every track, though only tracks 2 to 4 read it.
  switch(trackIndex)
  {
  case 0: 
	  if (laneIndex == 0)
	    {
		  addEffectSprite(2, 10, 0, false);
	        return;
	    } 
	    else if (laneIndex == 1)
	    {
	    	addEffectSprite(1, 10, 0, true);
			return;
		}
    break;
  
  case 1: 
	  if (laneIndex == 0)
	    {
		  addEffectSprite(2, 14, 0, false);
	        return;
	    } 
	    else if (laneIndex == 1)
	    {
	    	addEffectSprite(1, 14, 0, false);
			return;
		}
    break;

 
  case 2: 
	  if (laneIndex == 0)
	    {
	      if (j == 1)
	      {addEffectSprite(2, 10, 0, false);
	        return;
	      }
	      if (j == 2)
	      {
	    	  addEffectSprite(2, 14, 0, false);
	        return;
	      }
	    } 
	    else if (laneIndex == 1)
	    {
	      if (j == 1)
	      {
	    	  addEffectSprite(1, 10, 0, false);
	        return;
	      }
	      if (j == 2)
	      {
	    	  addEffectSprite(1, 14, 0, false);
	        return;
	      }
	    }

	 
    break;

  
  case 3: 
	  if (laneIndex == 0)
	    {
	      if (j == 1)
	      {
	    	  addEffectSprite(2, 13, 0, false);
	        return;
	      }
	      if (j == 2)
	      {
	    	  addEffectSprite(2, 14, 0, false);
	        return;
	      }
	    } 
	    else if (laneIndex == 1)
	    {
	      if (j == 1)
	      {
	    	  addEffectSprite(1, 13, 0, false);
	        return;
	      }
	      if (j == 2)
	      {
	    	  addEffectSprite(1, 14, 0, false);
	        return;
	      }
	    }
	  
    break;

  
  case 4: 
	  if (laneIndex == 0)
	    {
	      if (j == 1)
	      {
	    	  addEffectSprite(2, 14, 0, false);
	        return;
	      }
	      if (j == 2)
	      {
	    	  addEffectSprite(2, 16, 0, false);
	        return;
	      }
	    } 
	    else if (laneIndex == 1)
	    {
	      if (j == 1)
	      {
	    	  addEffectSprite(1, 14, 0, true);
	        return;
	      }
	      if (j == 2)
	      {
	    	  addEffectSprite(1, 16, 0, false);
	      }
	    }

	
    break;
  default:
    break;
  }
}

/**
 * Makes one roadside sprite starting at the current track progress. lift comes from the lane: 0, 1
 * and 2 give 180, 98 and 48 (185, 105 and 58 for item 3), and any other lane value becomes the
 * lift itself. spriteId is what drawEffects uses to index effectImages.
 */
private void addEffectSprite(int type, int itemId, int lane, boolean swapLane)
{
  RacerSprite sprite;
  (sprite = new RacerSprite(effectAnims[itemId])).progress = track.elapsedTicks;
  sprite.gear = 0;
  // Item ids outside 1 to 16 skip the switch and leave lift as the new sprite had it.
  switch(itemId)
  {
  case 1: // '\001'
    switch(lane)
    {
    case 0: // '\0'
    	sprite.lift = 180;
      break;

    case 1: // '\001'
    	sprite.lift = 98;
      break;

    case 2: // '\002'
    	sprite.lift = 48;
      break;

    default:
    	sprite.lift = lane;
      break;
    }
    break;

  case 2: // '\002'
    switch(lane)
    {
    case 0: // '\0'
    	sprite.lift = 180;
      break;

    case 1: // '\001'
    	sprite.lift = 98;
      break;

    case 2: // '\002'
    	sprite.lift = 48;
      break;

    default:
    	sprite.lift = lane;
      break;
    }
    break;

  case 3: // '\003'
    switch(lane)
    {
    case 0: // '\0'
    	sprite.lift = 185;
      break;

    case 1: // '\001'
    	sprite.lift = 105;
      break;

    case 2: // '\002'
    	sprite.lift = 58;
      break;

    default:
    	sprite.lift = lane;
      break;
    }
    break;

  case 4: // '\004'
  case 5: // '\005'
  case 6: // '\006'
  case 7: // '\007'
  case 8: // '\b'
  case 9: // '\t'
  case 10: // '\n'
  case 11: // '\013'
  case 12: // '\f'
  case 13: // '\r'
  case 14: // '\016'
  case 15: // '\017'
  case 16: // '\020'
    switch(lane)
    {
    case 0: // '\0'
    	sprite.lift = 180;
      break;

    case 1: // '\001'
    	sprite.lift = 98;
      break;

    case 2: // '\002'
    	sprite.lift = 48;
      break;

    default:
    	sprite.lift = lane;
      break;
    }
    break;
  default:
    break;
  }
  sprite.spriteId = (short)itemId;
  sprite.flipped = swapLane;
  sprite.step = 0;
  sprite.type = type;
  // Both branches leave the new sprite at index 0, since adding to an empty Vector also gives
  // index 0.
  if(effects.size() != 0)
  {
    effects.insertElementAt(sprite, 0);
    return;
  }
  else
  {
	  effects.addElement(sprite);
    return;
  }
}

/**
 * Synchronized with both race steps in run, so a key that calls resetRace cannot clear the sprite
 * lists in the middle of a step. In most handlers -6 confirms and -7 backs out.
 */
public final synchronized void keyPressed(int keyCode)
{
  // An open popup takes every key. Only the keys listed close it, and the screen underneath gets
  // nothing.
  if(popupOn)
  {
    switch(popupType)
    {
    // Type 0 is a plain message; either soft key, the -5 code or the 5 key closes it.
    case 0: // '\0'
      switch(keyCode)
      {
      case -7: 
      case -6: 
      case -5: 
      case KEY_NUM5: 
        popupOn = false;
        popupType = 0;
        break;

      default:
        break;
      }
      return;

    // Type 1 asks to clear the save. -6 deletes it and closes; -7 only closes.
    case 1: // '\001'
      switch(keyCode)
      {
      case -7:
    	  popupOn = false;
        popupType = 0;
        return;

      case -6:
        clearSaveRecord();
        popupOn = false;
        popupType = 0;
        break;

      default:
        break;
      }
      return;

    case 2: // '\002'
      switch(keyCode)
      {
      case -7:
    	  popupOn = false;
        popupType = 0;
        return;

      case -6:
    	  // The purchase relies on handleCarSelectKey having checked money >= price before it opened
    	  // this popup.
    	  money -= CAR_PRICES[selectedCar];
    	  cars[selectedCar].uses = CAR_USES[selectedCar];
    	  popupOn = false;
      	popupType = 0;
      	return;

      default:
        return;
      }

    default:
      break;
    }
    return;
  }
  // States 11, 15 and 18 take no keys. On the splash (4) any key moves on to the main menu.
  switch(screenState)
  {
  // exitToMenu also frees the splash images, so the splash is not drawn again after this.
  case 4: // '\004'
  	exitToMenu();
    return;

  case 5: // '\005'
  	handleMainMenuKey(keyCode);
    return;

  case 7: // '\007'
  	handleHelpKey(keyCode);
    return;

  case 8: // '\b'
  	handleCreditsKey(keyCode);
    return;

  case 9: // '\t'
  	handleRaceKey(keyCode);
    return;

  case 10: // '\n'
  	handleRaceKey(keyCode);
    return;

  case 11: // '\013'
    return;

  case 12: // '\f'
  	handleSettingsKey(keyCode);
    return;

  case 13: // '\r'
  	handleQuitMenuKey(keyCode);
    return;

  case 14: // '\016'
  	handleResumeKey(keyCode);
    return;

  case 15: // '\017'
    return;

  case 16: // '\020'
  	handleCarSelectKey(keyCode);
    return;

  case 17: // '\021'
  	handleTrackSelectKey(keyCode);
    return;

  case 18: // '\022'
    return;

  case 19: // '\023'
  	handleResultKey(keyCode);
    return;

  case 21: // '\025'
  	handleRetryKey(keyCode);
    return;

  case 22: // '\026'
  	handleTaskKey(keyCode);
    return;

  case 23: // '\027'
  case 24: // '\030'
  	handleExitKey(keyCode);
    break;

  case 26: // '\032'
  	handleModeSelectKey(keyCode);
    return;

  default:
    break;
  }
}

/**
 * Puts every per-race value back to its start. Each call spends one use of a bought car
 * (selectedCar above 2) that has one left, and it runs at several points around a race, so every
 * call site counts.
 * Needs track and cars[selectedCar].
 */
private void resetRace()
{
  track.started = false;
  roadOffsetX = 150;
  roadScroll = 0;
  collectedCount = 0;
  countdown = 5;
  speed = 0;
  outCount = 0;
  crashState = 0;
  secondsShown = 0;
  minutesShown = 0;
  frameTick = 0;
  timerSeconds = 0;
  if(proMode)
  {
	  nitroAmount = 96;
	  boostPhase = 1;
  } 
  else
  {
	  nitroAmount = 0;
	  boostPhase = 0;
  }
  panelY = -105;
  playerRank = 0;
  boostLevel = 0;
  roadsideCount = 0;
  speedStage = 0;
  thresholdCount = 0;
  nitroOn = false;
  crashed = false;
  firstInput = true;
  showResult = false;
  finished = false;
  trackPos = -145;
  roadBaseY = 40;
  if(selectedCar > 2 && cars[selectedCar].uses > 0)
	  cars[selectedCar].uses--;
  // Progress back to 0 restarts every timer that compares against elapsedTicks: obstacle batches,
  // roadside scenery and the lap shown.
  track.elapsedTicks = 0;
  cars[selectedCar].hidden = false;
  cars[selectedCar].setAction(0);
  cars[selectedCar].gear = 0;
  cars[selectedCar].hitCount = 0;
  cars[selectedCar].posY = 193;
  popups.removeAllElements();
  bonusList.removeAllElements();
  pendingEvents.removeAllElements();
  obstacles.removeAllElements();
  effects.removeAllElements();
  racers.removeAllElements();
}

/**
 * Record layout, shared with saveGame: int money, int carChoice, boolean hasSaveData, then 15
 * booleans for unlocked, row by row (5 rows of 3), then the uses left on the bought cars 3 and 4
 * as ints. It reads the newest record. loadCarImages runs
 * between the reads because it depends on the carChoice just read. On an error, fields already
 * read keep their new values and the rest keep their old ones.
 */
private void loadProgress()
{
  byte r1[];
  try
  {
    RecordStore recordstore = RecordStore.openRecordStore("f1", true);
    // The newest record is next ID minus one. With no record at all the next ID is 1, and reading
    // record 1 throws into the handler below, leaving every value as it was.
    if(recordstore.getNextRecordID() == 1)
      r1 = recordstore.getRecord(1);
    else
      r1 = recordstore.getRecord(recordstore.getNextRecordID() - 1);
    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(r1);
    DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
    money = datainputstream.readInt();
    carChoice = datainputstream.readInt();
    loadCarImages();
    hasSaveData = datainputstream.readBoolean();
    for(int i = 0; i < 5; i++)
    {
	    for(int k = 0; k < 3; k++)
	    		unlocked[i][k] = datainputstream.readBoolean();

    }
    // cars[3] and cars[4] must exist at this point; loadCarImages above creates slots 2 to 4 when
    // carChoice is 0.
    for(int i = 3; i < 5; i++)
      cars[i].uses = datainputstream.readInt();

    recordstore.closeRecordStore();
    datainputstream.close();
  }
  catch(Exception exception)
  {
    logError(exception, "read rs");
  }
}

// 记录当天日期
private static void saveDate()
{
  try
  {
    RecordStore recordstore;
    recordstore = RecordStore.openRecordStore(recordName, true);
    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
    DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
    // Only the day of the month is stored, as one byte, in record 1. setRecord replaces it once it
    // exists, and the first call adds it.
    dataoutputstream.writeByte(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    byte r1[] = bytearrayoutputstream.toByteArray();
    if(recordstore.getNumRecords() > 0)
      recordstore.setRecord(1, r1, 0, r1.length);
    else
      recordstore.addRecord(r1, 0, r1.length);
    dataoutputstream.close();
    recordstore.closeRecordStore();
  }
  catch(Exception _ex)
  {
    logError(_ex, "data");
  }
}

/**
 * Writes the same layout that loadProgress reads, in the same order. Any exception is logged and
 * the save is skipped.
 */
private static void saveGame()
{
  try
  {
    // Set before writing so that the stored flag reads back true.
    hasSaveData = true;
    RecordStore recordstore = RecordStore.openRecordStore("f1", true);
    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
    DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
    dataoutputstream.writeInt(money);
    dataoutputstream.writeInt(carChoice);
    dataoutputstream.writeBoolean(hasSaveData);
    for(int i = 0; i < 5; i++)
    {
	    for(int k = 0; k < 3; k++)
	    	dataoutputstream.writeBoolean(unlocked[i][k]);
    }
    // Needs cars[3] and cars[4] to be set; the uses of the two bought cars are the last two ints.
    for(int i = 3; i < 5; i++)
      dataoutputstream.writeInt(cars[i].uses);

    dataoutputstream.close();
    byte r1[] = bytearrayoutputstream.toByteArray();
    // Overwrites the newest record so the store keeps one save; only an empty store gets a new
    // record.
    if(recordstore.getNumRecords() > 0)
    {
      if(recordstore.getNextRecordID() == 1)
        recordstore.setRecord(1, r1, 0, r1.length);
      else
        recordstore.setRecord(recordstore.getNextRecordID() - 1, r1, 0, r1.length);
    } else
    {
      recordstore.addRecord(r1, 0, r1.length);
    }
    recordstore.closeRecordStore();
  }
  catch(Exception exception)
  {
    logError(exception, "sav");
  }
}

/**
 * One pass per frame: the step for the current screen, then repaint and serviceRepaints so the
 * frame is drawn before the timing check. States with no case here still repaint every pass.
 */
public final void run()
{
  while(running)
  {
    long l1 = System.currentTimeMillis();
    switch(screenState)
    {
    // One-time startup: makes the shared lists, loads the UI, title and select images, sets up
    // music and an unlocked grid with only row 0 open, then goes to the splash. loadProgressValue
    // rises from 10 to 170 as each part loads.
    case 1: // '\001'
      midlet.showLoading();
      racers = new Vector();
      obstacles = new Vector();
      bonusList = new Vector();
      pendingEvents = new Vector();
      effects = new Vector();
      popups = new Vector();
      loadProgressValue = 10;
      signImg = loadImage("/Image/UI/sign.png");
      pauseIconImg = loadImage("/Image/UI/pause.png");
      loadProgressValue = 50;
      splashImg = loadImage(SPLASH_PATHS[0]);
      splashTextImg = loadImage(SPLASH_PATHS[3]);
      loadMainImages();		//加载游戏标题界面图片
      loadProgressValue = 80;
      loadSelectImages();
      loadProgressValue = 110;
      wrapText(CAR_NAMES[2], font, 180, '^');
      loadProgressValue = 135;
      introSprite = new RacerSprite(popupAnim);
      introSprite.setAction(17);
      music = new MusicPlayer();
      music.init(0, -1);
      musicTrack = 0;
      // A new 5 by 3 grid with all three laps of the first track open; loadProgress or a new game
      // fill it in later.
      unlocked = new boolean[5][3];
      for(int j = 0; j < 3; j++)
          unlocked[0][j] = true;
      loadProgressValue = 170;
      midlet.hideLoading();
      // Music starts only when musicOff is false; see the field.
      if(!musicOff)
        startMusic(musicTrack);
      screenState = 4;
      break;

    case 9: // '\t'
      // Both race steps hold the canvas's lock, as keyPressed does, so a key's resetRace cannot
      // clear the sprite lists in the middle of a step.
      synchronized(this)
      {
      // Nothing moves once the race is won or the result is showing; the draw methods still slide
      // the panel.
      if(!finished && !showResult)
      {
    	  updateTimer();
        track.update();
        if(track.started && cars[selectedCar] != null)
        {
          // The right limit subtracts the car width from the 176 screen width: a 20-wide car loses
          // nitro at posX 156 or more, as it does at 20 or less or while braking.
          if(cars[selectedCar].posX <= 20 || cars[selectedCar].posX >= 176 - cars[selectedCar].width || brakeOn)
            nitroOn = false;
          updateDifficulty();
          // In challenge mode the car always boosts after the countdown, and updateSprintEvents
          // jolts the car and raises task dialogs.
          if(challengeMode && countdown == 0)
          {
            nitroOn = true;
            updateSprintEvents();
          }
          updatePlayerCar();
          updateRacerPosition();
          sortSprites();
          updateCarFlags();
          updateRoadScroll();
          // Reaching 2000 ticks past speedBase with playerRank below 3 marks the race finished.
          // checkGameOver handles the other endings.
          if(track.elapsedTicks - track.speedBase >= 2000 && !finished && !showResult && playerRank < 3)
          {
            MainMidlet.sound.playFinish();
            setRaceFinished();
          }
          checkGameOver();
          // Every 900 frameTick units in a challenge race, a pending task 12 in achievedTasks
          // opens its dialog (state 22).
          if(challengeMode && countdown == 0 && frameTick % 900 == 0)
          {
            for(int l = 0; l < achievedTasks.size(); l++)
            {
              if(achievedTasks.elementAt(l).equals(String.valueOf(12)))
              {
                targetId = 12;
                screenState = 22;
              }
            }

          }
        }
      }
      }
      break;

    // The normal-mode step. It adds obstacles, collisions and popup tracking to the pro-mode step,
    // and it tests hidden where the pro step tests for null. The challenge events and the cloud
    // scroll run even before the start.
    case 10: // '\n'
      synchronized(this)
      {
      if(!finished && !showResult)
      {
    	  updateTimer();
        track.update();
        // The car's own update, steering and sorting run only after the start and while the car is
        // shown.
        if(track.started && !cars[selectedCar].hidden)
        {
          if(cars[selectedCar].posX <= 20 || cars[selectedCar].posX >= 176 - cars[selectedCar].width || brakeOn)
            nitroOn = false;
          updateDifficulty();
          spawnObstacles();
          checkObstacleCollisions();
          syncPopups();
          updatePlayerCar();
          updateRacerPosition();
          sortSprites();
          updateCarFlags();
        }
        // Unlike the pro step, this runs even before track.started; countdown must be 0 first.
        if(challengeMode && countdown == 0)
        {
          nitroOn = true;
          updateChallengeEvents();
        }
        updateRoadScroll();
        if(track.elapsedTicks - track.speedBase >= 2000 && !finished && !showResult && playerRank < 3)
        {
          MainMidlet.sound.playFinish();
          setRaceFinished();
        }
        checkGameOver();
      }
      }
      break;

    // The in-race menu freezes the race and waits an extra 100 ms per pass on top of the normal
    // frame wait.
    case 13: // '\r'
      try
      {
        Thread.sleep(100L);
      }
      catch(InterruptedException interruptedexception)
      {
        interruptedexception.printStackTrace();
      }
      break;

    // Scrolls the car name 3 pixels per pass. Once its right end is past the left edge it restarts
    // at 176: a 60-pixel name restarts when textScroll goes below -60.
    case 16: // '\020'
    case 17: // '\021'
      textScroll -= 3;
      if(textScroll < -font.stringWidth(CAR_NAMES[selectedCar]))
        textScroll = 176;
      break;

    // Result screen timing: one timerSeconds every 10 passes, which handleResultKey waits on
    // before it accepts keys.
    case 19: // '\023'
    	frameTick++;
      if(frameTick % 10 == 0)
    	  timerSeconds++;
      break;

    // Menu and select-screen images are released and System.gc runs before the race images load,
    // so both sets are not held at the same time.
    case 20: // '\024'
    	midlet.showLoading();
    	unloadMainImages();
      loadProgressValue = 10;
    	unloadSelectImages();
    	releaseImage(pointerImg);
      pointerImg = null;
    	releaseImage(mainBgImg);
      mainBgImg = null;
      for(int i = 0; i < buttonImgs.length; i++)
      {
    	  releaseImage(buttonImgs[i]);
        buttonImgs[i] = null;
      }

      loadProgressValue = 20;
      System.gc();
      // A target of 12 gives measureFrameTime a frame of 1000 / 12 - 6 = 77 ms. The race clock and
      // its running average start over.
      fpsAdjust = 3;
      targetFps = 12L;
      centiSecondsShown = 0;
      raceTime = 0L;
      loadProgressValue = 40;
      for(int j = 0; j < obstacleImages.length; j++)
      {
        obstacleImages[j] = loadImage(OBSTACLE_IMAGE_PATHS[j]);
      }

      for(int k = 0; k < popupImages.length; k++)
      {
        popupImages[k] = loadImage(POPUP_IMAGE_PATHS[k]);
      }

      popupAnim = Animation.load("/texiao.anim");
      loadProgressValue = 70;
      obstacleAnim = Animation.load("/daoju.anim");
      // Track index is selectedTrack - 1, from 0 to 4. The item ids loaded here must cover the ids
      // that spawnRoadsideEffect and buildRoadLayout use for that track, because drawEffects
      // indexes effectImages by spriteId.
      switch(selectedTrack - 1)
      {
      case 0: // '\0'
    	  effectImages[10] = loadImage(EFFECT_IMAGE_PATHS[10]);
        effectAnims[10] = Animation.load(EFFECT_ANIM_PATHS[10]);
        // Each track takes one of four ground shades at random per race.
        groundColor = GROUND_COLORS[0][randomRange(0, 3)];
        break;

      case 1: // '\001'
    	  effectImages[14] = loadImage(EFFECT_IMAGE_PATHS[14]);
        effectAnims[14] = Animation.load(EFFECT_ANIM_PATHS[14]);
        groundColor = GROUND_COLORS[1][randomRange(0, 3)];
        break;

      case 2: // '\002'
    	  effectImages[10] = loadImage(EFFECT_IMAGE_PATHS[10]);
    	  effectImages[14] = loadImage(EFFECT_IMAGE_PATHS[14]);
        effectAnims[10] = Animation.load(EFFECT_ANIM_PATHS[10]);
        effectAnims[14] = Animation.load(EFFECT_ANIM_PATHS[14]);
        groundColor = GROUND_COLORS[2][randomRange(0, 3)];
        break;

      case 3: // '\003'
    	  effectImages[14] = loadImage(EFFECT_IMAGE_PATHS[14]);
    	  effectImages[13] = loadImage(EFFECT_IMAGE_PATHS[13]);
        effectAnims[14] = Animation.load(EFFECT_ANIM_PATHS[14]);
        effectAnims[13] = Animation.load(EFFECT_ANIM_PATHS[13]);
        groundColor = GROUND_COLORS[3][randomRange(0, 3)];
        break;

      case 4: // '\004'
    	  effectImages[14] = loadImage(EFFECT_IMAGE_PATHS[14]);
    	  effectImages[16] = loadImage(EFFECT_IMAGE_PATHS[16]);
        effectAnims[14] = Animation.load(EFFECT_ANIM_PATHS[14]);
        effectAnims[16] = Animation.load(EFFECT_ANIM_PATHS[16]);
        groundColor = GROUND_COLORS[4][randomRange(0, 3)];
        break;

      default:
        break;
      }
      boostBarImg = loadImage("/qym.png");
      gaugeFrameImg = loadImage("/qyk.png");
      for(int l = 0; l < GAUGE_PATHS.length; l++)
      {
        gaugeImgs[l] = loadImage(GAUGE_PATHS[l]);
      }

      loadProgressValue = 100;
      speedBgImg = loadImage("/sd01.png");
      speedLabelImg = loadImage("/kmh.png");
      speedNumberImg = loadImage("/kmh_shu.png");
      loadProgressValue = 120;
      timeNumberImg = loadImage("/shijianshuzi.png");
      timeLabelImg = loadImage("/shijian.png");
      lapNumberImg = loadImage("/lap_shu.png");
      lapImg = loadImage("/lap.png");
      countdownSheetImg = loadImage("/shu.png");
      loadProgressValue = 130;
      flameImg = loadImage("/mc.png");
      for(int i1 = 0; i1 < itemIcons.length; i1++)
      {
        itemIcons[i1] = loadImage(ITEM_ICON_PATHS[i1]);
      }

      loadRaceAssets();
      loadResultImages();
      loadProgressValue = 150;
      // Must follow the per-track loads above, since the scenery sprites it makes are built from
      // effectAnims.
      buildRoadLayout(selectedTrack - 1);
      // Both modes add the same two rivals, slots 0 and 1, which addCarSprite gives spriteIds 0
      // and 1.
      if(proMode)
      {
        for(int j1 = 0; j1 < 2; j1++)
          addCarSprite(j1);

      } else
      {
        for(int k1 = 0; k1 < 2; k1++)
          addCarSprite(k1);
      }
      loadProgressValue = 170;
      // Pro mode races in state 9 and normal mode in state 10; each has its own step and draw
      // method.
      if(proMode)
      {
        screenState = 9;
      } else
      {
        screenState = 10;
      }
      repaint();
      midlet.hideLoading();
      midlet.overlay.show();
      break;

    // Only counts time while a challenge task dialog is open.
    case 22: // '\026'
    	idleTicks++;
      break;

    // Back to the main menu from the in-race menu: resets the race, frees menu and race images,
    // reloads the title and select images, then shows state 5.
    case 27: // '\033'
    	midlet.showLoading();
    	resetRace();
      loadProgressValue = 40;
    	unloadMenuImages();
    	unloadRaceImages();
      loadProgressValue = 60;
    	loadMainImages();
      loadProgressValue = 100;
      loadProgressValue = 150;
    	loadSelectImages();
      screenState = 5;
      repaint();
      midlet.hideLoading();
      break;

    default:
      break;
    }
    repaint();
    serviceRepaints();
    // Sleeps out the rest of a 60 ms frame: a pass that took 25 ms sleeps 35 ms. A longer pass
    // only yields.
    if((l1 = System.currentTimeMillis() - l1) < 60L)
    {
      try
      {
        Thread.sleep(60L - l1);
      }
      catch(InterruptedException interruptedexception1)
      {
      }
      continue;
    }
    Thread.yield();
  }
}

private void releaseSplash()
{
  releaseImage(splashImg);
  splashImg = null;
  releaseImage(splashTextImg);
  splashTextImg = null;
}

/**
 * Title and main menu images; each one goes through loadImage, so a path already cached is reused.
 */
private void loadMainImages()
{
  mainBgImg = loadImage("/Image/UI/Main.png");
  pointerImg = loadImage("/Image/UI/shouzhi.png");
  titleImg = loadImage("/Image/UI/biaoti.png");
  for(int i = 0; i < buttonImgs.length; i++)
  {
    buttonImgs[i] = loadImage(BUTTON_PATHS[i]);
  }

  mainIconImg = loadImage("/Image/UI/MainIcon.png");
  coverLowImg = loadImage("/Image/UI/cover/z04.png");
  coverImg = loadImage("/Image/UI/cover/z03.png");
  menuItemImg = loadImage(MODE_MENU_PATHS[0]);
  menuSheetImg = loadImage(MODE_MENU_PATHS[1]);
}

/**
 * Keeps mainBgImg, pointerImg and buttonImgs, because the mode, car and track select screens still
 * draw them. State 20 frees those before a race.
 */
private void unloadMainImages()
{
  releaseImage(titleImg);
  titleImg = null;
  releaseImage(mainIconImg);
  mainIconImg = null;
  releaseImage(coverLowImg);
  coverLowImg = null;
  releaseImage(coverImg);
  coverImg = null;
  releaseImage(menuItemImg);
  menuItemImg = null;
  releaseImage(menuSheetImg);
  menuSheetImg = null;
}

/**
 * Only car icons 2 to 4 load, the range selectedCar can take on car select. Title backgrounds 0
 * and 9 are the two that drawCarSelect draws.
 */
private void loadSelectImages()
{
  trackTitleImg = loadImage("/UI_1.png");
  lock2Img = loadImage("/UI_06.png");
  lock3Img = loadImage("/UI_04.png");
  lock4Img = loadImage("/UI_05.png");
  lock5Img = loadImage("/UI_02.png");
  selectorImg = loadImage("/UI_09.png");
  trackSelectBgImg = loadImage("/xzmdd.png");
  for(int i = 2; i < 5; i++)
  {
    carIcons[i] = loadImage(CAR_ICON_PATHS[i]);
  }

  platformImg = loadImage("/Image/dipan.png");
  arrowImg = loadImage("/Image/jiantou.png");
  coinBarImg = loadImage("/Image/jb.png");
  titleBgImgs[0] = loadImage(TITLE_BG_PATHS[0]);
  titleBgImgs[9] = loadImage(TITLE_BG_PATHS[9]);
  hudNumberImg = loadImage("/uizi.png");
  usesUnitImg = loadImage("/ci.png");
  usesLabelImg = loadImage("/sy.png");
}

private void unloadSelectImages()
{
  releaseImage(trackTitleImg);
  trackTitleImg = null;
  releaseImage(lock2Img);
  lock2Img = null;
  releaseImage(lock3Img);
  lock3Img = null;
  releaseImage(lock4Img);
  lock4Img = null;
  releaseImage(lock5Img);
  lock5Img = null;
  releaseImage(selectorImg);
  selectorImg = null;
  releaseImage(trackSelectBgImg);
  trackSelectBgImg = null;
  for(int i = 0; i < carIcons.length; i++)
  {
    releaseImage(carIcons[i]);
    carIcons[i] = null;
  }

  releaseImage(platformImg);
  platformImg = null;
  releaseImage(arrowImg);
  arrowImg = null;
  releaseImage(coinBarImg);
  coinBarImg = null;
  releaseImage(titleBgImgs[0]);
  titleBgImgs[0] = null;
  releaseImage(titleBgImgs[9]);
  titleBgImgs[9] = null;
  for(int j = 0; j < unusedImgs.length; j++)
  {
    releaseImage(unusedImgs[j]);
    unusedImgs[j] = null;
  }

  releaseImage(hudNumberImg);
  hudNumberImg = null;
  releaseImage(usesUnitImg);
  usesUnitImg = null;
  releaseImage(usesLabelImg);
  usesLabelImg = null;
}

/**
 * Images for the in-race menu (state 13), loaded when it opens. handleQuitMenuKey frees them on
 * resume, and state 27 frees them on return to the title.
 */
private void loadMenuImages()
{
  mainBgImg = loadImage("/Image/UI/Main.png");
  coverImg = loadImage("/Image/UI/cover/z03.png");
  mainIconImg = loadImage("/Image/UI/MainIcon.png");
  pointerImg = loadImage("/Image/UI/shouzhi.png");
  quitImages[0] = loadImage(QUIT_MENU_PATHS[0]);
  quitImages[1] = loadImage(QUIT_MENU_PATHS[1]);
  for(int i = 0; i < buttonImgs.length; i++)
  {
    buttonImgs[i] = loadImage(BUTTON_PATHS[i]);
  }

}

private void unloadMenuImages()
{
  releaseImage(mainBgImg);
  mainBgImg = null;
  releaseImage(coverImg);
  coverImg = null;
  releaseImage(coverLowImg);
  coverLowImg = null;
  releaseImage(mainIconImg);
  mainIconImg = null;
  releaseImage(pointerImg);
  pointerImg = null;
  releaseImage(quitImages[0]);
  quitImages[0] = null;
  releaseImage(quitImages[1]);
  quitImages[1] = null;
  for(int i = 0; i < buttonImgs.length; i++)
  {
    releaseImage(buttonImgs[i]);
    buttonImgs[i] = null;
  }

}

/**
 * Result panel images. They load with the race, and checkGameOver calls this again when showResult
 * is set; loadImage hands back the cached copy for a path already loaded.
 */
private void loadResultImages()
{
  winTitleImg = loadImage(RESULT_TITLE_PATHS[1]);
  loseTitleImg = loadImage(RESULT_TITLE_PATHS[2]);
  resultBgImg = loadImage("/kuang02.png");
  bigTextImg = loadImage("/cj.png");
  badgeImg = loadImage("/cj01.png");
  numberSheetImg = loadImage("/chengjizi.png");
}

private static void loadLogoImage()
{
  logoImg = loadImage("/logo/last.png");
}

private static void unloadLogoImage()
{
  releaseImage(logoImg);
  logoImg = null;
}

/**
 * Frees everything the race loaded and empties effects and racers. The select and title images
 * must be loaded again afterwards, as each caller does.
 */
private void unloadRaceImages()
{
  for(int i = 0; i < obstacleImages.length; i++)
  {
    releaseImage(obstacleImages[i]);
    obstacleImages[i] = null;
  }

  for(int j = 0; j < popupImages.length; j++)
  {
    releaseImage(popupImages[j]);
    popupImages[j] = null;
  }

  popupAnim = null;
  obstacleAnim = null;
  // Effect slot 0 and slot 2 are left as they are; slot 2 is the item that buildRoadLayout and
  // updateDifficulty add on every track.
  for(int k = 1; k < EFFECT_IMAGE_PATHS.length; k++)
  {
    if(k != 2)
    {
      releaseImage(effectImages[k]);
      effectImages[k] = null;
    }
  }

  for(int l = 1; l < EFFECT_ANIM_PATHS.length; l++)
    effectAnims[l] = null;

  for(int i1 = 0; i1 < carImages.length; i1++)
  {
    releaseImage(carImages[i1]);
    carImages[i1] = null;
  }
  releaseImage(boostBarImg);
  boostBarImg = null;
  releaseImage(gaugeFrameImg);
  gaugeFrameImg = null;
  for(int j1 = 0; j1 < GAUGE_PATHS.length; j1++)
  {
    releaseImage(gaugeImgs[j1]);
    gaugeImgs[j1] = null;
  }
  releaseImage(speedBgImg);
  speedBgImg = null;
  releaseImage(speedLabelImg);
  speedLabelImg = null;
  releaseImage(speedNumberImg);
  speedNumberImg = null;
  releaseImage(timeNumberImg);
  timeNumberImg = null;
  releaseImage(timeLabelImg);
  timeLabelImg = null;
  releaseImage(lapNumberImg);
  lapNumberImg = null;
  releaseImage(lapImg);
  lapImg = null;
  releaseImage(winTitleImg);
  winTitleImg = null;
  releaseImage(loseTitleImg);
  loseTitleImg = null;
  releaseImage(countdownSheetImg);
  countdownSheetImg = null;
  releaseImage(flameImg);
  flameImg = null;
  releaseImage(resultBgImg);
  resultBgImg = null;
  releaseImage(bigTextImg);
  bigTextImg = null;
  releaseImage(badgeImg);
  badgeImg = null;
  releaseImage(numberSheetImg);
  numberSheetImg = null;
  for(int k1 = 0; k1 < itemIcons.length; k1++)
  {
    releaseImage(itemIcons[k1]);
    itemIcons[k1] = null;
  }

  unloadRaceAssets();
  clearEffects();
  racers.removeAllElements();
}

/**
 * Drops the cache entry so the image can be collected once the caller also nulls its own field,
 * which each unload does right after the call.
 */
private static void releaseImage(Image image)
{
  for(int i = 0; i < imageCache.size(); i++)
  {
    ImageEntry imageentry;
    if((imageentry = (ImageEntry)imageCache.elementAt(i)).image.equals(image))
    {
      imageentry.image = null;
      imageCache.removeElement(imageentry);
    }
  }

}

/**
 * Reads one byte at a time into memory. A missing resource or any read error gives null.
 */
private byte[] readResource(String a)
{
  InputStream inputstream = getClass().getResourceAsStream(a);
  try
  {
    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
    int i;
    while((i = inputstream.read()) != -1)
    {
      bytearrayoutputstream.write(i);
    }
    inputstream.close();

    return bytearrayoutputstream.toByteArray();
  }
  catch(Exception exception)
  {
    return null;
  }
}

/**
 * Creates the popup for an event type. Types 1, 5 and 6 act on the racer ahead and do nothing at
 * playerRank 1. Types 7 to 9 hit the player: crashState 2 and action 21 last until
 * drawPopupSprite sees the popup animation end. Types 0 and 2 do nothing. Type 4 starts a boost
 * only if one is armed.
 */
private void spawnEvent(int noticeIndex)
{
	RacerSprite sprite;

	switch(noticeIndex)
	{
	
  case 0:
    return;

  case 1: 
	  if(playerRank > 1)
	  {
		  sprite = new RacerSprite(popupAnim);
        if(racers.size() != 0 && !sprite.active)
        {
          sprite.posY = getLeadingRacer().posY;
          sprite.posX = getLeadingRacer().posX;
          // The animation is picked by the target's depth: posY over 183 is nearest, 158 to 183
          // middle, and the rest far, so posY 200 gives action 10, 170 gives 11 and 140 gives 12.
          if(getLeadingRacer().posY > 183)
            sprite.setAction(10);
          else
          if(getLeadingRacer().posY > 157)
            sprite.setAction(11);
          else
            sprite.setAction(12);
        }
        sprite.type = 1;
        sprite.active = true;
        popups.addElement(sprite);
        return;
      }
    break;

  case 2: 
	  return;

  case 3:
	  (sprite = new RacerSprite(popupAnim)).setAction(0);
	  sprite.type = 3;
	  sprite.active = true;
		popups.addElement(sprite);
		return;
	 
  case 4: 
	  if(boostPhase == 1)
	  {
		  boostPhase = 2;
		  nitroOn = true;
		  // The shake lasts 96 paints per boost-step period: grip 10 gives (10 + 10) / 30 = 0, so
		  // 96 * (5 + 0 - 1) = 384; grip 40 gives 96 * 5 = 480.
		  startShake(96 * (5 + (cars[selectedCar].grip + 10) / 30 - 1));
		  return;
	  }
    break; 

  case 5: 
	  if(playerRank > 1)
	  {
		  sprite = new RacerSprite(popupAnim);
		  // Pulls the target back to at most 600 ticks ahead of the player and sets its posY from
		  // that lead: a lead of 600 gives 188 - 60 = 128.
		  if(getLeadingRacer().progress > track.elapsedTicks + 600)
		  {
			  getLeadingRacer().progress = track.elapsedTicks + 600;
			  getLeadingRacer().posY = 188 - (getLeadingRacer().progress - track.elapsedTicks) / 10;
		  }
		  // Holding the target to the player's speed keeps it from pulling away while the effect
		  // plays.
		  getLeadingRacer().maxSpeed = speed;
        if(racers.size() != 0 && !sprite.active)
        {
          sprite.posY = getLeadingRacer().posY;
          sprite.posX = getLeadingRacer().posX;
          if(getLeadingRacer().posY > 183)
          {
            sprite.setAction(13);
            getLeadingRacer().posY = getLeadingRacer().posY - 82;
            getLeadingRacer().setAction(11);
          } 
          else if(getLeadingRacer().posY > 157)
          {
            sprite.setAction(14);
            getLeadingRacer().posY = getLeadingRacer().posY - 50;
            getLeadingRacer().setAction(12);
          } 
          else
          {
            sprite.setAction(15);
            getLeadingRacer().posY = getLeadingRacer().posY - 35;
            getLeadingRacer().setAction(13);
          }
        }
        sprite.active = true;
        sprite.type = 5;
        popups.addElement(sprite);
        return;
      }
    break;

  case 6: 
	  if(playerRank > 1)
	  {
		  sprite = new RacerSprite(popupAnim);
		  if(getLeadingRacer().progress > track.elapsedTicks + 600)
		  {
			  getLeadingRacer().progress = track.elapsedTicks + 600;
			  getLeadingRacer().posY = 188 - (getLeadingRacer().progress - track.elapsedTicks) / 10;
        }
        getLeadingRacer().maxSpeed = speed;
        sprite.type = 6;
        if(racers.size() != 0 && !sprite.active)
        {
          sprite.posY = getLeadingRacer().posY;
          sprite.posX = getLeadingRacer().posX;
          if(getLeadingRacer().posY > 183)
            sprite.setAction(7);
          else
          if(getLeadingRacer().posY > 157)
            sprite.setAction(8);
          else
            sprite.setAction(9);
        }
        sprite.active = true;
        popups.addElement(sprite);
        return;
      }
    break;

  case 7: 
	  (sprite = new RacerSprite(popupAnim)).type = 7;
	  sprite.posY = cars[selectedCar].posY;
	  sprite.posX = cars[selectedCar].posX;
	  sprite.setAction(7);
	  crashState = 2;
	  cars[selectedCar].setAction(21);
	  nitroOn = false;
	  boostPhase = 0;
	  boostLevel = 0;
	  sprite.active = true;
	  popups.addElement(sprite);
	  return;

  case 8: 
	  (sprite = new RacerSprite(popupAnim)).type = 8;
	  sprite.posY = cars[selectedCar].posY;
	  sprite.posX = cars[selectedCar].posX;
	  // Type 8 raises the player's car by 82. drawPopupSprite sets lift back to 0 when the popup ends,
	  // and the race draw methods also decay it.
	  cars[selectedCar].lift = 82;
	  sprite.setAction(13);
	  crashState = 2;
	  cars[selectedCar].setAction(21);
	  nitroOn = false;
	  boostPhase = 0;
	  boostLevel = 0;
	  sprite.active = true;
	  popups.addElement(sprite);
	  return;

  case 9: 
	  (sprite = new RacerSprite(popupAnim)).type = 9;
	  sprite.posY = cars[selectedCar].posY;
	  sprite.posX = cars[selectedCar].posX;
	  sprite.setAction(4);
	  crashState = 2;
	  cars[selectedCar].setAction(21);
	  nitroOn = false;
	  boostPhase = 0;
	  boostLevel = 0;
	  sprite.active = true;
	  popups.addElement(sprite);
	  break;
  default:
    break;
  }
}

// 拿到道具后记录为待用道具
private void pickUpItem(int triggerType)
{
  Notice notice;
  (notice = new Notice()).type = triggerType;
  // A type 1 item makes its tracking popup at pickup, unless a type 1 popup is already in the
  // list. useItem fires that popup later.
  if(notice.type == 1)
  {
	  if(popups.size() != 0)
	  {
		  int i = 0;
		  for(; i < popups.size(); i++)
        {
		   RacerSprite sprite;
          if((sprite = (RacerSprite)popups.elementAt(i)).type == 1)
            break;
        }
        if(i == popups.size())
          spawnEvent(notice.type);
      } else
      {
        spawnEvent(notice.type);
      }
  }
  // A type 4 item arms the boost at once; using it through spawnEvent(4) then starts it.
  if(notice.type == 4)
	  boostPhase = 1;
  // A new pickup replaces any item already held.
  pendingEvents.removeAllElements();
  pendingEvents.addElement(notice);
}

/**
 * Gauge pieces build up one per gear, from 1 to 5. In pro mode the nitro bar is clipped to
 * nitroAmount / 96 of its width, so 48 shows half. In normal mode the held item's icon is
 * itemIcons[type - 1], so notice types start at 1.
 */
private void drawSpeedHud(Graphics g)
{
  g.drawImage(speedBgImg, 3, 160, 0);
  // Three digits of speed in mode 0 cells, 9 by 12 pixels each.
  drawNumber(g, speed, 0, 180, 3, speedNumberImg, 0);
  g.drawImage(speedLabelImg, 2, 196, 0);
  
  // Gear 0 or any value over 5 draws no gauge pieces.
  switch(cars[selectedCar].gear)
  {
  case 1: // '\001'
    g.drawImage(gaugeImgs[0], 32, 188, 0);
    break;

  case 2: // '\002'
    g.drawImage(gaugeImgs[0], 32, 188, 0);
    g.drawImage(gaugeImgs[1], 28, 177, 0);
    break;
  
  case 3: // '\003'
    g.drawImage(gaugeImgs[0], 32, 188, 0);
    g.drawImage(gaugeImgs[1], 28, 177, 0);
    g.drawImage(gaugeImgs[2], 22, 167, 0);
    break;
  
  case 4: // '\004'
    g.drawImage(gaugeImgs[0], 32, 188, 0);
    g.drawImage(gaugeImgs[1], 28, 177, 0);
    g.drawImage(gaugeImgs[2], 22, 167, 0);
    g.drawImage(gaugeImgs[3], 12, 161, 0);
    break;
  
  case 5: // '\005'
    g.drawImage(gaugeImgs[0], 32, 188, 0);
    g.drawImage(gaugeImgs[1], 28, 177, 0);
    g.drawImage(gaugeImgs[2], 22, 167, 0);
    g.drawImage(gaugeImgs[3], 12, 161, 0);
    g.drawImage(gaugeImgs[4], 3, 160, 0);
    break;
  default:
    break;
  }

  if(screenState == 9)
  {
    g.drawImage(gaugeFrameImg, 50, 188, 0);
    drawClipped(g, boostBarImg, 66, 196, 0, 0, boostBarImg.getWidth() * nitroAmount / 96, boostBarImg.getHeight());
    return;
  } 
  if(screenState == 10 && pendingEvents.size() != 0)
  {
    Notice notice = (Notice)pendingEvents.elementAt(0);
    g.drawImage(itemIcons[notice.type - 1], 152, 180, 0);
  }
}

/**
 * Car select: the platform, the chosen car's icon, arrows that nudge every fifth frame, the
 * scrolling name, money and the uses left.
 */
private void drawCarSelect(Graphics g)
{
  g.drawImage(mainBgImg, 0, 0, 0);
  g.drawImage(titleBgImgs[0], 0, 2, 0);
  // Shift binds after the subtraction, so this is (176 - width) / 2, the centre: a 100-pixel image
  // goes at 38.
  g.drawImage(platformImg, 176 - platformImg.getWidth() >> 1, 90, 0);
  g.drawImage(titleBgImgs[9], (176 - titleBgImgs[9].getWidth()) / 2, 130, 0);
  g.drawImage(carIcons[selectedCar], CAR_ICON_POSITIONS[selectedCar][0], CAR_ICON_POSITIONS[selectedCar][1], 0);
  int i = 0;
  // The arrows move one pixel outward on every fifth frame.
  animCounter++;
  if(animCounter % 5 == 0)
    i = 1;
  g.drawImage(arrowImg, 166 - arrowImg.getWidth() + i, 80, 0);
  drawImageFlipped(g, arrowImg, 10 - i, 80, Sprite.TRANS_MIRROR);
  drawOutlinedText(g, CAR_NAMES[selectedCar], textScroll, 165, 0, 0xffffff, 0);
  g.drawImage(coinBarImg, 3, 32, 0);
  drawNumber(g, money, coinBarImg.getWidth() +  7, 34, 5, hudNumberImg, 4);
  // Bought cars, and any car with no uses left, show the real count; starting car 2 with uses left
  // shows 99.
  if(selectedCar > 2 || cars[selectedCar].uses <= 0)
  {
    g.drawImage(usesLabelImg, 100, 31, 0);
    drawNumber(g, cars[selectedCar].uses, 133, 34, 1, hudNumberImg, 4);
    g.drawImage(usesUnitImg, 154, 31, 0);
  } else
  {
    g.drawImage(usesLabelImg, 100, 31, 0);
    drawNumber(g, 99, 133, 34, 2, hudNumberImg, 4);
    g.drawImage(usesUnitImg, 154, 31, 0);
  }
  drawSoftKey(g, 0, 2);
  drawSoftKey(g, 1, 1);
}

/**
 * Splash animation. introY steps 0, 20, 40, 60, then 58, then 61; at 61 introX grows by 34 per
 * frame until it reaches the title width minus 35, and slideDone then shows the prompt and the
 * last title piece.
 */
private void drawSplash(Graphics g)
{
  g.setClip(0, 0, 176, 208);
  g.setColor(0);
  g.fillRect(0, 0, 176, 208);
  g.drawImage(splashImg, 0, 0, 0);
  // The 58 case is excluded from the first test so that 60 drops to 58 and then jumps to 61, a
  // small bounce that ends the vertical motion.
  if(introY < 60 && introY != 58)
	    introY += 20;
	  else
	  if(introY == 60)
	  	introY -= 2;
	  else
	  if(introY == 58)
	  	introY += 3;
	  else
	  if(introY == 61)
	  {
	      if(introX < titleImg.getWidth() - 35)
	          introX += 34;
	      else
	      	slideDone = true;
	  }
  // slideDone is static and is never cleared here, so the finished splash stays finished.
  if(slideDone)
  {
    g.drawImage(splashTextImg, (176 - splashTextImg.getWidth()) / 2, 150, 0);
    drawClipped(g, titleImg, 176 - introX + 47, 55, 31, 44, 36, 13);

  }
  drawClipped(g, titleImg, 35, -48 + introY, 0, 0, titleImg.getWidth(), 40);
  drawClipped(g, titleImg, 176 - introX - 15, 50, 68, 39, 56, 21);
}

/**
 * Draws a lock on each track from the second onward whose first lap is locked. Track row i sits at
 * TRACK_POSITIONS[i + 1], because position 0 is the back entry.
 */
private void drawTrackSelect(Graphics g)
{
  g.drawImage(mainBgImg, 0, 0, 0);
  g.drawImage(trackSelectBgImg, 0, 1, 0);
  g.drawImage(trackTitleImg, (176 - trackTitleImg.getWidth()) / 2, 26, 0);
  for(int i = 0; i < unlocked.length; i++)
  {
    if(!unlocked[i][0])
    {
      if(i == 1)
        g.drawImage(lock2Img, TRACK_POSITIONS[i + 1][0], TRACK_POSITIONS[i + 1][1], 0);
      else
      if(i == 2)
        g.drawImage(lock3Img, TRACK_POSITIONS[i + 1][0], TRACK_POSITIONS[i + 1][1], 0);
      else
      if(i == 3)
        g.drawImage(lock4Img, TRACK_POSITIONS[i + 1][0], TRACK_POSITIONS[i + 1][1], 0);
      else
      if(i == 4)
        g.drawImage(lock5Img, TRACK_POSITIONS[i + 1][0], TRACK_POSITIONS[i + 1][1], 0);
    }
  }

  g.drawImage(selectorImg, TRACK_POSITIONS[selectedTrack][0] - 2, TRACK_POSITIONS[selectedTrack][1] - 2, 0);
  // Shift binds after the subtraction, centering the track name; it sits 5 pixels above the bottom
  // edge.
  drawOutlinedText(g, TRACK_NAMES[selectedTrack], 176 - font.stringWidth(TRACK_NAMES[selectedTrack]) >> 1, 208 - font.getHeight() - 5, 0, 0xffffff, 0);
  drawSoftKey(g, 0, 2);
  drawSoftKey(g, 1, 1);
}

/**
 * paint calls applyShake while shakeOn is set. The shake ends after limit paints or as soon as
 * boostLevel is 0.
 */
private static void startShake(int limit)
{
  shakeOn = true;
  shakeDone = false;
  shakeCount = 0;
  shakeLimit = limit;
}

private static void stopShake()
{
  shakeOn = false;
  shakeDone = true;
  shakeCount = -1;
  shakeLimit = -1;
}

// 线性同余随机数
private static int nextRandom()
{
  // int overflow wraps, so the seed steps modulo 2^32 without any check.
  randSeed = randSeed * 1664525 + 1013904223;
  return randSeed;
}

/**
 * Gives 0 to n inclusive by folding the sign and taking modulo n + 1; n 0 gives 0 without drawing.
 */
private static int randomUpTo(int n)
{
  int k = 0;
  if(n != 0)
  {
    int j;
    if((j = nextRandom()) < 0)
      j = -j;
    k = j % (n + 1);
  }
  return k;
}

/**
 * Gives a to b inclusive: (0, 180) gives 0 to 180. A b of 0 returns 0 without drawing.
 */
private static int randomBetween(int a, int b)
{
  int l = 0;
  if(b != 0)
  {
    int k;
    if((k = nextRandom()) < 0)
      k = -k;
    l = k % (b + 1 - a) + a;
  }
  return l;
}

/**
 * Moves the whole frame by 0 to 5 pixels on each axis per paint. shakeDone makes paint call
 * stopShake on the next frame.
 */
private static void applyShake(Graphics g)
{
  g.translate(randomUpTo(5), randomUpTo(5));
  if(shakeCount++ > shakeLimit || boostLevel == 0)
  {
    shakeDone = true;
    g.translate(0, 0);
  }
}

// 比赛结束成绩面板
private void drawResultPanel(Graphics g)
{
  if(finished || showResult)
  {
    // Clearing boostLevel stops the shake and the speed lines while the panel is shown.
    boostLevel = 0;
    
    if(panelY == 10)
    	cars[selectedCar].setAction(0);
    // The panel moves 5 pixels per frame from -105 to 40 (29 frames), then 1 per frame.
    // handleRaceKey accepts keys from 60, 20 frames later.
    if(panelY < 40)
      panelY += 5;
    else
    if(panelY == 40)
    {
      panelY++;
      startShake(10);
      
      // Rows are indexed selectedTrack - 1, so unlocked[selectedTrack] is the track after the one
      // just won. A win opens all three of its laps once and shows its name in a popup that closes
      // at panelY 60.
      if(finished && selectedTrack < 5 && !unlocked[selectedTrack][0])
      {
        for(int i = 0; i < 3; i++)
          unlocked[selectedTrack][i] = true;

        popupLines = wrapText((new StringBuffer("开启")).append(TRACK_NAMES[selectedTrack + 1]).append("赛道。").toString(), font, 240, '^');
        popupOn = true;
      }
    } else
    {
      panelY++;
    }

    g.drawImage(resultBgImg, (176 - resultBgImg.getWidth()) / 2, 108, 0);
    g.drawImage(bigTextImg, (176 - bigTextImg.getWidth()) / 2, 114, 0);
    g.drawImage(badgeImg, 30, 135, 0);
    drawNumber(g, minutesShown, 75, 137, 2, numberSheetImg, 2);
    // Cell 10 of the 11-cell number sheet is the separator between minutes and seconds.
    drawClipped(g, numberSheetImg, 92, 136, 0 + numberSheetImg.getWidth() * 10 / 11, 0, numberSheetImg.getWidth() / 11, timeNumberImg.getHeight());
    drawNumber(g, secondsShown, 102, 137, 2, numberSheetImg, 2);
    drawNumber(g, playerRank, 75, 152, 1, numberSheetImg, 2);
    // Shows the reward only; handleRaceKey adds it to money when the player leaves a won race.
    drawNumber(g, raceReward(), 75, 167, 4, numberSheetImg, 2);
  }
  if(panelY == 60 && popupOn)
    popupOn = false;
  if(finished)
  {
    if(panelY > 40)
      g.drawImage(winTitleImg, (176 - winTitleImg.getWidth()) / 2, 40, 0);
    else
      g.drawImage(winTitleImg, (176 - winTitleImg.getWidth()) / 2, panelY, 0);
  }
  if(showResult)
  {
    if(panelY > 40)
    {
      g.drawImage(loseTitleImg, (176 - winTitleImg.getWidth()) / 2, 40, 0);
      return;
    }
    g.drawImage(loseTitleImg, (176 - winTitleImg.getWidth()) / 2, panelY, 0);
  }
}

/**
 * Main menu: coverImg holds seven rows, one per item, and the row at menuIndex is drawn over the
 * dim copy. The sound button image depends on musicOff and on whether row 3 is selected.
 */
private void drawMainMenu(Graphics g)
{
  g.drawImage(mainBgImg, 0, 0, 0);
  g.drawImage(mainIconImg, (176 - mainIconImg.getWidth()) / 2, 50, 0);
  drawClipped(g, titleImg, 20, 2, 0, 0, titleImg.getWidth(), 40);
  drawClipped(g, titleImg, 80, 35, 68, 39, 56, 21);
  drawClipped(g, titleImg, 125, 15, 31, 44, 36, 13);
  // The exit confirm covers the whole menu with black and its own text.
  if(confirmExit)
  {
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    g.setColor(0xffffff);
    g.drawString("确认退出？", 176 - font.stringWidth("确认退出？") >> 1, 104, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString("确认", 0, 208, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString("返回", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
    return;
  }
  g.drawImage(coverLowImg, (176 - coverLowImg.getWidth()) / 2, 60, 0);
  // Each row is one seventh of the cover height, so row 2 starts at 60 plus two row heights on
  // screen and in the image.
  drawClipped(g, coverImg, (176 - coverImg.getWidth()) / 2, 60 + coverImg.getHeight() / 7 * menuIndex, 0, coverImg.getHeight() / 7 * menuIndex, coverImg.getWidth(), coverImg.getHeight() / 7);
    	  
  if(menuIndex == 3)
  {
    if(musicOff)
      g.drawImage(buttonImgs[2], 100, 115, 0);
    else
      g.drawImage(buttonImgs[0], 100, 115, 0);
  } else
  if(musicOff)
    g.drawImage(buttonImgs[3], 100, 115, 0);
  else
    g.drawImage(buttonImgs[1], 100, 115, 0);
  g.drawImage(pointerImg, (176 - coverImg.getWidth()) / 2 + coverImg.getWidth(), 60 + coverImg.getHeight() / 7 * menuIndex + 15, 0);

}

/**
 * Exit screens: 23 asks before leaving and 24 shows the closing notice. Both share the background
 * logo and the left soft key label.
 */
private static void drawExitConfirm(Graphics g)
{
  g.drawImage(logoImg, 0, 0, 0);
  g.setColor(0xffffff);
  if(screenState == 23)
  {
    g.drawString("你确定要访问游戏频道", 176 - font.stringWidth("你确定要访问游戏频道") >> 1, 104 - 2 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
    g.drawString("并退出游戏吗?", 176 - font.stringWidth("并退出游戏吗？") >> 1, 104, Graphics.TOP | Graphics.LEFT);
    g.drawString("返回", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
  } else
  if(screenState == 24)
  {
    g.drawString("更多精彩游戏", 176 - font.stringWidth("更多精彩游戏") >> 1, 104 - 2 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
    g.drawString("尽在游戏频道", 176 - font.stringWidth("尽在游戏频道") >> 1, 104 - font.getHeight(), Graphics.TOP | Graphics.LEFT);
    g.drawString("wap.games.example", 176 - font.stringWidth("wap.games.example") >> 1, 104, Graphics.TOP | Graphics.LEFT);
    g.drawString("退出", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
  }
  g.drawString("确定", 0, 208, Graphics.BOTTOM | Graphics.LEFT);
}

private void drawCarOnTrack(Graphics g)
{
	if(!cars[selectedCar].hidden)
	{
		// The car is drawn lower by roadBaseY and higher by its lift; the flame uses the same lift
		// without roadBaseY.
		cars[selectedCar].draw(g, carImages, cars[selectedCar].posX, cars[selectedCar].posY - cars[selectedCar].lift + roadBaseY, false);
	    // The flame sheet has 6 cells chosen by playerRank - 1, so playerRank must be 1 to 6 while
	    // the race runs.
	    if(track.started)
	    	drawClipped(g, flameImg, cars[selectedCar].posX - 5, cars[selectedCar].posY - 65 - cars[selectedCar].lift, (playerRank - 1) * flameImg.getWidth() / 6, 0, flameImg.getWidth() / 6, flameImg.getHeight());
    }
}

private void drawPopups(Graphics g)
{
  if(popups.size() == 0)
    return;
  for(int i = 0; i < popups.size(); i++)
  {
    drawPopupSprite(g, (RacerSprite)popups.elementAt(i));
  }

}

/**
 * Settings screen (state 12): the left soft key sets music on and the right one sets it off, as
 * handleSettingsKey does.
 */
private void drawBlackFrame(Graphics g)
{
  g.setClip(0, 0, 176, 208);
  g.setColor(0);
  g.fillRect(0, 0, 176, 208);
  g.drawImage(exitBgImg, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
  drawSoftKey(g, 0, 2);
  drawSoftKey(g, 1, 3);
}

/**
 * In-race menu over the frozen race: quitImages[1] has four rows, one per pauseIndex, and the
 * highlighted row is drawn in place.
 */
private void drawQuitMenu(Graphics g)
{

  g.drawImage(mainIconImg, (176 - mainIconImg.getWidth()) / 2, (208 - mainIconImg.getHeight()) / 2, 0);
  g.drawImage(quitImages[0], (176 - quitImages[0].getWidth()) / 2, (208 - quitImages[0].getHeight()) / 2, 0);
  drawClipped(g, quitImages[1], (176 - quitImages[1].getWidth()) / 2, (208 - quitImages[1].getHeight()) / 2 + quitImages[1].getHeight() / 4 * pauseIndex, 0, quitImages[1].getHeight() / 4 * pauseIndex, quitImages[1].getWidth(), quitImages[1].getHeight() / 4);
  if(pauseIndex == 2)
  {
    if(musicOff)
      g.drawImage(buttonImgs[2], 100, 105, 0);
    else
      g.drawImage(buttonImgs[0], 100, 105, 0);
  } else
  if(musicOff)
    g.drawImage(buttonImgs[3], 100, 105, 0);
  else
    g.drawImage(buttonImgs[1], 100, 105, 0);
  g.drawImage(pointerImg, (176 - quitImages[1].getWidth()) / 2 + quitImages[1].getWidth(), (208 - quitImages[1].getHeight()) / 2 + quitImages[1].getHeight() / 4 * pauseIndex + 15, 0);
  // The back-to-menu confirm draws the icon again over the rows and puts its question on top.
  if(confirmMenu)
  {
    g.drawImage(mainIconImg, (176 - mainIconImg.getWidth()) / 2, (208 - mainIconImg.getHeight()) / 2, 0);
    g.setColor(0);
    g.drawString("确认返回主菜单？", 176 - font.stringWidth("确认返回主菜单？") >> 1, 104, Graphics.BOTTOM | Graphics.LEFT);
    drawSoftKey(g, 0, 2);
    drawSoftKey(g, 1, 1);
  }

}

// x1,y1 为裁剪区域左上角，x2,y2 为图片内偏移，w,h 为裁剪区域宽高
private static void drawClipped(Graphics g, Image image, int x1,
int y1,
int x2,
int y2,
int w,
int h)
{
// Drawing at (x1 - x2, y1 - y2) puts the image point (x2, y2) at the clip corner. The clip is
// reset to the full 176 by 208 screen afterwards, so callers need not restore it.
g.setClip(x1, y1, w, h);
g.drawImage(image, x1 - x2, y1 - y2, 0);
g.setClip(0, 0, 176, 208);
}

private static void drawNumber(Graphics g, int num, int x, int y, int digits, Image numberImg, int mode)
{
  // Mode picks the cell width (j1) and height (i1) of the sheet: 9 by 12, 7 by 10, 23 by 23 or 10
  // by 11. Unknown modes give 0 by 0 and draw nothing.
  int digitValues[] = new int[5];
  int j1 = 0;
  int i1 = 0;
  switch(mode)
  {
  case 0: // '\0'
	  j1 = 9;
	  i1 = 12;
    break;

  case 1: // '\001'
	  j1 = 7;
	  i1 = 10;
	  break;
	  
  case 2: // '\002'
	  j1 = 7;
	  i1 = 10;
	  break;
	  
  case 3: // '\003'
	  j1 = 23;
	  i1 = 23;
      break;

  case 4: // '\004'
	  j1 = 10;
	  i1 = 11;
	  break;

  default:
    break;
  }
  
  if(num < 0)
    num = 0;
  // Five decimal places, from ten-thousands down to ones. Negative values draw as 0.
  digitValues[0] = num / 10000;
  digitValues[1] = num % 10000 / 1000; 			
  digitValues[2] = num % 10000 % 1000 / 100;
  digitValues[3] = num % 100000 % 10000 % 1000 % 100 / 10;
  digitValues[4] = num % 1000000 % 100000 % 10000 % 1000 % 100 % 10;
  // Draws the last `digits` places: 47 with 3 digits reads places 2 to 4 and shows 0, 4 and 7.
  for(int l = 0; l < digits; l++)
  {
    int k1 = l + 5 - digits;
    g.setClip(x + l * j1, y, j1, i1);
    // Shifts the strip left by digit times cell width so only that digit's cell falls inside the
    // clip.
    g.drawImage(numberImg, x + l * j1 - digitValues[k1] * j1, y, Graphics.TOP | Graphics.LEFT);
  }

  g.setClip(0, 0, 176, 208);
}

/**
 * Above speed 10, a curve moves the cloud strip the other way by twice its value: curve 3 takes 6
 * pixels off roadOffsetX each frame.
 */
private void updateRoadScroll()
{
  if(speed > 10)
  {
    if(track.curve > 0)
    {
    	roadOffsetX -= track.curve * 2;
    	roadScroll -= track.curve * 2;
    } 
    else if(track.curve < 0)
    {
    	roadOffsetX += -track.curve * 2;
    	roadScroll += -track.curve * 2;
    }
    
    if(roadOffsetX < -cloudImg.getWidth())
    	roadOffsetX = 0;
    if(roadOffsetX > cloudImg.getWidth())
    	roadOffsetX = 0;
  }
}

/**
 * Row 1 when the flag is set and row 0 otherwise; steerLeft reads column 1 as its handling bonus.
 */
private static int getTableValue(int index, boolean mode)
{
  if(mode)
    return SPEED_TABLE[1][index];
  else
    return SPEED_TABLE[0][index];
}

/**
 * Rebuilds help text for the help screen: the first line is kept as it is. Pages other than 0 are
 * wrapped by width. Page 0 cuts any line longer than one row's worth of characters once into two
 * parts.
 */
private String[] rewrapLines(String a[])
{
  // How many wide characters fit in 161 pixels: with a 12-pixel character that is 13.
  int i = 161 / font.charWidth('中');
  Vector vector;
  (vector = new Vector()).addElement(a[0]);
  for(int i1 = 1; i1 < a.length; i1++)
  {
    if(helpPage != 0)
    {
      String s[] = wrapText(a[i1], font, 161, '^');
      for(int l = 0; l < s.length; l++)
        vector.addElement(s[l]);

    } 
    else
    if(a[i1].length() > i)
    {
      String s1 = a[i1].substring(0, i);
      String s2 = a[i1].substring(i, a[i1].length());
      vector.addElement(s1);
      vector.addElement(s2);
    } else
    {
      vector.addElement(a[i1]);
    }
  }

  String s3[] = new String[vector.size()];
  vector.copyInto(s3);
  return s3;
}

/**
 * Adds one rival. Its cruise speed is the player's top speed plus 4 per lap setting, and rival 1
 * is 4 slower. Its start posX is offset by trackPos, and its image set is picked by spriteId in
 * drawRacers.
 */
private static void addCarSprite(int type)
{
  RacerSprite sprite = null;
  int j;
  switch(type)
  {
  case 0: // '\0'
    (sprite = new RacerSprite(racerAnims[type])).spriteId = (short)type;
    // With top speed 231 and selectedLap 0 this is 235.
    sprite.cruiseSpeed = getTopSpeed(carChoice) + (selectedLap + 1) * 4;
    sprite.type = 1;
    sprite.posX = 30 - trackPos;
    sprite.posY = 193;
    sprite.state = 9;
    sprite.progress = 0;
    
    // Ramps the speed steps from 5/8 to 9/8 of cruiseSpeed when there are five steps: cruise 200
    // gives 125 at step 0 and 225 at step 4.
    for(j = 0; j < sprite.speedSteps.length; j++)
      sprite.speedSteps[j] = sprite.cruiseSpeed * (j + sprite.speedSteps.length) / ((sprite.speedSteps.length - 1) * 2);

    sprite.setAction(0);
    break;

  case 1: // '\001'
    (sprite = new RacerSprite(racerAnims[2])).spriteId = (short)type;
    sprite.cruiseSpeed = getTopSpeed(carChoice) - 4  + (selectedLap + 1) * 4;
    sprite.type = 2;
    sprite.posX = 150 - trackPos;
    sprite.posY = 193;
    sprite.state = 9;
    sprite.progress = 0;
    for(j = 0; j < sprite.speedSteps.length; j++)
      sprite.speedSteps[j] = sprite.cruiseSpeed * (j + sprite.speedSteps.length) / ((sprite.speedSteps.length - 1) * 2);

    sprite.setAction(0);
    break;

  default:
    break;
  }
  racers.addElement(sprite);
}

/**
 * An obstacle batch comes every 10000 ticks of track progress. In normal mode, every 180 frameTick
 * units (90 frames) a random hazard 7 to 9 may hit the player: 1 in 4 at playerRank 1, 1 in 5 at
 * playerRank 2, never otherwise. A type 3 popup at the front of popups blocks it.
 */
private void spawnObstacles()
{
  //根据里程
  if(track.elapsedTicks / 10000 > thresholdCount)
  {
    thresholdCount++;
    spawnObstacleBatch();
  }
  //根据时间
  if(frameTick % 180 == 0 && speed > 0 && !proMode && !crashed && racers.size() != 0)
  {
    if(popups.size() != 0)
    {
      if(((RacerSprite)popups.firstElement()).type != 3)
      {
        	if(playerRank == 1)
        	{
        		if(randomRange(1, 4) == 1)
        			spawnEvent(randomRange(7, 9));
        	}
        	else if(playerRank == 2)
        	{
        		if(randomRange(1, 5) == 1)
        			spawnEvent(randomRange(7, 9));
        	}
      }
    } 
    else
    {
  	  if(playerRank == 1)
    	{
    		if(randomRange(1, 4) == 1)
    			spawnEvent(randomRange(7, 9));
    	}
    	else if(playerRank == 2)
    	{
    		if(randomRange(1, 5) == 1)
    			spawnEvent(randomRange(7, 9));
    	}
    }
  }
}

/**
 * Six rival images are recoloured from raw bytes with their palette pair and are not entered in
 * imageCache, unlike the rest. Only racerAnims 0, 2 and 3 load; addCarSprite uses 0 and 2.
 */
private void loadRaceAssets()
{
	if(proMode)
	{
		nitroAmount = 96;
		boostPhase = 1;
	}
	else
	{
		nitroAmount = 0;
		boostPhase = 0;
	}

  for(int i = 0; i < RIVAL1_IMAGE_PATHS.length; i++)
  {

    if(RIVAL1_IMAGE_PATHS[i].equals("/zcg.png"))
      rival1Images[i] = loader.createRecolored(readResource("/zcg.png"), PALETTE_SRC_1, PALETTE_DST_1);
    else
    if(RIVAL1_IMAGE_PATHS[i].equals("/guai01_s.png"))
      rival1Images[i] = loader.createRecolored(readResource("/guai01_s.png"), PALETTE_SRC_1, PALETTE_DST_1);
    else
    if(RIVAL1_IMAGE_PATHS[i].equals("/guai01_t.png"))
      rival1Images[i] = loader.createRecolored(readResource("/guai01_t.png"), PALETTE_SRC_2, PALETTE_DST_2);
    else
    if(RIVAL1_IMAGE_PATHS[i].equals("/zg.png"))
      rival1Images[i] = loader.createRecolored(readResource("/zg.png"), PALETTE_SRC_2, PALETTE_DST_2);
    else
    if(RIVAL1_IMAGE_PATHS[i].equals("/xg1.png"))
      rival1Images[i] = loader.createRecolored(readResource("/xg1.png"), PALETTE_SRC_3, PALETTE_DST_3);
    else
    if(RIVAL1_IMAGE_PATHS[i].equals("/xg2.png"))
      rival1Images[i] = loader.createRecolored(readResource("/xg2.png"), PALETTE_SRC_3, PALETTE_DST_4);
    else
      rival1Images[i] = loadImage(RIVAL1_IMAGE_PATHS[i]);
  }

  for(int j = 0; j < RIVAL2_IMAGE_PATHS.length; j++)
  {
    rival2Images[j] = loadImage(RIVAL2_IMAGE_PATHS[j]);
  }

  racerAnims[0] = Animation.load(RACER_ANIM_PATHS[0]);
  racerAnims[2] = Animation.load(RACER_ANIM_PATHS[2]);
  racerAnims[3] = Animation.load(RACER_ANIM_PATHS[3]);
}

private void unloadRaceAssets()
{
  for(int i = 0; i < RIVAL1_IMAGE_PATHS.length; i++)
  {
    releaseImage(rival1Images[i]);
    releaseImage(rival2Images[i]);
    rival1Images[i] = null;
    rival2Images[i] = null;
    for(int j = 0; j < RACER_ANIM_PATHS.length; j++)
      racerAnims[j] = null;

  }

}

/**
 * Reads cars[selectedCar] whatever the argument is; the argument only picks the formula. maxSpeed
 * 60 gives 220, and carChoice 0 adds 220 / 20 = 11 for 231.
 */
public static int getTopSpeed(int a)
{
  if(a == 0)
    return (160 + cars[selectedCar].maxSpeed) / 20 + (160 + cars[selectedCar].maxSpeed);
  else
    return 160 + cars[selectedCar].maxSpeed;
}

/**
 * Sets a slot's stats; the slot's sprite must already exist. Every branch puts the car at posY 193
 * and, except slot 5 in normal mode (98), at posX 93. Slot 3 gets grip 30, power 20, maxSpeed 60
 * and handling 80.
 */
private static void initCarSlot(int slotIndex)
{
  switch(slotIndex)
  {
  case 0: // '\0'
  case 1: // '\001'
	 if(proMode)
      {
        switch(carChoice)
        {
        case 0: // '\0'
          cars[slotIndex].posX = 93;
          break;

        case 1: // '\001'
          cars[slotIndex].posX = 93;
          break;

        case 2: // '\002'
          cars[slotIndex].posX = 93;
          break;

        case 3: // '\003'
          cars[slotIndex].posX = 93;
          break;

        default:
          break;
        }
      } else
      {
    	 cars[slotIndex].posX = 93;
      }
      cars[slotIndex].posY = 193;
      cars[slotIndex].kind = slotIndex;
      cars[slotIndex].power = 10;
      cars[slotIndex].grip = 10;
      // maxSpeed is built from grip: grip 10 gives 20 here.
      cars[slotIndex].maxSpeed = 10 + cars[slotIndex].grip;
      if(carChoice == 1)
    	  cars[slotIndex].handling = 70 + cars[slotIndex].power;
      else
    	  cars[slotIndex].handling = 50 + cars[slotIndex].power;
      cars[slotIndex].cruiseSpeed = 60;
      cars[slotIndex].baseLine = 114;
      cars[slotIndex].width = 20;
      return;

  case 2: // '\002'
  case 3: // '\003'
	 if(proMode)
      {
        switch(carChoice)
        {
        case 0: // '\0'
          cars[slotIndex].posX = 93;
          break;

        case 1: // '\001'
          cars[slotIndex].posX = 93;
          break;

        case 2: // '\002'
          cars[slotIndex].posX = 93;
          break;

        case 3: // '\003'
          cars[slotIndex].posX = 93;
          break;

        default:
          break;
        }
      } else
      {
    	 cars[slotIndex].posX = 93;
      }
      cars[slotIndex].posY = 193;
      cars[slotIndex].kind = slotIndex;
      cars[slotIndex].grip = slotIndex * 10;
      cars[slotIndex].power = 20;
      cars[slotIndex].maxSpeed = 30 + cars[slotIndex].grip;
      if(carChoice == 1)
    	  cars[slotIndex].handling = 80;
      else
    	  cars[slotIndex].handling = 60 + cars[slotIndex].power;
      cars[slotIndex].cruiseSpeed = 80;
      cars[slotIndex].baseLine = 114;
      cars[slotIndex].width = 20;
      return;
    
    case 4:
    	if(proMode)
        {
          switch(carChoice)
          {
          case 0: // '\0'
            cars[slotIndex].posX = 93;
            break;

          case 1: // '\001'
            cars[slotIndex].posX = 93;
            break;

          case 2: // '\002'
            cars[slotIndex].posX = 93;
            break;

          case 3: // '\003'
            cars[slotIndex].posX = 93;
            break;

          default:
            break;
          }
        } else
        {
      	 cars[slotIndex].posX = 93;
        }
      	cars[slotIndex].posY = 193;
      	cars[slotIndex].kind = slotIndex;
      	cars[slotIndex].power = 20;
      	cars[slotIndex].grip = 10;
      	cars[slotIndex].maxSpeed = 20 + cars[slotIndex].grip;
        if(carChoice == 1)
        	cars[slotIndex].handling = 70 + cars[slotIndex].power;
        else
        	cars[slotIndex].handling = 50 + cars[slotIndex].power;
        cars[slotIndex].cruiseSpeed = 70;
        cars[slotIndex].width = 20;
        cars[slotIndex].baseLine = 114;
        return;
    
    case 5:
    	if(proMode)
        {
          switch(carChoice)
          {
          case 0: // '\0'
            cars[slotIndex].posX = 93;
            break;

          case 1: // '\001'
            cars[slotIndex].posX = 93;
            break;

          case 2: // '\002'
            cars[slotIndex].posX = 93;
            break;

          case 3: // '\003'
            cars[slotIndex].posX = 93;
            break;

          default:
            break;
          }
        } else
        {
      	 cars[slotIndex].posX = 98;
        }
      	cars[slotIndex].posY = 193;
      	cars[slotIndex].kind = slotIndex;
      	cars[slotIndex].power = 30;
      	cars[slotIndex].grip = 10;
      	cars[slotIndex].maxSpeed = 10 + cars[slotIndex].grip;
        if(carChoice == 1)
        	cars[slotIndex].handling = 90 + cars[slotIndex].power;
        else
        	cars[slotIndex].handling = 70 + cars[slotIndex].power;
        cars[slotIndex].cruiseSpeed = 60;
        cars[slotIndex].width = 20;
        cars[slotIndex].baseLine = 114;
        break;
    
    case 6: 
    	if(proMode)
        {
          switch(carChoice)
          {
          case 0: // '\0'
            cars[slotIndex].posX = 93;
            break;

          case 1: // '\001'
            cars[slotIndex].posX = 93;
            break;

          case 2: // '\002'
            cars[slotIndex].posX = 93;
            break;

          case 3: // '\003'
            cars[slotIndex].posX = 93;
            break;

          default:
            break;
          }
        } else
        {
      	 cars[slotIndex].posX = 93;
        }
      	cars[slotIndex].posY = 193;
      	cars[slotIndex].kind = slotIndex;
      	cars[slotIndex].grip = 40;
      	cars[slotIndex].power = 40;
      	cars[slotIndex].maxSpeed = 30 + cars[slotIndex].grip;
        if(carChoice == 1)
        	cars[slotIndex].handling = 80;
        else
        	cars[slotIndex].handling = 60 + cars[slotIndex].power;
        cars[slotIndex].cruiseSpeed = 80;
        cars[slotIndex].baseLine = 114;
        cars[slotIndex].width = 20;
        return;

    default:
      break;
  }
}

/**
 * Only carChoice 0 loads anything. An existing sprite keeps its object, and with it its uses, and
 * only gets the new animation.
 */
private void loadCarImages()
{
  switch(carChoice)
  {
  case 0: // '\0'
	  for(int i = 2; i < 5; i++)
	    {
	      carAnimArr[i] =
	        Animation.load(CarResources.CAR_ANIM_PATHS[i]);
	      if(cars[i] == null)
	        cars[i] = new RacerSprite(carAnimArr[i]);
	      else
	    	  cars[i].anim = carAnimArr[i];
	    }
    break;

  default:
    break;
  }
}

/**
 * Sets the chosen slot's stats, then loads that car's images into carImages for slots 2 to 4.
 * Errors are printed and leave the slot partly set up.
 */
private void loadCarSlot(int slotIndex) {
  try {
    initCarSlot(slotIndex);
    
    // hardFlag raises every slot to the same cruise speed, 80.
    for(int i = 0; i < 7; i++)
    {
      if(hardFlag)
        cars[i].cruiseSpeed = 80;
    }

    // Only carChoice 0 has image sets, and only slots 2 to 4 load one.
    switch(carChoice)
	    { 
	   case 0: 
	       switch(slotIndex)
		   {
	       case 0: 
			   return;
		    	
		   case 1: 
			   return;
		    	
		   case 2: 
			   for(int j = 0; j < CarResources.CAR_IMAGES_2.length; j++)
			   {
				   carImages[j] = loadImage(CarResources.CAR_IMAGES_2[j]);
			   }
			   return;
		    	
		   case 3: 
			   for(int j = 0; j < CarResources.CAR_IMAGES_3.length; j++)
			   {
				   carImages[j] = loadImage(CarResources.CAR_IMAGES_3[j]);
			   }
			   return;
		    	
		   case 4: 
			   for(int j = 0; j < CarResources.CAR_IMAGES_4.length; j++)
			   {
				   carImages[j] = loadImage(CarResources.CAR_IMAGES_4[j]);
			   }
			   return;
		    	
		   case 5: 
			   return;
		   default:
		       return;
		   }

	  default:
	       return;
    }
    
  }
  catch(Exception exception)
  {
    System.out.println((new StringBuffer("加载车子")).append(exception.toString()).toString());
  }
}

/**
 * k picks the pattern: 1, 4 or 5 gives one obstacle, and 2 or 3 gives a row of k obstacles spaced
 * 5 apart. Pro mode draws k from 4 to 5, so it always gets a single kind-4 obstacle. In normal
 * mode the kind is 1 to 3, only 2 while a popup is shown, and 1 or 3 at playerRank 1.
 */
private void spawnObstacleBatch()
{
  int k;
  if(proMode)
    k = randomRange(4, 5);
  else
    k = randomRange(1, 5);
  switch(k)
  {
  case 1: // '\001'
  case 4: // '\004'
  case 5: // '\005'
    RacerSprite obstacle = new RacerSprite(obstacleAnim);
    if(proMode) {
    	obstacle.kind = 4;
    }
    else {
      if(popups.size() == 0)
    	  obstacle.kind = randomRange(1, 3);
      else
    	  obstacle.kind = randomRange(2, 2);
      if(playerRank == 1)
      {
    	  obstacle.kind = randomRange(1, 2);
        if(obstacle.kind == 2)
        	obstacle.kind = 3;
      }
    }
    // A single obstacle sits 6 to 15 units down the road.
    obstacle.offset = randomRange(6, 15);
    if(obstacle.kind == 1) {
    	obstacle.setAction(0);
    }
    obstacles.addElement(obstacle);
    return;

  case 2: // '\002'
    for(int i = 0; i < k; i++)
    {
    	RacerSprite obstacle1 = new RacerSprite(obstacleAnim);
      if(!proMode) {
    	  obstacle1.kind = randomRange(1, 1);
      }

      // A row of two is spaced 5 apart with some jitter: the first at 5 to 8 and the second at 10
      // to 13. Case 3 places three exactly at 5, 10 and 15.
      obstacle1.offset = i * 5 + 5 + randomRange(0, 3);
      if(obstacle1.kind == 1)
      {
    	  obstacle1.setAction(0);
      }
    
      obstacles.addElement(obstacle1);
    }

    return;

  case 3: // '\003'
    for(int j = 0; j < k; j++)
    {
    	RacerSprite obstacle2 = new RacerSprite(obstacleAnim);
      if(!proMode) {
    	  obstacle2.kind = randomRange(1, 1);
      }

      obstacle2.offset = j * 5 + 5;
      if(obstacle2.kind == 1)
      {
    	  obstacle2.setAction(0);
      }
      obstacles.addElement(obstacle2);
    }
    break;
  default:
    break;
  }
}

/**
 * Draws each obstacle through the track, which places it from its offset and trackPos.
 */
private void drawObstacles(Graphics g)
{
  if(obstacles.size() != 0)
  {
    for(int i = 0; i < obstacles.size(); i++)
    {
    	RacerSprite b = (RacerSprite)obstacles.elementAt(i);
      track.drawObstacle(g, b, 165, b.offset, trackPos, obstacleImages);
    }

  }
}

/**
 * Hit box: posX within 20 and posY within 15 of the player. Kind 1 is a pickup: it plays action
 * 21, and when that animation ends it grants an item, 1 to 6, or 2 to 4 at playerRank 1. Kind 2
 * crashes the car unless a type 3 popup is first in popups; in that case the popup is used up.
 * Kind 3 starts a boost at once.
 */
private void checkObstacleCollisions()
{
  if(obstacles.size() != 0)
    for(int i = 0; i < obstacles.size(); i++)
    {
    	RacerSprite obstacle;
      if(absDiff((obstacle = (RacerSprite)obstacles.elementAt(i)).posX, cars[selectedCar].posX) < 20 && absDiff(obstacle.posY, cars[selectedCar].posY) <= 15)
      {
        if(obstacle.kind == 1)
        {
          if(proMode)
          {
        	  // A pickup in pro mode adds 4 + power / 20 nitro, so power 20 adds 5. Reaching 96
        	  // fills the bar and arms a boost.
        	  nitroAmount += 4 + cars[selectedCar].power / 20;
            if(challengeMode)
            {
              for(int j = 0; j < achievedTasks.size(); j++)
              {
                if(achievedTasks.elementAt(j).equals(String.valueOf(4)))
                {
                	System.out.println((new StringBuffer("Jiaoxue_Sprint_number=")).append(targetId).toString());
                	targetId = 4;
                	screenState = 22;
                }
              }

            }
            collectedCount++;
            if(nitroAmount >= 96)
            {
            	nitroAmount = 96;
            	boostPhase = 1;
            }
          }
          if(obstacle.getAction() != 21)
        	  obstacle.setAction(21);
        } 
        else
        if(obstacle.kind == 2)
        {
          if(popups.size() != 0)
          {
            if(((RacerSprite)popups.firstElement()).type == 3)
            {
              popups.removeAllElements();
              obstacles.removeElement(obstacle);
            } 
            else
            {
              cars[selectedCar].setAction(21);
              obstacles.removeElement(obstacle);
            }
          } 
          else
          {
            cars[selectedCar].setAction(21);
            obstacles.removeElement(obstacle);
          }
        } 
        else
        if(obstacle.kind == 3)
        {
        	boostPhase = 2;
          	System.out.println("Red");
          	nitroOn = true;
          	startShake(96 * (5 + (cars[selectedCar].grip + 10) / 30 - 1));
          	obstacles.removeElement(obstacle);
        }
      }
      // Checked for every obstacle, even one that was not hit this frame. A pickup grants its item
      // only after its action 21 animation ends, and is then removed.
      if(obstacle.getAction() == 21 && obstacle.animDone)
      {
        if(playerRank > 1)
          pickUpItem(randomRange(1, 6));
        else
        if(playerRank == 1)
          pickUpItem(randomRange(1, 3) + 1);
        obstacles.removeElement(obstacle);
      }
    }

}

/**
 * Restarts the same track and lap after a challenge dialog: -7 in normal play and -6 in challenge
 * mode. A locked pair flips toggleFlag instead.
 */
private void handleRetryKey(int a)
{
  switch(a)
  {
  case -7: 
	  resetRace();
	  challengeMode = false;
	  // The new RoadRenderer is built before state 20 loads the race, and that load reads
	  // selectedTrack for its images.
	  if(unlocked[selectedTrack - 1][selectedLap])
	  {
		  track = new RoadRenderer(selectedTrack - 1, selectedLap);
		  if(proMode)
		  {
			  screenState = 20;
			  return;
		  }
		  screenState = 20;
      return;
    }
    if(!toggleFlag)
    {
      toggleFlag = true;
      return;
    }
    toggleFlag = false;
    return;

  case -6: 
	  resetRace();
	  challengeMode = true;
	  if(unlocked[selectedTrack - 1][selectedLap])
	  {
		  track = new RoadRenderer(selectedTrack - 1, selectedLap);
		  if(proMode)
		  {
			  screenState = 20;
			  return;
		  }
		  screenState = 20;
      return;
    }
    if(!toggleFlag)
    {
      toggleFlag = true;
      return;
    }
    toggleFlag = false;
    break;

  default:
    break;
  }

}

/**
 * Challenge task dialog (state 22). -7 leaves to the dialog screen after resetting the race. FIRE
 * removes the task from achievedTasks so it cannot trigger again, then resumes the race; task 12
 * goes to state 21.
 */
private void handleTaskKey(int a)
{
  switch(a)
  {
  case -7: 
	  resetRace();
	  dialogImg = null;
	  screenState = 21;
    break;

  default:
    break;
  }
  // Both switches run for the same key, so a key code that also maps to FIRE gets both effects.
  switch(getGameAction(a))
  {
  case FIRE: 
	  if(proMode)
      {
		  idleTicks = 0;
        if(targetId == 12)
        {
          dialogImg = null;
          screenState = 21;
          return;
        }
        achievedTasks.removeElement(String.valueOf(targetId));
        targetId = 0;
        screenState = 9;
        return;
      }
      idleTicks = 0;
      if(targetCode == 12)
      {
        dialogImg = null;
        screenState = 21;
        return;
      }
      achievedTasks.removeElement(String.valueOf(targetCode));
      screenState = 10;
      break;

  default:
    break;
  }
}

/**
 * -7 goes back to the main menu; UP and DOWN scroll the credits by 10 pixels.
 */
private void handleCreditsKey(int a)
{
  switch(a)
  {
  case -7: 
	  screenState = 5;
    break;

  default:
    break;
  }
  switch(getGameAction(a))
  {
  case UP: 
	  if(scrollY < 0)
	  {
	    	scrollY += 10;
	    	return;
	  }
	  break;

  case DOWN: 
	  // The lowest scroll leaves the last line in view: 20 lines with a 16-pixel font stop at -(20
	  // - 10 + 1) * 16 = -176.
	  if(scrollY > -(creditLines.length - 173 / font.getHeight() + 1) * font.getHeight())
	    	scrollY -= 10;
    break;

  default:
    break;
  }
}

/**
 * selectedTrack 0 is the back entry. LEFT and RIGHT follow a fixed neighbour table for the screen
 * layout rather than a linear order. KEY_NUM0 opens state 25 only in demoMode.
 */
private void handleTrackSelectKey(int a)
{
  switch(a)
  {
  case -7:
	  textScroll = 176;
	  screenState = 16;
	  break;

  case -6:
  	if(selectedTrack == 0)
  	{
  	      textScroll = 176;
  	      screenState = 16;
  	      break;
  	}
  	
  	if(unlocked[selectedTrack - 1][selectedLap])
	    {
	    	track = new RoadRenderer(selectedTrack - 1, selectedLap);
	    	screenState = 20;
	    	break;
	    }
	    popupLines = wrapText("该赛道还未开启。", font, 240, '^');
	    popupOn = true;
	    return;
    
  case KEY_NUM0: 
	  if(demoMode)
      	screenState = 25;
    break;

  default:
    break;
  }
  
  switch(getGameAction(a))
  {
  case UP: 
	  return;
    	
  case LEFT: 
	  if(selectedTrack == 0)
	      selectedTrack = 1;
	  else if(selectedTrack == 1)
	      selectedTrack = 0;
	  else if(selectedTrack == 2)
	      selectedTrack = 1;
	  else if(selectedTrack == 3)
      selectedTrack = 4;
	  else if(selectedTrack == 4)
	      selectedTrack = 5;
	  break;
    	
  case RIGHT: 
	  if(selectedTrack == 1)
	      selectedTrack = 2;
	  else if(selectedTrack == 2)
	      selectedTrack = 3;
	  else if(selectedTrack == 3)
      selectedTrack = 2;
	  else if(selectedTrack == 4)
	      selectedTrack = 3;
	  else if(selectedTrack == 5)
	      selectedTrack = 4;
	  break;
    	
  case DOWN: 
	  return;
    	
  case FIRE: 
	  if(selectedTrack == 0)
  	{
  	      textScroll = 176;
  	      screenState = 16;
  	      return;
  	}
  	
  	if(unlocked[selectedTrack - 1][selectedLap])
	    {
	    	track = new RoadRenderer(selectedTrack - 1, selectedLap);
	    	screenState = 20;
	        return;
	    }
	    popupLines = wrapText("该赛道还未开启。", font, 240, '^');
	    popupOn = true;
	    return;

  default:
    break;
  }

}

/**
 * -7 goes back to mode select. -6 and FIRE load the car; with uses left they go to track select,
 * otherwise they offer the car for sale or say money is short. LEFT and RIGHT cycle 2 to 4.
 */
private void handleCarSelectKey(int a)
{
  switch(a)
  {
  case -7: 
	  screenState = 26;
	  break;

  case -6:
	  // The car is loaded before the uses check, because a car with no sprite yet gets its stats
	  // and images here.
	  loadCarSlot(selectedCar);
	  if(cars[selectedCar].uses > 0)
	    {
	    	screenState = 17;
	        break;
	    }
	    
	    // Only exactly 0 uses opens the purchase popup; keyPressed type 2 takes the money and sets
	    // the uses.
	    if(cars[selectedCar].uses == 0)
	    {
	        if(money >= CAR_PRICES[selectedCar])
	        {
	        	popupLines = wrapText("是否购买此车?", font, 240, '^');
	            popupType = 2;
	            popupOn = true;
	            break;
	        }
	        popupLines = wrapText("金钱不足。", font, 240, '^');
	        popupOn = true;
	        return;
	    }
	    break;
    
  default:
	  break;
  }
  
  switch(getGameAction(a))
  {
  case UP: 
	  return;
    	
  case LEFT: 
	// Wraps within 2 to 4: going left from 2 gives 4.
	if(--selectedCar < 2)
	      selectedCar = 4;
	    textScroll = 176;
	    wrapText(CAR_NAMES[selectedCar], font, 180, '^');
	    return;
    	
  case RIGHT: 
	if(++selectedCar > 4)
	      selectedCar = 2;
	    textScroll = 176;
	    wrapText(CAR_NAMES[selectedCar], font, 180, '^');
	    break;
    	
  case DOWN: 
	  return;
    	
  case FIRE: 
	  loadCarSlot(selectedCar);
	  if(cars[selectedCar].uses > 0)
	    {
	    	screenState = 17;
	        return;
	    }
	    
	    if(cars[selectedCar].uses == 0)
	    {
	        if(money >= CAR_PRICES[selectedCar])
	        {
	        	popupLines = wrapText("是否购买此车?", font, 240, '^');
	            popupType = 2;
	            popupOn = true;
	            return;
	        }
	        popupLines = wrapText("金钱不足。", font, 240, '^');
	        popupOn = true;
	        return;
	    }
	    break;

  default:
	break;
  }
}

/**
 * Leaving the splash frees its two images before the main menu shows.
 */
private void exitToMenu()
{
  releaseSplash();
  screenState = 5;
}

/**
 * Result screen (state 19). It waits until timerSeconds reaches 7 and drops the first key after
 * that. It then puts the car's power and grip back from the saved values. -7 records only the date
 * and -6 also saves the game.
 */
private void handleResultKey(int a)
{
  // Keys before 7 ticks are ignored, about 70 loop passes or 4 seconds at 60 ms.
  if(timerSeconds >= 7)
  {
    if(skipFirstInput)
    {
      skipFirstInput = false;
      return;
    }
    // firstInput is set again by every resetRace, so each result screen swallows one key.
    if(firstInput)
    {
      firstInput = false;
      return;
    }
    if(!firstInput)
    {
      switch(a)
      {
      case -7: 
        cars[selectedCar].power = savedPower;
        cars[selectedCar].grip = savedGrip;
        resetRace();
        saveDate();
        if(returnToTitle)
        {
          returnToTitle = false;
          screenState = 5;
          return;
        }
        textScroll = 176;
        screenState = 16;
        return;

      case -6: 
        cars[selectedCar].power = savedPower;
        cars[selectedCar].grip = savedGrip;
        resetRace();
        saveGame();
        saveDate();
        if(returnToTitle)
        {
          returnToTitle = false;
          screenState = 5;
          return;
        }
        textScroll = 176;
        screenState = 16;
        break;

      default:
        break;
      }
    }
  }
}

/**
 * Race keys while racing, then keys for the result panel once it reaches panelY 60.
 */
private void handleRaceKey(int a)
{
  if(track.started && !finished && !showResult)
  {
    if(!challengeMode)
    {
      switch(a)
      {
      // -7 pauses the music and the race into state 14; -6 loads the in-race menu images and opens
      // state 13.
      case -7: 
        music.pause(musicTrack);
        prevScreen = screenState;
        screenState = 14;
        break;

      case -6: 
        loadMenuImages();
        screenState = 13;
        break;

      default:
        break;
      }
      switch(getGameAction(a))
      {
      case UP: 
        nitroOn = true;
        return;

      case LEFT: 
        if(keyState != 3)
          keyState = 1;
        return;

      case RIGHT: 
        if(keyState != 3)
          keyState = 2;
        return;

      case DOWN: 
        brakeOn = true;
        return;

      case FIRE: 
        // Pro FIRE moves an armed boost (phase 1) to phase 2 and shakes for 32 * period paints:
        // grip 10 gives a period of 4, so 128.
        if(proMode)
        {
          if(boostPhase == 1 && nitroAmount - (boostPhase - 1) * 32 >= 0)
          {
            if(boostPhase < 4)
              boostPhase++;
            nitroOn = true;
            startShake((boostPhase - 1) * 32 * (5 + (cars[selectedCar].grip + 10) / 30 - 1));
          }
          return;
        }
        // In normal mode FIRE uses the held item, and only while there are rivals.
        if(racers.size() != 0)
          useItem();
        return;

      default:
        break;
      }
      return;
    }
    // In a challenge race only -7 works: it ends the run and shows the dialog screen.
    switch(a)
    {
    case -7: 
      resetRace();
      dialogImg = null;
      screenState = 21;
      break;

    default:
      break;
    }
    return;
  }
  if(finished)
  {
    if(panelY >= 60)
    {
      switch(a)
      {
      case -6: 
        // A win adds the reward before resetRace puts playerRank back to 0, since raceReward reads
        // playerRank. It then swaps race images for select images, saves, and opens car select.
        money += raceReward();
        unloadRaceImages();
        loadMainImages();
        loadSelectImages();
        resetRace();
        saveGame();
        textScroll = 176;
        screenState = 16;
        break;

      default:
        break;
      }
      switch(getGameAction(a))
      {
      case FIRE: 
        money += raceReward();
        unloadRaceImages();
        loadMainImages();
        loadSelectImages();
        resetRace();
        saveGame();
        textScroll = 176;
        screenState = 16;
        break;

      default:
        break;
      }
      return;
    }
  }
  else if(showResult && panelY >= 60)
  {
    // A loss does the same without the reward.
    switch(a)
    {
    case -6: 
      unloadRaceImages();
      loadMainImages();
      loadSelectImages();
      resetRace();
      saveGame();
      textScroll = 176;
      screenState = 16;
      break;

    default:
      break;
    }
    switch(getGameAction(a))
    {
    case FIRE: 
      unloadRaceImages();
      loadMainImages();
      loadSelectImages();
      resetRace();
      saveGame();
      textScroll = 176;
      screenState = 16;
      break;

    default:
      break;
    }
  }
}

/**
 * -7 leaves help and clears helpLines so paint wraps the page again on the next visit. UP and DOWN
 * scroll as the credits do.
 */
private void handleHelpKey(int a)
{
  switch(a)
  {
  case -7: 
	  helpLines = null;
	  screenState = prevScreen;
	  break;

  default:
    break;
  }
  switch(getGameAction(a))
  {
  case UP: 
	  if(scrollY < 0)
	  {
	    	scrollY += 10;
	    	return;
	  }
	  break;

  case DOWN: 
	  if(scrollY > -(helpLines.length - 173 / font.getHeight() + 1) * font.getHeight())
	    	scrollY -= 10;
    break;

  default:
    break;
  }
}

/**
 * Mode select: modeIndex 0 is normal, 1 is pro mode. In demoMode the mode is set but the screen
 * does not change.
 */
private void handleModeSelectKey(int a)
{
  switch(a)
  {
  case -7: 
	  screenState = 5;
    break;

  case -6: 
    if(modeIndex == 0)
    {
      proMode = false;
      if(!demoMode)
      {
        loadCarImages();
        textScroll = 176;
        screenState = 16;
      }
      break;
    }
    if(modeIndex == 1)
    {
      proMode = true;
      if(!demoMode)
      {
        loadCarImages();
        textScroll = 176;
        screenState = 16;
      }
    }
    break;

  default:
    break;
  }
  switch(getGameAction(a))
  {
  case UP: 
    // UP wraps from row 0 to row 1; DOWN steps with modulo 2.
    if(--modeIndex < 0)
    {
      modeIndex = 1;
      return;
    }
    break;

  case LEFT: 
    return;

  case RIGHT: 
    return;

  case DOWN: 
    modeIndex = (byte)((modeIndex + 1) % 2);
    return;

  case FIRE: 
    if(modeIndex == 0)
    {
      proMode = false;
      if(!demoMode)
      {
        loadCarImages();
        textScroll = 176;
        screenState = 16;
        return;
      }
      break;
    }
    if(modeIndex == 1)
    {
      proMode = true;
      if(!demoMode)
      {
        loadCarImages();
        textScroll = 176;
        screenState = 16;
      }
    }
    break;

  default:
    break;
  }
}

// 主菜单按键
private void handleMainMenuKey(int a)
{
  switch(a)
  {
  case -7: 
	  if(confirmExit)
		  confirmExit = false;
	  break;

  case -6: 
  case -5: 
  case KEY_NUM5: 
    // With the exit confirm open, select loads the logo and shows the final screen (state 24).
    if(confirmExit)
    {
      loadLogoImage();
      screenState = 24;
      break;
    }
    switch(menuIndex)
    {
    case 0: 
      // New game: an existing save first asks to be cleared (popup type 1). After it is cleared,
      // the next select here starts the game.
      if(hasSaveRecord())
      {
        popupLines = wrapText("是否清除存档。", font, 240, '^');
        popupType = 1;
        popupOn = true;
        return;
      }
      if(!demoMode)
      {
        // Starts over with 300 money and only the first track open, and drops every car so
        // loadCarImages makes fresh ones.
        money = 300;
        for(int i = 0; i < 3; i++)
        {
          unlocked[0][i] = true;
          unlocked[1][i] = false;
          unlocked[2][i] = false;
          unlocked[3][i] = false;
          unlocked[4][i] = false;
        }
        for(int i = 0; i < cars.length; i++)
          cars[i] = null;
        screenState = 26;
      }
      break;

    case 1: 
      // Continue reads the save into money, car choice, tracks and uses before mode select.
      if(hasSaveRecord())
      {
        loadProgress();
        screenState = 26;
        break;
      }
      popupLines = wrapText("当前无进度。", font, 240, '^');
      popupOn = true;
      return;

    case 2: 
      // Quit stops the loop and the music before the midlet exits.
      running = false;
      music.stop();
      music.pause(musicTrack);
      music = null;
      MainMidlet.beforeExit();
      MainMidlet.quit();
      break;

    case 3: 
      // Sound toggle: soundState 1 means off; turning it on starts music only if it was off.
      if(soundState == 1)
      {
        soundState = 0;
        if(musicOff)
        {
          musicOff = false;
          startMusic(musicTrack);
        }
        break;
      }
      if(soundState == 0)
      {
        soundState = 1;
        if(!musicOff)
        {
          musicOff = true;
          music.stop();
        }
      }
      break;

    case 4: 
      // Help always opens at page 0 and the top, and returns here through prevScreen.
      helpPage = 0;
      scrollY = 0;
      prevScreen = screenState;
      screenState = 7;
      break;

    case 5: 
      scrollY = 0;
      screenState = 8;
      break;

    case 6: 
      confirmExit = true;
      break;

    default:
      break;
    }
    break;

  default:
    break;
  }
  switch(getGameAction(a))
  {
  // UP wraps from row 0 to 6; DOWN steps with modulo 7 over the seven menu rows.
  case UP: 
    if(--menuIndex < 0)
    {
      menuIndex = 6;
      return;
    }
    break;

  case DOWN: 
    menuIndex = (byte)((menuIndex + 1) % 7);
    break;

  default:
    break;
  }
}

/**
 * Rebuilds the player if it was released while paused, then restarts music only when musicOff is
 * false.
 */
private void handleResumeKey(int a)
{
  switch(a)
  {
  case -7: 
    if(music.players[musicTrack] == null)
    {
      music.reset(musicTrack);
      music.init(0, -1);
      if(!musicOff)
        startMusic(musicTrack);
      else
        music.stop();
    }
    screenState = prevScreen;
    break;

  default:
    break;
  }
}

/**
 * -7 turns music off (musicOff true); -6 turns it on.
 */
private void handleSettingsKey(int a)
{
  switch(a)
  {
  case -7: 
    soundState = 1;
    musicOff = true;
    screenState = 4;
    return;

  case -6: 
    soundState = 0;
    musicOff = false;
    screenState = 4;
    if(!musicOff)
      startMusic(musicTrack);
    break;

  default:
    break;
  }
}

/**
 * In-race menu (state 13). With confirmMenu set, -6 goes to state 27 (back to the title) and -7
 * cancels. Otherwise -7 resumes, and -6 or FIRE acts on pauseIndex: resume, help, sound toggle, or
 * ask to leave.
 */
private void handleQuitMenuKey(int a)
{
  // While the confirm is open no other key reaches the menu.
  if(confirmMenu)
  {
    if(a == -7)
    {
      confirmMenu = false;
      return;
    }
    if(a == -6)
    {
      confirmMenu = false;
      screenState = 27;
      return;
    }
    return;
  }
  // Resuming frees the menu images that handleRaceKey loaded.
  switch(a)
  {
  case -7: 
    if(proMode)
      screenState = 9;
    else
      screenState = 10;
    unloadMenuImages();
    break;

  case -6: 
    if(pauseIndex == 0)
    {
      if(proMode)
        screenState = 9;
      else
        screenState = 10;
      unloadMenuImages();
      break;
    }
    if(pauseIndex == 1)
    {
      helpPage = 0;
      scrollY = 0;
      prevScreen = screenState;
      screenState = 7;
      break;
    }
    if(pauseIndex == 2)
    {
      if(soundState == 1)
      {
        soundState = 0;
        if(musicOff)
        {
          musicOff = false;
          startMusic(musicTrack);
        }
        break;
      }
      if(soundState == 0)
      {
        soundState = 1;
        if(!musicOff)
        {
          musicOff = true;
          music.stop();
        }
      }
      break;
    }
    if(pauseIndex == 3)
      confirmMenu = true;
    break;

  default:
    break;
  }
  switch(getGameAction(a))
  {
  case UP: 
    if(--pauseIndex < 0)
    {
      pauseIndex = 3;
      return;
    }
    break;

  case DOWN: 
    pauseIndex = (byte)((pauseIndex + 1) % 4);
    return;

  case FIRE: 
    if(pauseIndex == 0)
    {
      if(proMode)
      {
        screenState = 9;
        return;
      }
      screenState = 10;
      return;
    }
    if(pauseIndex == 1)
    {
      helpPage = 0;
      scrollY = 0;
      prevScreen = screenState;
      screenState = 7;
      return;
    }
    if(pauseIndex == 2)
    {
      if(soundState == 1)
        soundState = 0;
      else if(soundState == 0)
        soundState = 1;
      switch(soundState)
      {
      case 0: 
        if(musicOff)
        {
          musicOff = false;
          startMusic(musicTrack);
        }
        break;

      case 1: 
        if(!musicOff)
        {
          musicOff = true;
          music.stop();
        }
        break;

      default:
        break;
      }
      return;
    }
    if(pauseIndex == 3)
      confirmMenu = true;
    break;

  default:
    break;
  }
}

/**
 * Exit screens. On 23, -7 frees the logo and goes back to the main menu; on 24, -7 quits. -6 quits
 * from either screen after MainMidlet.beforeExit.
 */
private void handleExitKey(int a)
{
  switch(a)
  {
  case -7: 
    if(screenState == 23)
    {
      unloadLogoImage();
      screenState = 5;
      return;
    }
    if(screenState == 24)
    {
      running = false;
      music.stop();
      music.pause(musicTrack);
      music = null;
      MainMidlet.quit();
    }
    break;

  case -6: 
    running = false;
    music.stop();
    music.pause(musicTrack);
    music = null;
    MainMidlet.beforeExit();
    MainMidlet.quit();
    return;

  default:
    break;
  }
}

/**
 * Matches by path only.
 */
private static boolean containsImage(ImageEntry imageentry)
{
  for(int i = 0; i < imageCache.size(); i++)
  {
    ImageEntry cached = (ImageEntry)imageCache.elementAt(i);
    if(imageentry.path.equals(cached.path))
      return true;
  }
  return false;
}

/**
 * Returns the cached image for the entry's path, or null when the path is not cached.
 */
private static Image findImage(ImageEntry imageentry)
{
  for(int i = 0; i < imageCache.size(); i++)
  {
    ImageEntry cached = (ImageEntry)imageCache.elementAt(i);
    if(imageentry.path.equals(cached.path))
      return cached.image;
  }
  return null;
}

// 加载图片并放入缓存，同一路径复用已缓存的图片
private static Image loadImage(String s)
{
  Image image = null;
  try
  {
    // The image is always created, even for a cached path. The new one is kept and returned only
    // when the path is new; otherwise the cached image is returned. A failed load returns null.
    image = Image.createImage(s);
    ImageEntry imageentry;
    (imageentry = new ImageEntry()).image = image;
    imageentry.path = s;
    if(imageCache.size() == 0)
    {
      imageCache.addElement(imageentry);
      return image;
    }
    if(!containsImage(imageentry))
    {
      imageCache.addElement(imageentry);
      return image;
    }
    return findImage(imageentry);
  }
  catch(IOException ioexception)
  {
    ioexception.printStackTrace();
    System.out.println((new StringBuffer(String.valueOf(s))).append(ioexception.toString()).toString());
    return image;
  }
}

/**
 * After the race, calls that meet an end condition count toward showResult, which appears at the
 * fifth; resetRace restarts the count. The second check ends the race once no rival is still
 * behind speedBase.
 */
private void checkGameOver()
{
  if(track.elapsedTicks - track.speedBase >= 2000 && !finished && !showResult && playerRank > 3)
  {
    outCount++;
    if(outCount == 5)
    {
      loadResultImages();
      showResult = true;
      track.started = false;
    }
  }
  if(!anyRacerBehind())
  {
    outCount++;
    if(outCount == 5)
    {
      loadResultImages();
      showResult = true;
      track.started = false;
    }
  }
}

/**
 * True while any rival's progress is below speedBase. An empty rival list gives false, which
 * counts as an end condition in checkGameOver.
 */
private boolean anyRacerBehind()
{
  for(int i = 0; i < racers.size(); i++)
  {
    RacerSprite sprite;
    if((sprite = (RacerSprite)racers.elementAt(i)).progress < track.speedBase)
      return true;
  }
  return false;
}

/**
 * Draws one event animation and finishes it. Types 1, 5 and 6 act on the rival ahead, and types 7
 * to 9 on the player. Types 0 and 4 draw nothing.
 */
private void drawPopupSprite(Graphics g, RacerSprite sprite)
{
  if(sprite.active)
  {
    switch(sprite.type)
    {
    case 0: 
      return;

    // Type 1 follows the rival ahead and keeps picking its depth animation until useItem fires it
    // (actions 4 to 6).
    case 1: 
      if(racers.size() != 0 && playerRank > 1)
      {
        sprite.posY = getLeadingRacer().posY;
        sprite.posX = getLeadingRacer().posX;
        if(sprite.getAction() != 5 && sprite.getAction() != 6 && sprite.getAction() != 4)
        {
          if(getLeadingRacer().posY > 183)
            sprite.setAction(10);
          else if(getLeadingRacer().posY > 157)
            sprite.setAction(11);
          else
            sprite.setAction(12);
        }
      }
      // While fired, the rival is held within 600 ticks of the player at the player's speed. On
      // the last frame it gets its hit action, and the popup is removed.
      if(sprite.getAction() == 5 || sprite.getAction() == 6 || sprite.getAction() == 4)
      {
        if(getLeadingRacer().progress > track.elapsedTicks + 600)
        {
          getLeadingRacer().progress = track.elapsedTicks + 600;
          getLeadingRacer().posY = 198 - (getLeadingRacer().progress - track.elapsedTicks) / 10;
        }
        getLeadingRacer().maxSpeed = speed;
        if(sprite.animDone)
        {
          if(sprite.getAction() == 4)
            getLeadingRacer().setAction(11);
          else if(sprite.getAction() == 5)
            getLeadingRacer().setAction(12);
          else if(sprite.getAction() == 6)
            getLeadingRacer().setAction(13);
          getLeadingRacer().hitCount++;
          // Each hit slows the rival by 5 more: player speed 150 after two hits gives maxSpeed
          // 140.
          getLeadingRacer().maxSpeed = speed - 5 * getLeadingRacer().hitCount;
          popups.removeElement(sprite);
        }
      }
      // Drawn only while the rival is nearer than posY 134; further away the animation advances
      // without drawing.
      if(racers.size() != 0 && playerRank > 1)
      {
        if(getLeadingRacer().posY > 134)
        {
          sprite.draw(g, popupImages, trackPos + sprite.posX, sprite.posY, false);
          return;
        }
        sprite.advance(false);
        return;
      }
      break;

    case 2: 
      if(unusedFlag >= 0)
      {
        sprite.draw(g, popupImages, trackPos + sprite.posX, sprite.posY + 5, false);
        return;
      }
      break;

    // Type 3 is a shield drawn above the player for 51 frames. While it is first in popups it
    // blocks random hazards and absorbs one crash obstacle.
    case 3: 
      sprite.draw(g, popupImages, cars[selectedCar].posX, cars[selectedCar].posY - 50, false);
      sprite.lifeTicks++;
      if(sprite.lifeTicks > 50)
      {
        popups.removeElement(sprite);
        return;
      }
      break;

    case 4: 
      return;

    case 5: 
      sprite.draw(g, popupImages, trackPos + getLeadingRacer().posX, sprite.posY, false);
      if(sprite.animDone)
      {
        if(sprite.getAction() == 13)
          getLeadingRacer().setAction(11);
        else if(sprite.getAction() == 14)
          getLeadingRacer().setAction(12);
        else if(sprite.getAction() == 15)
          getLeadingRacer().setAction(13);
        getLeadingRacer().hitCount++;
        getLeadingRacer().maxSpeed = speed - 5 * getLeadingRacer().hitCount;
        popups.removeElement(sprite);
        return;
      }
      break;

    case 6: 
      if(sprite.posY < 183)
        sprite.draw(g, popupImages, trackPos + getLeadingRacer().posX, sprite.posY, false);
      else
        sprite.draw(g, popupImages, trackPos + getLeadingRacer().posX, sprite.posY - 10, false);
      if(sprite.animDone)
      {
        getLeadingRacer().hitCount++;
        getLeadingRacer().maxSpeed = speed - 5 * getLeadingRacer().hitCount;
        popups.removeElement(sprite);
        return;
      }
      break;

    // Types 7 to 9 clear crashState when their animation ends, which gives steering back.
    case 7: 
      sprite.draw(g, popupImages, sprite.posX, sprite.posY, false);
      if(sprite.animDone)
      {
        crashState = 0;
        popups.removeElement(sprite);
        return;
      }
      break;

    case 8: 
      sprite.draw(g, popupImages, sprite.posX, sprite.posY, false);
      if(sprite.animDone)
      {
        cars[selectedCar].lift = 0;
        crashState = 0;
        popups.removeElement(sprite);
        return;
      }
      break;

    case 9: 
      sprite.draw(g, popupImages, sprite.posX, sprite.posY, false);
      if(sprite.animDone)
      {
        crashState = 0;
        popups.removeElement(sprite);
      }
      break;

    default:
      break;
    }
  }
}

/**
 * Puts every type 1 popup on racers[0] each normal race step; drawPopupSprite then moves it to the
 * rival ahead.
 */
private static void syncPopups()
{
  if(popups.size() != 0)
  {
    for(int i = 0; i < popups.size(); i++)
    {
      RacerSprite sprite;
      switch((sprite = (RacerSprite)popups.elementAt(i)).type)
      {
      case 1: 
        if(racers.size() != 0)
        {
          RacerSprite racer = (RacerSprite)racers.elementAt(0);
          sprite.posX = racer.posX;
          sprite.posY = racer.posY;
        }
        break;

      default:
        break;
      }
    }
  }
}

/**
 * Stops any player first so only one track plays, then plays at full volume.
 */
private void startMusic(byte b)
{
  music.stop();
  music.play(b);
  music.setVolume(100);
}

private static void clearScreen(Graphics g)
{
  g.setClip(0, 0, 176, 208);
  g.setColor(0xffffff);
  g.fillRect(0, 0, 176, 208);
}

/**
 * spriteId indexes effectImages, so every effect id needs its image loaded for the current track.
 */
private void drawEffects(Graphics g)
{
  g.setClip(0, 0, 176, 208);
  if(effects.size() != 0)
  {
    for(int i = 0; i < effects.size(); i++)
    {
      RacerSprite sprite = (RacerSprite)effects.elementAt(i);
      track.drawEffect(g, sprite, effectImages[sprite.spriteId], sprite.lift, trackPos);
    }
  }
}

// 按纵坐标排序，并去掉已离开画面的效果
private static void sortSprites()
{
  // Bubble sort by posY, ascending, so smaller posY, which the code treats as further away, is
  // drawn first.
  RacerSprite sprites[] = new RacerSprite[effects.size()];
  for(int i = 0; i < effects.size(); i++)
    sprites[i] = (RacerSprite)effects.elementAt(i);

  int last = sprites.length - 1;
  for(int i1 = 0; i1 < sprites.length - 1; i1++)
  {
    for(int i2 = 0; i2 < last - i1; i2++)
    {
      if(sprites[i2].posY > sprites[i2 + 1].posY)
      {
        RacerSprite tmp = sprites[i2];
        sprites[i2] = sprites[i2 + 1];
        sprites[i2 + 1] = tmp;
      }
    }
  }

  // Sprites at posY 198 or more are dropped unless they are type 4: a type 1 sprite at 200 is
  // removed and a type 4 at 200 stays.
  effects.removeAllElements();
  for(int i1 = 0; i1 < sprites.length; i1++)
  {
    if(sprites[i1].posY < 198)
      effects.addElement(sprites[i1]);
    else if(sprites[i1].type == 4)
      effects.addElement(sprites[i1]);
  }
}

/**
 * Runs the countdown, then the race clock, once per race step.
 */
private void updateTimer()
{
  // frameTick counts to 12 for each countdown step and is set back to 0, so 5 reaches 0 after 60
  // frames.
  if(countdown > 0)
  {
    frameTick++;
    if(frameTick % 12 == 0)
    {
      if(countdown == 0)
      {
        countdown = -1;
        frameTick = 0;
      }
      countdown--;
      frameTick = 0;
    }
  }
  else if(countdown == -1)
  {
    countdown = 0;
  }
  // Race clock: each frame adds the smoothed frame time in milliseconds to raceTime, which
  // updateTimeDisplay shows as minutes, seconds and hundredths.
  if(countdown == 0 && track.started)
  {
    frameTick += 2;
    frameTime = measureFrameTime();
    frameTime = smoothFrameTime(frameTime);
    raceTime += frameTime;
    updateTimeDisplay((int)raceTime);
  }
}

/**
 * speedStage steps every 500 ticks. A trackside item alternates sides every 800 ticks. An item-2
 * effect appears 1500 ticks before each third of speedBase; with speedBase 30000 and segment 1 it
 * comes at 8500.
 */
private void updateDifficulty()
{
  if(track.elapsedTicks / 500 > speedStage)
    speedStage++;
  if(track.elapsedTicks / 800 > roadsideCount)
  {
    roadsideCount++;
    spawnRoadsideEffect(selectedTrack - 1, roadsideCount % 2);
  }
  if(track.speedBase / 3 * track.segment - track.elapsedTicks <= 1500)
  {
    track.segment++;
    addEffectSprite(3, 2, 0, false);
  }
}

/**
 * The car is at an edge when trackPos reaches -240 (right) or -50 (left). Reaching either edge
 * restarts the pro-mode nitro refill count.
 */
private void updateCarFlags()
{
  if(trackPos <= -240)
  {
    refillTicks = 1;
    cars[selectedCar].atRightEdge = true;
  }
  else
  {
    cars[selectedCar].atRightEdge = false;
  }
  if(trackPos >= -50)
  {
    refillTicks = 1;
    cars[selectedCar].atLeftEdge = true;
  }
  else
  {
    cars[selectedCar].atLeftEdge = false;
  }
  // Pro mode refills nitro only away from both edges.
  if(proMode && !cars[selectedCar].atLeftEdge && !cars[selectedCar].atRightEdge)
  {
    refillTicks++;
    // With selectedLap 0 a refill comes every 60 frames; power 20 adds 5. A bar at 96 gets
    // nothing, and reaching 32 arms a boost if none is running.
    if(refillTicks % (60 * (selectedLap + 1)) == 0 && nitroAmount != 96)
    {
      nitroAmount += 4 + cars[selectedCar].power / 20;
      collectedCount++;
      if(nitroAmount >= 32 && boostPhase < 2)
        boostPhase = 1;
      if(nitroAmount >= 96)
        nitroAmount = 96;
    }
  }
}

/**
 * Moves trackPos up toward -50. Held under 15 frames, the step is (handling + bonus - 10) / 20 +
 * 3; after that it is (handling + bonus) / 20 + 4. Curves add or remove speed * speed / 22500 plus
 * the curve. Handling 80 on a straight gives 6, then 8.
 */
private void steerLeft()
{
  int bonus;
  if(hasBonus)
    bonus = getTableValue(1, hasItem);
  else
    bonus = 0;
  // During a crash the car drifts one step per frame toward the left edge, and at the edge it
  // takes the crash action.
  if(crashState != 2)
  {
    if(track.curve < 0)
    {
      if(startTicks < 15)
      {
        if(trackPos < -50)
          trackPos += (cars[selectedCar].handling + bonus - 10) / 20 + 3 - (speed * speed / 22500 + -track.curve);
      }
      else if(trackPos < -50)
      {
        // With the curve below 0 the drift works against this step: speed 150 and curve -2 take 1
        // + 2 = 3 off it.
        trackPos += (cars[selectedCar].handling + bonus) / 20 + 4 - (speed * speed / 22500 + -track.curve);
      }
    }
    if(track.curve > 0)
    {
      if(startTicks < 15)
      {
        if(trackPos < -50)
          trackPos += (cars[selectedCar].handling - 10 + bonus) / 20 + 3 + (speed * speed / 22500 + track.curve);
      }
      else if(trackPos < -50)
      {
        trackPos += (cars[selectedCar].handling + bonus) / 20 + 4 + (speed * speed / 22500 + track.curve);
      }
    }
    // A straight returns right after its step.
    if(track.curve == 0)
    {
      if(startTicks < 15)
      {
        if(trackPos < -50)
        {
          trackPos += (cars[selectedCar].handling - 10 + bonus) / 20 + 3;
          return;
        }
      }
      else if(trackPos < -50)
      {
        trackPos += (cars[selectedCar].handling + bonus) / 20 + 4;
        return;
      }
    }
  }
  else
  {
    // At the limit trackPos is pinned to -50.
    if(trackPos < -50)
    {
      trackPos++;
      return;
    }
    trackPos = -50;
    cars[selectedCar].setAction(21);
  }
}

/**
 * Mirror of steerLeft toward -240, with a fixed bonus of 5 in place of the table value.
 */
private void steerRight()
{
  int bonus;
  // A bonus of 5 at handling 80 does not change the step: (85) / 20 + 4 is still 8.
  if(hasBonus)
    bonus = 5;
  else
    bonus = 0;
  if(crashState != 2)
  {
    if(track.curve < 0)
    {
      if(startTicks < 15)
      {
        if(trackPos > -240)
          trackPos -= (cars[selectedCar].handling + bonus - 10) / 20 + 3 + (speed * speed / 22500 + -track.curve);
      }
      else if(trackPos > -240)
      {
        trackPos -= (cars[selectedCar].handling + bonus) / 20 + 4 + (speed * speed / 22500 + -track.curve);
      }
    }
    if(track.curve > 0)
    {
      if(startTicks < 15)
      {
        if(trackPos > -240)
          trackPos -= (cars[selectedCar].handling + bonus - 10) / 20 + 3 - (speed * speed / 22500 + track.curve);
      }
      else if(trackPos > -240)
      {
        trackPos -= (cars[selectedCar].handling + bonus) / 20 + 4 - (speed * speed / 22500 + track.curve);
      }
    }
    if(track.curve == 0)
    {
      if(startTicks < 15)
      {
        if(trackPos > -240)
        {
          trackPos -= (cars[selectedCar].handling + bonus - 10) / 20 + 3;
          return;
        }
      }
      else if(trackPos > -240)
      {
        trackPos -= (cars[selectedCar].handling + bonus) / 20 + 4;
        return;
      }
    }
  }
  else
  {
    if(trackPos > -240)
    {
      trackPos--;
      return;
    }
    trackPos = -240;
    cars[selectedCar].setAction(21);
  }
}

/**
 * Scripted normal-mode challenge: random jolts, an automatic item use, and a full reset every 900
 * frameTick units that raises task 12.
 */
private void updateChallengeEvents()
{
  // frameTick grows by 2 per frame, so this runs every 5 frames. Rolls of 1 and 2 out of 6 shift
  // the car 10 pixels right or left.
  if(frameTick % 10 == 0)
  {
    int dir;
    if((dir = randomRange(1, 6)) == 1)
      cars[selectedCar].posX += 10;
    if(dir == 2)
      cars[selectedCar].posX -= 10;
  }
  RacerSprite racer;
  // Uses the held item only when racers[0] is in state 2, then raises task 4 if it is listed.
  if(pendingEvents.size() != 0 && frameTick % 300 == 0 && racers.size() != 0 && (racer = (RacerSprite)racers.elementAt(0)).state == 2)
  {
    useItem();
    targetCode = 4;
    for(int i = 0; i < achievedTasks.size(); i++)
    {
      if(achievedTasks.elementAt(i).equals(String.valueOf(targetCode)))
        screenState = 22;
    }
  }
  // resetRace sets frameTick to 0, so the next step counts a new 900 from there.
  if(frameTick % 900 == 0)
  {
    resetRace();
    if(challengeMode)
    {
      targetCode = 12;
      for(int i = 0; i < achievedTasks.size(); i++)
      {
        if(achievedTasks.elementAt(i).equals(String.valueOf(targetCode)))
          screenState = 22;
      }
      return;
    }
  }
}

/**
 * Pro-mode challenge: the same random jolts, tasks 1 to 3 raised at once while targetId holds one,
 * and task 6 every 200 frameTick units.
 */
private static void updateSprintEvents()
{
  if(frameTick % 10 == 0)
  {
    int dir;
    if((dir = randomRange(1, 6)) == 1)
      cars[selectedCar].posX += 10;
    if(dir == 2)
      cars[selectedCar].posX -= 10;
  }
  // The loop only switches screens; targetId stays set for handleTaskKey.
  if(targetId >= 1 && targetId <= 3)
  {
    for(int i = 0; i < achievedTasks.size(); i++)
    {
      if(achievedTasks.elementAt(i).equals(String.valueOf(targetId)))
        screenState = 22;
    }
  }
  if(frameTick % 200 == 0 && challengeMode)
  {
    for(int i = 0; i < achievedTasks.size(); i++)
    {
      if(achievedTasks.elementAt(i).equals(String.valueOf(6)))
      {
        targetId = 6;
        screenState = 22;
      }
    }
    return;
  }
}

// 绘制左/右软键图标
private void drawSoftKey(Graphics g, int i, int j)
{
  // SOFTKEY_REGIONS[j] holds x, y, width and height of a cell in signImg. The left key sits at x 0
  // and the right key at 176 minus a quarter of the sheet width, both on the bottom edge.
  if(i == 0)
  {
    drawClipped(g, signImg, 0, 208 - signImg.getHeight(), SOFTKEY_REGIONS[j][0], SOFTKEY_REGIONS[j][1], SOFTKEY_REGIONS[j][2], SOFTKEY_REGIONS[j][3]);
    return;
  }
  if(i == 1)
    drawClipped(g, signImg, 176 - signImg.getWidth() / 4, 208 - signImg.getHeight(), SOFTKEY_REGIONS[j][0], SOFTKEY_REGIONS[j][1], SOFTKEY_REGIONS[j][2], SOFTKEY_REGIONS[j][3]);
}

/**
 * spriteId 0 uses rival1Images and 1 uses rival2Images; other ids are not drawn.
 */
private void drawRacers(Graphics g)
{
  if(racers.size() != 0)
  {
    for(int i = 0; i < racers.size(); i++)
    {
      RacerSprite sprite;
      switch((sprite = (RacerSprite)racers.elementAt(i)).spriteId)
      {
      case 0: 
        track.drawRacer(g, sprite, rival1Images, trackPos);
        break;

      case 1: 
        track.drawRacer(g, sprite, rival2Images, trackPos);
        break;

      default:
        break;
      }
    }
  }
}

/**
 * stage counts the thirds of speedBase the racer has passed.
 */
private void updateRacerPosition()
{
  if(racers.size() != 0)
  {
    for(int i = 0; i < racers.size(); i++)
    {
      RacerSprite sprite;
      (sprite = (RacerSprite)racers.elementAt(i)).state = 8;
      if(track.speedBase / 3 * sprite.stage < sprite.progress)
        sprite.stage++;
    }
  }
}

/**
 * Returns racers[playerRank - 2]; playerRank 3 gives racers[1]. Returns null when playerRank is 1
 * or less, so every caller first checks playerRank > 1 or tests for null.
 */
private static RacerSprite getLeadingRacer()
{
  if(playerRank > 1)
    return (RacerSprite)racers.elementAt(playerRank - 2);
  return null;
}

/**
 * Runs the player's part of a race step: gear, boost timing, steering animation, curve drift and
 * speed penalties.
 */
private void updatePlayerCar()
{
  if(boostLevel == 0)
  {
    // Gear is speed over a fifth of top speed, plus 1, held at 5: top speed 231 gives steps of 46,
    // so speed 100 is gear 3.
    cars[selectedCar].gear = speed / (getTopSpeed(carChoice) / 5) + 1;
    if(cars[selectedCar].gear > 5)
      cars[selectedCar].gear = 5;
  }
  else
  {
    cars[selectedCar].gear = 5;
  }
  // Phases 2, 3 and 4 give levels 1, 2 and 3; below 2 the level is 0.
  if(boostPhase == 2)
    boostLevel = 1;
  if(boostPhase == 3)
    boostLevel = 2;
  if(boostPhase == 4)
    boostLevel = 3;
  if(boostPhase < 2)
    boostLevel = 0;
  if(proMode)
  {
    // Boost steps come once per 5 + (grip + 10) / 30 - 1 frameTick units: grip 10 gives 4. Each
    // step in pro mode spends 1 nitro, so phase 2 spends 32 over 32 steps.
    if(boostPhase >= 2 && frameTick % (5 + (cars[selectedCar].grip + 10) / 30 - 1) == 0)
    {
      switch(boostPhase)
      {
      case 2: 
        if(boostTick < 32)
        {
          boostTick++;
          nitroAmount--;
          break;
        }
        boostTick = 0;
        if(nitroAmount >= 32)
        {
          boostPhase = 1;
          break;
        }
        boostPhase = 0;
        break;

      case 3: 
        if(boostTick < 64)
        {
          boostTick++;
          nitroAmount--;
          break;
        }
        boostTick = 0;
        if(nitroAmount >= 32)
        {
          boostPhase = 1;
          break;
        }
        boostPhase = 0;
        break;

      case 4: 
        if(boostTick < 96)
        {
          boostTick++;
          nitroAmount--;
          break;
        }
        boostTick = 0;
        if(nitroAmount >= 32)
        {
          boostPhase = 1;
          break;
        }
        boostPhase = 0;
        break;

      default:
        break;
      }
      // Running dry stops the boost at once, whatever the phase.
      if(nitroAmount <= 0)
      {
        boostPhase = 0;
        startTicks = 0;
        boostLevel--;
      }
    }
  }
  else if(boostPhase >= 2 && frameTick % (5 + (cars[selectedCar].grip + 10) / 30 - 1) == 0)
  {
    // Normal mode times the phases the same way but spends no nitro.
    switch(boostPhase)
    {
    case 2: 
      if(boostTick < 32)
      {
        boostTick++;
        break;
      }
      boostTick = 0;
      if(nitroAmount >= 32)
      {
        boostPhase = 1;
        break;
      }
      boostPhase = 0;
      break;

    case 3: 
      if(boostTick < 64)
      {
        boostTick++;
        break;
      }
      boostTick = 0;
      if(nitroAmount >= 32)
      {
        boostPhase = 1;
        break;
      }
      boostPhase = 0;
      break;

    case 4: 
      if(boostTick < 96)
      {
        boostTick++;
        break;
      }
      boostTick = 0;
      if(nitroAmount >= 32)
      {
        boostPhase = 1;
        break;
      }
      boostPhase = 0;
      break;

    default:
      break;
    }
  }
  // keyState picks between coasting and steering.
  switch(keyState)
  {
  case 0: 
    if(speed == 0 && cars[selectedCar].getAction() != 0)
      cars[selectedCar].setAction(0);
    if(speed > 0 && !cars[selectedCar].atLeftEdge && !cars[selectedCar].atRightEdge && cars[selectedCar].getAction() != 21)
    {
      if(boostLevel == 1 && cars[selectedCar].getAction() != 2)
        cars[selectedCar].setAction(2);
      if(boostLevel == 2 && cars[selectedCar].getAction() != 3)
        cars[selectedCar].setAction(3);
      if(boostLevel == 3 && cars[selectedCar].getAction() != 4)
        cars[selectedCar].setAction(4);
      if(boostLevel == 0 && cars[selectedCar].getAction() != 1)
        cars[selectedCar].setAction(1);
    }
    // Coasting on a curve drifts the car outward by speed * speed / 22500 plus the curve: speed
    // 150 on curve 2 moves trackPos by 3 per frame. At the edge the car takes the crash action;
    // stopped, it goes idle.
    if(track.curve > 0)
    {
      if(!cars[selectedCar].atLeftEdge && speed != 0)
      {
        trackPos += speed * speed / 22500 + track.curve;
      }
      else if(speed == 0)
      {
        cars[selectedCar].setAction(0);
        startTicks = 0;
      }
      else
      {
        cars[selectedCar].setAction(21);
      }
    }
    if(track.curve < 0)
    {
      if(!cars[selectedCar].atRightEdge && speed != 0)
      {
        trackPos -= speed * speed / 22500 + -track.curve;
        break;
      }
      if(speed == 0)
      {
        cars[selectedCar].setAction(0);
        startTicks = 0;
        break;
      }
      cars[selectedCar].setAction(21);
    }
    break;

  // Holding left: at 3 frames the car takes a lean action, and at 15 a full turn action, picked by
  // boost level; at the left edge it takes action 22 instead.
  case 1: 
    startTicks++;
    if(cars[selectedCar].atLeftEdge)
    {
      cars[selectedCar].setAction(22);
    }
    else if(boostLevel > 0)
    {
      if(startTicks == 3)
      {
        if(boostLevel == 1)
          cars[selectedCar].setAction(7);
        if(boostLevel == 2)
          cars[selectedCar].setAction(8);
        if(boostLevel == 3)
          cars[selectedCar].setAction(9);
      }
      if(startTicks == 15)
      {
        if(boostLevel == 1)
          cars[selectedCar].setAction(10);
        if(boostLevel == 2)
          cars[selectedCar].setAction(11);
        if(boostLevel == 3)
          cars[selectedCar].setAction(12);
      }
    }
    else
    {
      if(startTicks == 3)
        cars[selectedCar].setAction(5);
      if(startTicks == 15)
        cars[selectedCar].setAction(6);
    }
    steerLeft();
    break;

  case 2: 
    startTicks++;
    if(cars[selectedCar].atRightEdge)
    {
      cars[selectedCar].setAction(22);
    }
    else if(boostLevel > 0)
    {
      if(startTicks == 3)
      {
        if(boostLevel == 1)
          cars[selectedCar].setAction(15);
        if(boostLevel == 2)
          cars[selectedCar].setAction(16);
        if(boostLevel == 3)
          cars[selectedCar].setAction(17);
      }
      if(startTicks == 15)
      {
        if(boostLevel == 1)
          cars[selectedCar].setAction(18);
        if(boostLevel == 2)
          cars[selectedCar].setAction(19);
        if(boostLevel == 3)
          cars[selectedCar].setAction(20);
      }
    }
    else
    {
      if(startTicks == 3)
        cars[selectedCar].setAction(13);
      if(startTicks == 15)
        cars[selectedCar].setAction(14);
    }
    steerRight();
    break;

  default:
    break;
  }
  // Speed penalties go straight into the track's speed accumulator: 320 while braking, 1280 while
  // scraping an edge (action 22) and 640 while crashing (action 21).
  if(brakeOn)
    track.speedAccum -= 320;
  // Scraping and crashing also cut nitro and fall back to idle once the car stops.
  if(cars[selectedCar].getAction() == 22)
  {
    nitroOn = false;
    track.speedAccum -= 1280;
    if(speed == 0)
      cars[selectedCar].setAction(0);
  }
  if(cars[selectedCar].getAction() == 21)
  {
    nitroOn = false;
    track.speedAccum -= 640;
    if(speed == 0)
      cars[selectedCar].setAction(0);
  }
}

// 起跑倒计时
private void drawCountdown(Graphics g)
{
  // Cells 0, 1 and 2 of the three-cell sheet show for countdown 5, 4 and 3; 2 and 1 draw nothing.
  if(countdown == 5)
  {
    drawClipped(g, countdownSheetImg, (176 - countdownSheetImg.getWidth() / 3) / 2, 120, 0, 0, countdownSheetImg.getWidth() / 3, countdownSheetImg.getHeight());
    return;
  }
  if(countdown == 4)
  {
    drawClipped(g, countdownSheetImg, (176 - countdownSheetImg.getWidth() / 3) / 2, 120, countdownSheetImg.getWidth() / 3, 0, countdownSheetImg.getWidth() / 3, countdownSheetImg.getHeight());
    return;
  }
  if(countdown == 3)
    drawClipped(g, countdownSheetImg, (176 - countdownSheetImg.getWidth() / 3) / 2, 120, countdownSheetImg.getWidth() * 2 / 3, 0, countdownSheetImg.getWidth() / 3, countdownSheetImg.getHeight());
}

/**
 * The lap shown is elapsedTicks / (speedBase / 3) + 1, held at 3. With speedBase 30000, 12000 ticks
 * shows 2.
 */
private void drawTimeHud(Graphics g)
{
  g.drawImage(lapImg, 7, 7, 0);
  if(track.elapsedTicks / (track.speedBase / 3) + 1 <= 3)
    drawClipped(g, lapNumberImg, 50, 8, 0 + lapNumberImg.getWidth() * (track.elapsedTicks / (track.speedBase / 3) + 1) / 11, 0, lapNumberImg.getWidth() / 11, lapNumberImg.getHeight());
  else
    drawClipped(g, lapNumberImg, 50, 8, lapNumberImg.getWidth() * 3 / 11, 0, lapNumberImg.getWidth() / 11, lapNumberImg.getHeight());
  // Cell 10 is the separator and cell 3 the fixed lap total after it.
  drawClipped(g, lapNumberImg, 59, 8, 0 + lapNumberImg.getWidth() * 10 / 11, 0, lapNumberImg.getWidth() / 11, lapNumberImg.getHeight());
  drawClipped(g, lapNumberImg, 70, 8, 0 + lapNumberImg.getWidth() * 3 / 11, 0, lapNumberImg.getWidth() / 11, lapNumberImg.getHeight());
  g.drawImage(timeLabelImg, 7, 28, 0);
  drawNumber(g, minutesShown, 37, 30, 2, timeNumberImg, 1);
  drawClipped(g, timeNumberImg, 53, 28, 0 + timeNumberImg.getWidth() * 10 / 11, 0, timeNumberImg.getWidth() / 11, timeNumberImg.getHeight());
  drawNumber(g, secondsShown, 62, 30, 2, timeNumberImg, 1);
  drawClipped(g, timeNumberImg, 78, 28, 0 + timeNumberImg.getWidth() * 10 / 11, 0, timeNumberImg.getWidth() / 11, timeNumberImg.getHeight());
  if(track.started)
  {
    drawNumber(g, centiSecondsShown, 88, 30, 2, timeNumberImg, 1);
    return;
  }
  drawNumber(g, 0, 88, 30, 2, timeNumberImg, 1);
}

// 计算本帧耗时，过快时补足休眠
private long measureFrameTime()
{
  // The first call has no previous frame and counts as 0 ms elapsed.
  long now = System.currentTimeMillis();
  if(lastFrameTime == 0L)
    lastFrameTime = now;
  long elapsed = now - lastFrameTime;
  lastFrameTime = now;
  // At 12 fps, frame is 77 and half is 38. An elapsed 20 sleeps 18 and reports 38; an elapsed 100
  // reports 77. Reports therefore stay between half and frame.
  long frame = 1000L / targetFps - 6L;
  long half = frame / 2L;
  if(elapsed < frame)
  {
    if(elapsed < frame * 3L / 4L && fpsAdjust < 6)
      fpsAdjust++;
    if(elapsed < half)
    {
      try
      {
        Thread.sleep(half - elapsed);
      }
      catch(Exception exception)
      {
        exception.printStackTrace();
      }
      elapsed = half;
    }
  }
  if(elapsed > frame)
  {
    if(elapsed > frame * 5L / 4L && fpsAdjust > 1)
      fpsAdjust--;
    elapsed = frame;
  }
  return elapsed;
}

// 帧耗时取平均值
private long smoothFrameTime(long l)
{
  // Running mean of every sample between 1 and 999 ms since the game started; anything else
  // returns the last mean unchanged.
  if(l > 0L && l < 1000L)
  {
    frameTotal += l;
    frameCount += 1L;
    avgFrame = frameTotal / frameCount;
    return avgFrame;
  }
  return avgFrame;
}

private static void updateTimeDisplay(int i)
{
  // 83456 ms shows 1 minute, 23 seconds and 45 hundredths. A value of 0 or less leaves the display
  // as it was.
  if(i > 0)
  {
    minutesShown = absoluteValue(i / 1000 / 60);
    secondsShown = absoluteValue(i / 1000 % 60);
    centiSecondsShown = absoluteValue(i / 10 % 100);
  }
}

private static int absoluteValue(int a)
{
  if(a < 0)
    a = -a;
  return a;
}

// 使用当前持有的道具
private void useItem()
{
  // Uses the held item against the rival ahead. In first place only the shield (3) and the boost
  // (4) do anything. The item is removed in every case.
  if(pendingEvents.size() != 0)
  {
    Notice notice = (Notice)pendingEvents.firstElement();
    // A type 1 item does not make a popup here; it fires the one pickUpItem made, picking action
    // 4, 5 or 6 by the rival's depth.
    if(getLeadingRacer() != null)
    {
      if(notice.type == 1)
      {
        if(racers.size() != 0 && popups.size() != 0)
        {
          ((RacerSprite)popups.firstElement()).posY = getLeadingRacer().posY;
          ((RacerSprite)popups.firstElement()).posX = getLeadingRacer().posX;
          if(getLeadingRacer().posY > 183)
          {
            ((RacerSprite)popups.firstElement()).setAction(4);
            getLeadingRacer().setAction(11);
          }
          else if(getLeadingRacer().posY > 157)
          {
            ((RacerSprite)popups.firstElement()).setAction(5);
            getLeadingRacer().setAction(12);
          }
          else
          {
            ((RacerSprite)popups.firstElement()).setAction(6);
            getLeadingRacer().setAction(13);
          }
        }
      }
      else if(notice.type == 2)
        spawnEvent(2);
      else if(notice.type == 3)
        spawnEvent(3);
      else if(notice.type == 4)
        spawnEvent(4);
      else if(notice.type == 5)
        spawnEvent(5);
      else if(notice.type == 6)
        spawnEvent(6);
    }
    else if(notice.type == 3)
      spawnEvent(3);
    else if(notice.type == 4)
      spawnEvent(4);
    pendingEvents.removeElement(notice);
  }
}

/**
 * Pauses when the canvas is hidden, unless it is already paused, on exit screen 23, or behind the
 * midlet's visible overlay.
 */
public final void hideNotify()
{
  if(screenState != 23 && screenState != 14 && !midlet.overlay.visible)
  {
    music.pause(musicTrack);
    prevScreen = screenState;
    screenState = 14;
  }
}

/**
 * Releasing any key in a race stops steering and braking; nitro stays as it was.
 */
public final void keyReleased(int keyCode)
{
  if(screenState == 10 || screenState == 9)
  {
    startTicks = 0;
    keyState = 0;
    brakeOn = false;
  }
}

/**
 * The box is sized from the last line's width and the line count, then centred. The frame is drawn
 * in bands on every side. Only a one-line popup draws its text, three pixels in.
 */
private void drawPopup(Graphics g)
{
  int x = (176 - font.stringWidth(popupLines[popupLines.length - 1])) / 2;
  int w = font.stringWidth(popupLines[popupLines.length - 1]) + 4;
  int h = font.getHeight() * popupLines.length + 6;
  int y = (208 - h) / 2;
  g.setColor(255, 213, 50);
  g.fillRect(x, y, w, 1);
  g.setColor(49, 70, 118);
  g.fillRect(x, y + 1, w, 1);
  g.setColor(49, 70, 118);
  g.fillRect(x, y + 2, w, 1);
  g.setColor(18, 128, 213);
  g.fillRect(x, y + 3, w, h);
  g.setColor(255, 213, 50);
  g.fillRect(x, y + h, w, 1);
  g.setColor(49, 70, 118);
  g.fillRect(x, y + 1 + h, w, 1);
  g.setColor(49, 70, 118);
  g.fillRect(x, y + 2 + h, w, 1);
  g.setColor(255, 213, 50);
  g.fillRect(x, y, 2, h + 3);
  g.fillRect(x + w, y, 2, h + 3);
  g.setColor(255, 255, 255);
  // Types 1 and 2 ask a question, so they show both soft keys.
  if(popupLines != null && popupLines.length == 1)
    g.drawString(popupLines[0], x + 3, y + 5, 0);
  switch(popupType)
  {
  case 0: 
    return;

  case 1: 
    drawSoftKey(g, 0, 2);
    drawSoftKey(g, 1, 3);
    return;

  case 2: 
    drawSoftKey(g, 0, 2);
    drawSoftKey(g, 1, 3);
    break;

  default:
    break;
  }
}

/**
 * Draws the current screen. A running shake moves the frame first, except on the in-race menu, and
 * an open popup is drawn last, on top.
 */
public final void paint(Graphics g)
{
  g.setFont(font);
  // stopShake runs on the frame after applyShake marks the shake done.
  if(shakeOn && screenState != 13)
    applyShake(g);
  if(shakeDone)
    stopShake();
  switch(screenState)
  {
  case 4: 
    drawSplash(g);
    break;

  case 5: 
    clearScreen(g);
    drawMainMenu(g);
    break;

  // Help: row 4 of the cover as a header, the page counter, then the wrapped lines moved by
  // scrollY inside a 161 by 163 clip.
  case 7: 
    clearScreen(g);
    g.drawImage(mainBgImg, 0, 0, 0);
    drawClipped(g, coverImg, 88 - coverImg.getWidth() / 2, 0, 0, coverImg.getHeight() / 7 * 4, coverImg.getWidth(), coverImg.getHeight() / 7);
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(font);
    g.setColor(0);
    g.drawString((new StringBuffer(String.valueOf(helpPage + 1))).append("/").append(String.valueOf(HELP_PAGES.length)).toString(), 82, 15, 0);
    if(helpLines == null)
      helpLines = rewrapLines(HELP_PAGES[helpPage]);
    g.setClip(10, 30, 161, 163);
    for(int i = 0; i < helpLines.length; i++)
      g.drawString(helpLines[i], 10, 30 + scrollY + i * font.getHeight(), 0);
    drawSoftKey(g, 1, 1);
    break;

  case 8: 
    g.drawImage(mainBgImg, 0, 0, 0);
    drawClipped(g, coverImg, 88 - coverImg.getWidth() / 2, 0, 0, coverImg.getHeight() / 7 * 5, coverImg.getWidth(), coverImg.getHeight() / 7);
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(font);
    g.setColor(0);
    g.setClip(10, 30, 161, 163);
    if(creditLines == null)
      creditLines = wrapText("^游戏名称:丑女无敌卡丁车-正版^发行商:示例游戏公司^提供商:样例工作室^客服电话:000-00000000^客服信箱:^service@publisher.example^公司网站:^www.publisher.example", font, 161, '^');
    for(int i = 0; i < creditLines.length; i++)
      g.drawString(creditLines[i], 10, 30 + scrollY + i * font.getHeight(), 0);
    drawSoftKey(g, 1, 1);
    break;

  case 9: 
    try
    {
      drawProRaceScene(g);
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
      System.out.println((new StringBuffer("绘制")).append(exception.toString()).toString());
    }
    break;

  case 10: 
    drawRaceScene(g);
    break;

  case 12: 
    drawBlackFrame(g);
    break;

  case 13: 
    if(!proMode)
      drawRaceScene(g);
    else
      drawProRaceScene(g);
    drawQuitMenu(g);
    break;

  case 14: 
    g.setClip(0, 0, 176, 208);
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    g.drawImage(pauseIconImg, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    drawSoftKey(g, 1, 1);
    break;

  case 16: 
    clearScreen(g);
    drawCarSelect(g);
    break;

  case 17: 
    clearScreen(g);
    drawTrackSelect(g);
    break;

  case 21: 
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    g.drawImage(pauseBgImg, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    if(dialogImg != null)
      g.drawImage(dialogImg, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    else
      g.drawImage(dialogDefaultImg, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    drawSoftKey(g, 0, 2);
    drawSoftKey(g, 1, 3);
    break;

  case 22: 
    if(proMode && challengeMode)
    {
    }
    break;

  case 23: 
  case 24: 
    drawExitConfirm(g);
    break;

  case 25: 
    g.setClip(0, 0, 176, 208);
    g.drawImage(mainBgImg, 0, 0, 0);
    drawClipped(g, coverImg, 88 - coverImg.getWidth() / 2, 60, COVER_REGIONS[8][0], COVER_REGIONS[8][1], COVER_REGIONS[8][2], COVER_REGIONS[8][3]);
    g.drawImage(menuIcons[0], 40, 40, 0);
    if(soundOn)
      drawClipped(g, menuIcons[1], 130, 45, 0, 0, 11, 15);
    else
      drawClipped(g, menuIcons[1], 130, 45, 0, 15, 11, 15);
    if(hardFlag)
      drawClipped(g, menuIcons[1], 130, 75, 0, 0, 11, 15);
    else
      drawClipped(g, menuIcons[1], 130, 75, 0, 15, 11, 15);
    g.setColor(0);
    drawSoftKey(g, 0, 2);
    drawSoftKey(g, 1, 1);
    break;

  case 26: 
    clearScreen(g);
    g.drawImage(mainBgImg, 0, 0, 0);
    g.drawImage(mainIconImg, (176 - mainIconImg.getWidth()) / 2, 50, 0);
    drawClipped(g, menuSheetImg, (176 - menuSheetImg.getWidth()) / 2, 90, 0, 0, menuSheetImg.getWidth(), menuSheetImg.getHeight() / 2);
    drawClipped(g, menuSheetImg, (176 - menuSheetImg.getWidth()) / 2, 120, 0, menuSheetImg.getHeight() / 2, menuSheetImg.getWidth(), menuSheetImg.getHeight() / 2);
    drawClipped(g, menuItemImg, (176 - menuItemImg.getWidth()) / 2, 90 + 30 * modeIndex, 0, menuItemImg.getHeight() / 2 * modeIndex, menuItemImg.getWidth(), menuItemImg.getHeight() / 2);
    drawClipped(g, titleImg, 20, 2, 0, 0, titleImg.getWidth(), 40);
    drawClipped(g, titleImg, 80, 35, 68, 39, 56, 21);
    drawClipped(g, titleImg, 125, 15, 31, 44, 36, 13);
    g.drawImage(pointerImg, (176 - menuItemImg.getWidth()) / 2 + menuItemImg.getWidth(), 100 + 30 * modeIndex + 10, 0);
    drawSoftKey(g, 0, 2);
    drawSoftKey(g, 1, 1);
    break;

  default:
    break;
  }
  // Drawn after the screen so the popup sits on top of any state.
  if(popupOn)
    drawPopup(g);
}

/**
 * Normal race frame, back to front: clouds, ground, track, scenery, obstacles, rivals, player,
 * event popups, countdown, HUD, result panel. A raised car sinks 5 pixels per frame, or 10 during
 * a boost once boostTick passes 10.
 */
private void drawRaceScene(Graphics g)
{
  clearScreen(g);
  // Four copies of the cloud strip, from one width left of roadOffsetX to two widths right, cover
  // the screen while roadOffsetX wraps within one width either way.
  g.drawImage(cloudImg, trackPos + roadOffsetX, roadBaseY, 0);
  g.drawImage(cloudImg, trackPos + cloudImg.getWidth() + roadOffsetX, roadBaseY, 0);
  g.drawImage(cloudImg, trackPos + 2 * cloudImg.getWidth() + roadOffsetX, roadBaseY, 0);
  g.drawImage(cloudImg, trackPos - cloudImg.getWidth() + roadOffsetX, roadBaseY, 0);
  // The ground fills from 132 plus roadBaseY to the bottom: roadBaseY 40 fills from 172 for 36
  // pixels.
  g.setColor(groundColor);
  if(roadBaseY != 0)
  {
    g.fillRect(0, 132 + roadBaseY, 176, 76 - roadBaseY);
  }
  else
  {
    g.setColor(groundColor);
    g.fillRect(0, 132, 176, 76);
  }
  // Scenery is drawn after the road and before rivals and the player, so the posY order from
  // sortSprites decides overlap among scenery only.
  track.drawBackground(g, trackPos);
  track.drawRoad(g, trackPos);
  drawEffects(g);
  drawObstacles(g);
  drawRacers(g);
  drawCarOnTrack(g);
  drawPopups(g);
  if(countdown > 0)
    drawCountdown(g);
  drawTimeHud(g);
  drawSpeedHud(g);
  if(finished || showResult)
    drawResultPanel(g);
  // During a boost the speed lines are drawn over everything and the frame ends there.
  if(boostLevel != 0)
  {
    if(cars[selectedCar].lift > 0 && boostTick > 10)
      cars[selectedCar].lift -= 10;
    drawSpeedLines(g);
    return;
  }
  if(cars[selectedCar].lift > 0)
    cars[selectedCar].lift -= 5;
}

/**
 * Pro-mode frame: the same layers without obstacles and event popups, with the result panel drawn
 * before the HUD.
 */
private void drawProRaceScene(Graphics g)
{
  clearScreen(g);
  g.drawImage(cloudImg, trackPos + roadOffsetX, roadBaseY, 0);
  g.drawImage(cloudImg, trackPos + cloudImg.getWidth() + roadOffsetX, roadBaseY, 0);
  g.drawImage(cloudImg, trackPos + 2 * cloudImg.getWidth() + roadOffsetX, roadBaseY, 0);
  g.drawImage(cloudImg, trackPos - cloudImg.getWidth() + roadOffsetX, roadBaseY, 0);
  g.setColor(groundColor);
  if(roadBaseY != 0)
  {
    g.fillRect(0, 132 + roadBaseY, 176, 76 - roadBaseY);
  }
  else
  {
    g.setColor(groundColor);
    g.fillRect(0, 132, 176, 76);
  }
  track.drawBackground(g, trackPos);
  track.drawRoad(g, trackPos);
  drawEffects(g);
  drawRacers(g);
  drawCarOnTrack(g);
  if(countdown > 0)
    drawCountdown(g);
  if(finished || showResult)
    drawResultPanel(g);
  drawTimeHud(g);
  drawSpeedHud(g);
  if(boostLevel != 0)
  {
    if(cars[selectedCar].lift > 0 && boostTick > 10)
      cars[selectedCar].lift -= 10;
    drawSpeedLines(g);
    return;
  }
  if(cars[selectedCar].lift > 0)
    cars[selectedCar].lift -= 5;
}

// 加速时的放射线
private static void drawSpeedLines(Graphics g)
{
  // One pair of lines per frame, mirrored through the clip centre, at a random angle from 0 to 180
  // degrees.
  g.setColor(15461355);
  // Lines run from the inner radius (a third to half the clip width) out to the outer one (half
  // the width to two thirds of the height).
  int inner = randomBetween(g.getClipWidth() / 3, g.getClipWidth() / 2);
  int outer = randomBetween(g.getClipWidth() / 2, g.getClipHeight() / 3 * 2);
  int cx = g.getClipWidth() >> 1;
  int cy = g.getClipHeight() >> 1;
  int angle;
  // Degrees become radians in the 1048576 fixed-point scale before the lookup. Angles above 90 use
  // 180 minus the angle with the x sign flipped, and exactly 90 draws nothing.
  if((angle = randomBetween(0, 180)) < 90)
  {
    long sin = sinFixed(angle * 3294198L / 180L);
    long cos = cosFixed(angle * 3294198L / 180L);
    g.drawLine(cx - (int)(inner * cos >> 20), cy - (int)(inner * sin >> 20), cx - (int)(outer * cos >> 20), cy - (int)(outer * sin >> 20));
    g.drawLine(cx + (int)(inner * cos >> 20), cy + (int)(inner * sin >> 20), cx + (int)(outer * cos >> 20), cy + (int)(outer * sin >> 20));
    return;
  }
  if(angle > 90)
  {
    long sin = sinFixed((180 - angle) * 3294198L / 180L);
    long cos = cosFixed((180 - angle) * 3294198L / 180L);
    g.drawLine(cx + (int)(inner * cos >> 20), cy - (int)(inner * sin >> 20), cx + (int)(outer * cos >> 20), cy - (int)(outer * sin >> 20));
    g.drawLine(cx - (int)(inner * cos >> 20), cy + (int)(inner * sin >> 20), cx - (int)(outer * cos >> 20), cy + (int)(outer * sin >> 20));
  }
}

// 定点数正弦，弧度以 1048576 为 1.0
private static long sinFixed(long l)
{
  // Converts the fixed-point radian angle to degrees scaled by 2^20, takes the whole degree for
  // the table, and turns the leftover fraction of a degree back into radians.
  long scaled = l * 60078991L >> 20;
  int degrees = (int)(scaled >> 20);
  long fraction = (scaled - degrees * 1048576L) * 18301L >> 20;
  int index;
  if((index = degrees % 360) < 0)
    index += 360;
  long sinPart;
  long cosPart;
  // Folds the whole degree into the first quadrant and sets the signs: 120 uses sinTable[60] for
  // sine and minus sinTable[30] for cosine.
  if(index <= 90)
  {
    sinPart = sinTable[index];
    cosPart = sinTable[90 - index];
  }
  else if(index < 180)
  {
    sinPart = sinTable[180 - index];
    cosPart = -sinTable[index - 90];
  }
  else if(index < 270)
  {
    sinPart = -sinTable[index - 180];
    cosPart = -sinTable[270 - index];
  }
  else
  {
    sinPart = -sinTable[360 - index];
    cosPart = sinTable[index - 270];
  }
  // sin(a + f) = sin a cos f + cos a sin f. The short series use 524288 for one half and 174762
  // for one sixth in the same scale.
  return sinPart * (1048576L - ((fraction * fraction >> 20) * (524288L - fraction * fraction / 25165824L) >> 20))
      + cosPart * (fraction * (1048576L - ((fraction * fraction >> 20) * (174762L + fraction * fraction / 125829120L) >> 20)) >> 20) >> 20;
}

// 定点数余弦
private static long cosFixed(long l)
{
  // Same angle split and quadrant fold as sinFixed.
  long scaled = l * 60078991L >> 20;
  int degrees = (int)(scaled >> 20);
  long fraction = (scaled - degrees * 1048576L) * 18301L >> 20;
  int index;
  if((index = degrees % 360) < 0)
    index += 360;
  long sinPart;
  long cosPart;
  if(index <= 90)
  {
    sinPart = sinTable[index];
    cosPart = sinTable[90 - index];
  }
  else if(index < 180)
  {
    sinPart = sinTable[180 - index];
    cosPart = -sinTable[index - 90];
  }
  else if(index < 270)
  {
    sinPart = -sinTable[index - 180];
    cosPart = -sinTable[270 - index];
  }
  else
  {
    sinPart = -sinTable[360 - index];
    cosPart = sinTable[index - 270];
  }
  // cos(a + f) = cos a cos f - sin a sin f, with the same series as sinFixed.
  return cosPart * (1048576L - ((fraction * fraction >> 20) * (524288L - fraction * fraction / 25165824L) >> 20))
      - sinPart * (fraction * (1048576L - ((fraction * fraction >> 20) * (174762L + fraction * fraction / 125829120L) >> 20)) >> 20) >> 20;
}

// 带描边的文字
private static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int outlineColor, int color)
{
  // Eight copies one pixel off in every direction form the outline, then the text goes in the
  // middle. Car select passes 0xffffff for the outline and 0 for the text.
  g.setColor(outlineColor);
  g.drawString(s, x, y - 1, anchor);
  g.drawString(s, x, y + 1, anchor);
  g.drawString(s, x - 1, y, anchor);
  g.drawString(s, x + 1, y, anchor);
  g.drawString(s, x - 1, y - 1, anchor);
  g.drawString(s, x + 1, y + 1, anchor);
  g.drawString(s, x - 1, y + 1, anchor);
  g.drawString(s, x + 1, y - 1, anchor);
  g.setColor(color);
  g.drawString(s, x, y, anchor);
}

}

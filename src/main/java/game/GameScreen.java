/*
 * Runs a small phone game on a fixed 128 by 160 canvas. gameCycle is the per-tick entry: it hands
 * the tick to updateSplash, updateMenu or updateGame according to scene, then repaints, and paint
 * draws through the matching paint method only when an update step set needsRedraw. Play moves
 * through gameState values 0 to 5 (load, intro, play, pause, stage end or death, back to menu) for
 * the stage in stageIndex. player points at one of three companion sprites, and selectedCompanion
 * picks that companion's collision handler. Each play tick turns input into moveDx and moveDy, has
 * the world test the shifted hit box, lets the handler rewrite the step, then applies gravity and
 * moves the world. init must run before the first cycle, because it creates fonts, random and
 * world.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The canvas subclass holds the state of every scene. An update method writes most fields and the
 * paint methods read them, so what an update leaves in a field is exactly what the next painted
 * frame shows.
 */
class GameScreen 
extends GameCanvas
{
  /**
   * The screen is fixed at 128 by 160 pixels. All layout below uses these two constants, or
   * literal numbers worked out from them.
   */
  private static final short SCREEN_WIDTH              = 128;

  private static final short SCREEN_HEIGHT             = 160;

  /**
   * Vertical screen centre, 80. In play the player sprite is placed at the screen point of the
   * world position plus this offset and PLAYER_X, so the view scrolls around a fixed spot.
   */
  private static final short MID_Y                 = (short)(SCREEN_HEIGHT >> 1);

  /**
   * Horizontal screen centre, 64, used with MID_Y as the player's anchor on screen.
   */
  private static final short PLAYER_X             =   (short)(SCREEN_WIDTH >> 1);

  /**
   * Full life is 400. paintGame draws life / 5 pixels of an 80-pixel bar, so full life fills the
   * bar exactly and each pixel stands for 5 points.
   */
  private static final short LIFE_MAX                    = (short)(80 * 5);

  /**
   * Current scene, read by gameCycle and paint: 0 splash and language choice, 1 menu, 2 game.
   */
  private byte scene;
  /**
   * gameState to return to when pause ends. It is saved just before any switch into state 3.
   */
  private byte previousGameState;
  /**
   * Game phase for the current stage: 0 load, 1 scripted intro, 2 play, 3 pause, 4 stage end or
   * death, 5 release and return to the menu. paintGame has no case for 0 or 5, so those ticks draw
   * nothing new.
   */
  private byte gameState;
  /**
   * Splash phase: 0 loads the logo, 1 shows it, 2 loads and lays out the flags, 3 waits for a
   * language choice.
   */
  private byte splashState = 0;
  /**
   * -2 means the menu bitmaps must be loaded on the next menu tick, and -1 is the main menu. After
   * a main menu entry slides out, updateMenu copies menuCursor into this field, so values 0 to 4
   * are the chosen entries.
   */
  private byte menuMode = -2;
  /**
   * Stage 0 to 4. In the level selection menu the same field is also the cursor, which is why
   * choosing a stage needs no copy.
   */
  private byte stageIndex;

  /**
   * Screen shake offsets added to most drawing coordinates in paintGame. Every scripted shake sets
   * them back to 0 when it ends.
   */
  private short shakeX;
  private short shakeY;

  /**
   * Step proposed for this tick, in pixels. handleInput and the collision handlers write it,
   * world.move applies it, and the play tick sets it back to 0 afterwards.
   */
  private int moveDx;
  private int moveDy;
  /**
   * World position used by initLevel when a stage restarts after death. Action zones move it
   * forward, so these act as checkpoints.
   */
  private int spawnX;
  private int spawnY;

  /**
   * Text id of the open dialog, or 0 when none is open. In play a key-driven dialog stops the rest
   * of the tick until it is closed.
   */
  private short dialogId;
  /**
   * Page of the open dialog to draw. updateGame copies dialogResult into it when the confirm key
   * is read.
   */
  private short dialogPage;
  /**
   * Value returned by printDialogBoxe during paint. The update code treats -1 as the last page and
   * any other value as the next page to show.
   */
  private short dialogResult;
  /**
   * Vertical position of the intro dialog box in stage 0. The dialog is drawn only while this is
   * not negative.
   */
  private short dialogY;
  /**
   * Positive values count down once per play tick and close the dialog at 0 without a key. -1
   * means the dialog waits for the confirm key, and paintGame then shows the button hint.
   */
  private short dialogTimer;

  /**
   * Set by any update that changed the picture. paint returns at once while it is false and clears
   * it after drawing.
   */
  private boolean needsRedraw;
  /**
   * Picks which of two texts paintMenu prints beside main menu entry 1.
   */
  private boolean showMenuExtra;
  private byte reservedByte;

  // player orientation
  private boolean facingLeft;
  /**
   * Code that sets one side of a pair always sets the other side to the opposite value, and
   * initLevel sets all four at once.
   */
  private boolean facingRight;
  private boolean facingUp;
  private boolean facingDown;

  /**
   * handleInput turns keys into a step only on an axis whose flag is true. Collision handlers and
   * scripted events open and close these each tick.
   */
  private boolean canMoveHorizontal;
  private boolean canMoveVertical;

  /**
   * While true, the play tick applies gravity: verticalSpeed grows by 1 per tick up to
   * maxFallSpeed and becomes moveDy.
   */
  private boolean inAir;
  /**
   * Negative values rise. For example, the cat's jump starts at -13.
   */
  private byte verticalSpeed;
  /**
   * Cap for verticalSpeed under gravity: 30 in stages 1 to 4, and 0 in the stage 0 intro, which
   * does not use gravity.
   */
  private byte maxFallSpeed;

  /**
   * True while the spider is hidden. It is passed to world.updatePnjs each tick.
   */
  private boolean isHiding;
  /**
   * Animation kept while a temporary one plays, such as hiding, so it can be set back afterwards.
   */
  private byte savedAnimation;

  // spider web swing
  private short webPixelX;
  /**
   * Screen point of the web anchor, recomputed from the world point each frame because the view
   * scrolls.
   */
  private short webPixelY;
  /**
   * Ticks between one-pixel swing steps.
   */
  private short swingPeriod;
  private short swingLimit;
  /**
   * While true, the spider hangs from its web: handleInput swings it, gravity is skipped, and
   * paintGame draws the thread.
   */
  private boolean isSwinging;
  /**
   * Ticks counted since the last swing step, compared with swingPeriod.
   */
  private short swingTick;
  /**
   * Current sideways swing offset in steps. It moves toward swingLimit one pixel at a time.
   */
  private short swingPos;

  // turtle beam
  private boolean beamActive;
  /**
   * 50 from the moment the beam fires until it fades, otherwise 0. It is passed to
   * world.updatePnjs.
   */
  private byte beamPower;

  /**
   * One once-only flag per action zone of the stage, indexed by the zone number in ACT_SCT.
   * initLevel sizes it per stage and keeps it on respawn.
   */
  private boolean[] actionDone;
  /**
   * Length used to allocate actionDone for the stage.
   */
  private byte actionCount;
  /**
   * Pickup counter that gates scripted events: stage 2 waits for 1, and stage 3 opens a passage at
   * 3, then marks that done by raising it to 4.
   */
  private byte collectedCount;

  /**
   * From 0 to LIFE_MAX. Damage subtracts from it, and a value of 0 or less ends the play tick with
   * a death.
   */
  private short life;
  /**
   * Multiplier for incoming damage: 3 for the spider and the cat, 1 for the turtle.
   */
  private short damageFactor;

  /**
   * Highest companion index unlocked: 0 means the spider only, 1 adds the cat, 2 adds the turtle.
   * Switching wraps within 0..maxCompanion.
   */
  private byte maxCompanion;
  /**
   * 0 spider, 1 cat, 2 turtle. It picks the collision handler and the icons shown.
   */
  private byte selectedCompanion;

  /**
   * Shared scratch array. In stages 0 and 1 it has 90 entries: pairs 0 to 9 are five smoke x,y
   * points and pairs 10 to 89 are forty star points. In stages 2 to 4 it has 4 entries holding the
   * beam rectangle x, y, width and height.
   */
  private short[] particles;

  /**
   * World x, y, width and height of the enemy's attack rectangle. A height of 0 means no attack is
   * drawn.
   */
  private int[] attackBox;
  /**
   * Starts at 300. The stage ends once beam hits push it below 0.
   */
  private short enemyHealth;
  /**
   * Ticks left before the enemy may attack again. It is set to 40 when the enemy lands.
   */
  private short enemyCooldown;

  /**
   * Background colour kept as short so that intro ramps can run past 0..255 before updateGame
   * clamps them.
   */
  private short bgRed;
  private short bgGreen;
  private short bgBlue;

  /**
   * Tick counter reused by many sequences: the stage 0 intro, the landing, the turtle's landing
   * shake, stage 2 quakes, the stage end scripts and the menu text pages. Each user sets it to 0
   * when done.
   */
  private short frameCounter;
  /**
   * Screen y of the earth picture in the stage 0 intro. It starts at SCREEN_HEIGHT, just below the
   * screen.
   */
  private short bgEarthY;
  /**
   * Screen y of the ship in the stage 0 intro. It starts one ship height above the top.
   */
  private short shipY;
  private short introOffset;
  /**
   * Countdown in the stage 0 intro, from 160 in steps of 3, before the player falls away.
   */
  private short introDelay;
  /**
   * Screen y of the credits text. It is first reused as a 30-tick delay after the final explosion.
   */
  private short creditsY;

  private short reservedShort;
  private short reservedShort2;

  // traps
  private short[] trapLines;
  /**
   * Scroll offset of the trap lines along the axis they move on. Each trap kind wraps it against
   * trapPeriod.
   */
  private short trapOffset;
  /**
   * World coordinate the trap is anchored to: y for kind 0, and one of two x values for kind 1.
   */
  private short trapPos;
  /**
   * Distance after which trapOffset wraps: the spacing between kind 0 lines, the screen height for
   * kind 1, and minus the line length for kind 2.
   */
  private short trapPeriod;
  /**
   * Current line length. Kind 0 grows it by 20 per tick up to trapMaxLength before it can kill.
   */
  private short trapLength;
  private short trapMaxLength;
  /**
   * Number of 4-short segments in trapLines.
   */
  private short trapCount;
  /**
   * Trap behaviour: 0 scrolling vertical lines, 1 a horizontal line moving down, 2 a horizontal
   * line moving left, 3 a fixed vertical line. Kinds 0 and 3 kill at once, and kinds 1 and 2 take
   * 40 life per touching tick.
   */
  private byte trapKind;

  /**
   * World positions of the three missiles drawn in stage 4. They are raised one after another in
   * the ending.
   */
  private short missileX1;
  private short missileY1;
  private short missileX2;
  private short missileY2;
  private short missileX3;
  private short missileY3;

  // splash and language selection
  private short splashTimer;
  /**
   * Top-left of the first flag and the vertical step between flags, worked out in updateSplash so
   * the column of six is centred.
   */
  private short flagsX;
  private short flagsY;
  private short flagStepHeight;
  /**
   * Highlighted flag, 0 to 5. It wraps at both ends and is passed to fonts.loadTexts on confirm.
   */
  private byte flagCursor;

  // menu
  private short[] menuItemY;
  /**
   * Slot spacing 27 and top slot 20, so slot i sits at 20 + 27 * i and the last slot at 128.
   */
  private int menuItemSpacing;
  private int menuBaseY;
  /**
   * Text id printed on element 0. Element i shows menuTextBase + i: 0 in the main menu, 30 in
   * level selection, and 35 and up for the text pages.
   */
  private int menuTextBase;
  /**
   * Menu animation: 0 slide in, 1 scroll down, 2 scroll up, 3 slide out, 4 slide out and leave the
   * text pages, -1 idle and reading keys.
   */
  private byte menuAnimState;
  private byte menuCursor;
  /**
   * True after the moving element has wrapped round the screen edge during a scroll, so the next
   * check looks for its arrival instead.
   */
  private boolean menuWrapped;
  /**
   * Number of stages that may be started. Stages with index at or above it show a locked label.
   */
  private byte unlockedStages;
  /**
   * Set when a stage is confirmed. paintMenu shows a loading text for one frame, and the next menu
   * tick switches to the game.
   */
  private boolean startLevel;

  /**
   * random.nextInt() % n keeps the sign of the random number, so it yields -(n-1)..n-1. Code that
   * needs a coordinate wraps it in Math.abs.
   */
  private Random random;

  /**
   * Bitmaps are loaded per scene and released by setting the field to null, after which System.gc
   * is called.
   */
  private Bitmap bgEarth;
  private Bitmap shipBitmap;
  private Bitmap shipCacheBitmap;
  private Bitmap splashBitmap;
  private Bitmap flagsBitmap;
  private Bitmap menuBackgroundBitmap;
  private Bitmap menuElementBitmap;
  private Bitmap menuLightBitmap;
  private Bitmap[] medalBitmaps;
  private Bitmap lifeBarBitmap;
  private Bitmap iconCat;
  private Bitmap iconSpider;
  private Bitmap iconTurtle;
  private Bitmap missileBitmap;

  /**
   * Alias for one of spiderPlayer, catPlayer or turtlePlayer, set by selectCompanion. Every
   * movement and drawing call goes through it.
   */
  private Sprite player;
  private Sprite spiderPlayer;
  private Sprite catPlayer;
  private Sprite turtlePlayer;
  /**
   * Alias for enemyTurtle or enemySpider while the boss fights, and for explodeSprite during its
   * death. It is null when no enemy is present.
   */
  private Sprite activeEnemy;
  private Sprite enemySpider;
  private Sprite enemyTurtle;
  private Sprite explodeSprite;
  private Sprite fireSprite;
  private Sprite dustSprite;
  private Sprite metaSprite;
  private Sprite sparksSprite;
  private Sprite gorillaSprite;

  /**
   * Draws texts and dialog boxes. exit deletes it.
   */
  private HandlerFonts fonts;

  /**
   * Tile map, collision tests and the two arrays _collisions and _actions that the update code
   * reads each tick.
   */
  private HandlerWorld world;

  /**
   * Passing false keeps the key event callbacks, which keyPressed and keyReleased forward to
   * Keyboard.
   */
  public GameScreen()
  {
    super( false );
    stageIndex = 0;
    gameState = 0;
    setFullScreenMode(true);
  }

  /**
   * Left x that centres an item of the given width. For example, a width of 100 gives (128 - 100)
   * >> 1 = 14, and items wider than the screen get a negative x.
   */
  private short centerX(int width)
  {
    return (short)((SCREEN_WIDTH - width) >> 1);
  }

  /**
   * Top y that centres an item of the given height. For example, a height of 40 gives (160 - 40)
   * >> 1 = 60.
   */
  private short centerY(int height)
  {
    return (short)((SCREEN_HEIGHT - height) >> 1);
  }

  private void runGarbageCollector() 
  { 
    System.gc(); 
  }

  /**
   * Drops every per-stage resource and resets stageIndex and gameState to 0. Callers that move to
   * the next stage set stageIndex after calling it. Sprites are deleted before their fields are
   * cleared, and the null checks are needed because each stage creates only some of them. world
   * itself is kept, unlike in exit.
   */
  private void releaseLevelAssets()
  {
    trapLines = null;
    iconSpider = null;
    iconCat = null;
    lifeBarBitmap = null;
    iconTurtle = null;
    particles = null;

    if (enemySpider != null)
    {
      enemySpider.delete();
    }
    enemySpider = null;

    if (enemyTurtle != null)
    {
      enemyTurtle.delete();
    }
    enemyTurtle = null;
    // activeEnemy is one of the two forms above, so it goes with them.
    activeEnemy = null;

    if (spiderPlayer != null)
    {
      spiderPlayer.delete();
    }
    spiderPlayer = null;

    if (catPlayer != null)
    {
      catPlayer.delete();
    }
    catPlayer = null;

    if (turtlePlayer != null)
    {
      turtlePlayer.delete();
    }
    turtlePlayer = null;

    missileBitmap = null;
    bgEarth = null;

    if (gorillaSprite != null)
    {
      gorillaSprite.delete();
    }
    gorillaSprite = null;

    if (explodeSprite != null)
    {
      explodeSprite.delete();
    }
    explodeSprite = null;

    if (fireSprite != null)
    {
      fireSprite.delete();
    }
    fireSprite = null;

    if (dustSprite != null)
    {
      dustSprite.delete();
    }
    dustSprite = null;

    if (metaSprite != null)
    {
      metaSprite.delete();
    }
    metaSprite = null;

    if (sparksSprite != null)
    {
      sparksSprite.delete();
    }
    sparksSprite = null;

    attackBox = null;
    particles = null;

    actionDone = null;

    shipBitmap = null;
    shipCacheBitmap = null;

    // world stays in use, and the next initLevel calls world.loadMap for the new stage.
    world.delete();
    stageIndex = 0;

    gameState = 0;

    System.gc();
  }

  /**
   * Used only by exit, so that the splash phase reads as finished.
   */
  private void finishSplash()
  {
    splashState = 2;
  }

  /**
   * Resets menuMode to -2, so the next menu tick reloads these bitmaps from scratch.
   */
  private void releaseMenuAssets()
  {
    menuMode = -2;
    menuBackgroundBitmap = null;
    menuElementBitmap = null;
    menuLightBitmap = null;
    menuItemY = null;

    // medalBitmaps is null when the menu is not loaded, as when the host closes the game before
    // the menu or in a stage.
    for (int i = 0; medalBitmaps != null && i < medalBitmaps.length; i++)
    {
      medalBitmaps[i] = null;
    }

    medalBitmaps = null;
    // release resources
    System.gc();
  }

  /**
   * Draws the frame for gameState: 1 the stage intros, 2 play, 3 the pause box, 4 the stage end or
   * death. Inside each case the draw order sets the layers, with later calls painted over earlier
   * ones.
   */
  private void paintGame(Graphics g)
  {
    switch (gameState)
    {
      case 1:
        switch (stageIndex)
        {
          case 0:
            // background
            g.setColor(bgRed,bgGreen,bgBlue);
            g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);            
            g.setColor(0xffffff);

            // Star points, stored as pairs from index 10 on and drawn as one-pixel lines.
            for (int i = 10; i < 90; i += 2)
            g.drawLine(particles[i],particles[i + 1],particles[i],particles[i + 1]);

            // The ship is drawn only while part of it is below the top edge.
            if (shipY > -(shipBitmap.getHeight()))
            shipBitmap.draw(g, centerX(shipBitmap.getWidth()) + shakeX,shipY + shakeY);

            // The earth is drawn only while its top is above the bottom edge.
            if (bgEarthY < SCREEN_HEIGHT)
            bgEarth.draw(g,0,bgEarthY);

            // Smoke
            if (player.getPosY() == MID_Y)
            for (int i = 0; i < 10; i += 2)
            g.drawLine(particles[i],particles[i + 1],particles[i],particles[i+ 1] + 30); // long lines
            // The player is drawn after the smoke and before the cockpit picture, so the cockpit
            // covers the player where the two overlap.
            player.draw(g, shakeX, shakeY);

            // ufo cockpit
            if (shipY > -(shipBitmap.getHeight()))
            shipCacheBitmap.draw(g, centerX(shipCacheBitmap.getWidth()) + shakeX + 2,shipY + shakeY);

            // The fire sprite is shifted one pixel right of the shake offset.
            fireSprite.draw(g, shakeX + 1, shakeY);

            metaSprite.draw(g, shakeX, shakeY);

            // dialogResult is stored for updateGame, which uses it to turn the page or close the
            // dialog.
            if (dialogId != 0 && dialogY >= 0)
            {
              dialogResult = (short)fonts.printDialogBoxe (g,dialogId,dialogPage, 0, dialogY,0,7);

              // button hint
              fonts.print (g,0, 0, 11, Graphics.LEFT | Graphics.BOTTOM, 0);
            }

            // Text 9 is centred on screen for intro ticks 30 to 69.
            if (frameCounter >= 30 && frameCounter < 70)
            fonts.print(g, 0, 0, 9, Graphics.VCENTER | Graphics.HCENTER, 0);

            break;
          // Stage 1 landing: the same background and stars, the world, and three dust draws at
          // small offsets around the landing spot.
          case 1:
            // background
            g.setColor(bgRed,bgGreen,bgBlue);
            g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);            
            g.setColor(0xffffff);

            for (int i = 10; i < 90; i += 2)
            g.drawLine(particles[i],particles[i + 1],particles[i],particles[i + 1]);

            world.draw(g, shakeX, shakeY);

            player.draw(g, shakeX, shakeY);
            dustSprite.draw(g, shakeX, shakeY + 5);
            dustSprite.draw(g, shakeX + 5, shakeY + 3);
            dustSprite.draw(g, shakeX - 5, shakeY + 1);

            break;
          // Stage 2 walk-in: no stars, because this stage's particles array holds only the four
          // beam values.
          case 2:
            // background
            g.setColor(bgRed,bgGreen,bgBlue);
            g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);            

            world.draw(g, shakeX, shakeY);

            player.draw(g, shakeX, shakeY);

            break;
        }

        break;
      // Play frame, drawn in layers: background, stars, missiles, world, web thread, beam, enemy
      // attack, enemy, player, effects, traps, then the HUD and dialog.
      case 2:
      {
        // background
        g.setColor(bgRed,bgGreen,bgBlue);
        g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);            
        // Smoke
        g.setColor (255, 255, 255);

        // Stars are drawn only when particles has the 90-entry layout of stages 0 and 1, which
        // keeps the loop inside the array.
        if (particles.length > 4)
        {
          for (int i = 10; i < 90; i += 2)
          g.drawLine(particles[i], particles[i + 1],particles[i],particles[i + 1]);
        }

        // Missiles are loaded only in stage 4. They take the horizontal shake but not the vertical
        // one.
        if (missileBitmap != null)
        {
          missileBitmap.draw(g, world.getScreenPtX(missileX1)+shakeX, world.getScreenPtY(missileY1));
          missileBitmap.draw(g, world.getScreenPtX(missileX2)+shakeX, world.getScreenPtY(missileY2));
          missileBitmap.draw(g, world.getScreenPtX(missileX3)+shakeX, world.getScreenPtY(missileY3));
        }

        world.draw(g, shakeX, shakeY);

        if (isSwinging)
        {
          g.setColor (255, 189, 216);            

          // The anchor is converted from world to screen on every frame, because the view moves
          // while the spider swings.
          webPixelX = world.getScreenPtX(world._fixPtX);
          webPixelY = world.getScreenPtY(world._fixPtY);

          g.drawLine (player.getPosX(),player.getPosY(),webPixelX,webPixelY);

        }

        if (beamActive)
        {
          g.setColor (255, 255, 255);
          // The beam rectangle comes from particles: x, y, width, height. Its height shrinks by 2
          // per tick, so it thins out.
          g.fillRect (particles[0]+shakeX,particles[1]+shakeY,particles[2],particles[3]);
        }

        if (activeEnemy != null)
        {
          g.setColor (255, 255, 255);

          // The attack box is kept in world units and converted here. A height of 0 after the
          // enemy walks draws nothing.
          g.fillRect (world.getScreenPtX(attackBox[0])+shakeX,
          world.getScreenPtY (attackBox[1])+shakeY, attackBox[2], 
          attackBox[3]);

          activeEnemy.draw(g, shakeX, shakeY);
        }

        player.draw(g, shakeX, shakeY);

        if (sparksSprite != null)
        sparksSprite.draw(g, shakeX, shakeY);

        metaSprite.draw(g, shakeX, shakeY);

        explodeSprite.draw(g, shakeX, shakeY);

        // drawing traps
        if (trapLines != null)
        {
          // Kinds 0 and 3 are vertical lines three pixels wide, with a red core and lighter lines
          // at x - 1 and x + 1. Kinds 1 and 2 are horizontal, with a blue core and cyan lines at y
          // - 1 and y + 1.
          switch (trapKind)
          {
            case 0: 

            case 3:
              for (int i = 0; i < trapLines.length; i += 4)
              {
                g.setColor (255, 0, 0);

                g.drawLine(
                trapLines[i+0],
                trapLines[i+1], 
                trapLines[i+2],
                trapLines[i+3]);    

                g.setColor (253, 168, 153);

                g.drawLine(
                trapLines[i+0]-1,
                trapLines[i+1], 
                trapLines[i+2]-1,
                trapLines[i+3]);    

                g.drawLine(
                trapLines[i+0]+1,
                trapLines[i+1], 
                trapLines[i+2]+1,
                trapLines[i+3]);    
              }

              break;  

            case 1: 

            case 2: 
              for (int i = 0; i < trapLines.length; i += 4)
              {
                g.setColor (0, 0, 255);

                g.drawLine(
                trapLines[i+0],
                trapLines[i+1], 
                trapLines[i+2],
                trapLines[i+3]);    

                g.setColor (0, 255, 255);

                g.drawLine(
                trapLines[i+0],
                trapLines[i+1]-1, 
                trapLines[i+2],
                trapLines[i+3]-1);    

                g.drawLine(
                trapLines[i+0],
                trapLines[i+1]+1, 
                trapLines[i+2],
                trapLines[i+3]+1);    
              }

              break;  
          }
        } 

        // HUD bar picture centred at the bottom edge.
        lifeBarBitmap.draw(g, centerX(lifeBarBitmap.getWidth()), SCREEN_HEIGHT - lifeBarBitmap.getHeight());

        // draw life indicator
        g.setColor (0, 0, 0);

        // Empty bar, 80 by 5 at 23,143, with the filled part drawn over it from the same corner.
        g.fillRect(23,143,80,5);

        // For example, life 150 gives 30 pixels drawn yellow. The colour is red below 20 pixels
        // (life under 100), yellow below 50 (life under 250), and green otherwise.
        int lifePercentage = life / 5;

        if (lifePercentage < 20)
        {
          g.setColor (255, 0, 0);// red
        } 
        else if (lifePercentage < 50)
        {
          g.setColor (255, 184, 61);// yellow
        } 
        else
        {
          g.setColor (0, 255, 4);// green
        }

        g.fillRect(23,143,lifePercentage,5);

        // icons of the companions reachable with the left and right soft keys
        if (maxCompanion == 2)
        {
          // The right corner shows the companion the right soft key switches to, and the left
          // corner the one the left soft key switches to. For example, with the spider selected,
          // right shows the cat and left shows the turtle, matching the wrap in handleInput.
          if (selectedCompanion == 0)
          {
            iconCat.draw(g, SCREEN_WIDTH - iconCat.getWidth(), SCREEN_HEIGHT - iconCat.getHeight());
            iconTurtle.draw(g, 0, SCREEN_HEIGHT - iconTurtle.getHeight());
          } 
          else if (selectedCompanion == 1)
          {
            iconTurtle.draw(g, SCREEN_WIDTH - iconTurtle.getWidth(), SCREEN_HEIGHT - iconTurtle.getHeight());
            iconSpider.draw(g, 0, SCREEN_HEIGHT - iconSpider.getHeight());
          }
          else if (selectedCompanion == 2)
          {
            iconSpider.draw(g, SCREEN_WIDTH - iconSpider.getWidth(), SCREEN_HEIGHT - iconSpider.getHeight());
            iconCat.draw(g, 0, SCREEN_HEIGHT - iconCat.getHeight());
          } 
        }
        else if (maxCompanion == 1)
        {
          if (selectedCompanion == 0)
          {
            iconCat.draw(g, SCREEN_WIDTH - iconCat.getWidth(), SCREEN_HEIGHT - iconCat.getHeight());
            iconCat.draw(g, 0, SCREEN_HEIGHT - iconTurtle.getHeight());
          } 
          else if (selectedCompanion == 1)
          {
            iconSpider.draw(g, SCREEN_WIDTH - iconTurtle.getWidth(), SCREEN_HEIGHT - iconTurtle.getHeight());
            iconSpider.draw(g, 0, SCREEN_HEIGHT - iconSpider.getHeight());
          }
        }

        if (dialogId != 0)
        {
          dialogResult = (short)fonts.printDialogBoxe (g,dialogId,dialogPage, 0, 0,0,7);
          // Only key-driven dialogs get the hint strip, because timed ones close by themselves.
          if (dialogTimer == -1)
          {
            g.setColor (0, 0, 0);

            g.fillRect (0,SCREEN_HEIGHT-fonts.getHeight(0),SCREEN_WIDTH,fonts.getHeight(0));
            // button hint
            fonts.print (g,0, 0, 11, Graphics.LEFT | Graphics.BOTTOM, 0);
          }
        }

        break;   
      }
      // Pause box. In updateGame the right soft key leaves to the menu and any other key resumes,
      // which is why one text sits at the bottom left and another at the bottom right.
      case 3:
        // pause
        fonts.printDialogBoxe (g, 64, 1, 0, 0, 0, 7);

        g.setColor (0, 0, 0);

        g.fillRect (0,SCREEN_HEIGHT-fonts.getHeight(0),SCREEN_WIDTH,fonts.getHeight(0));

        fonts.print (g,0, 0, 66, Graphics.LEFT | Graphics.BOTTOM, 0);
        fonts.print (g,0, 0, 65, Graphics.RIGHT | Graphics.BOTTOM, 0);
        break;   
      case 4:
        // Stage end or death frame. It draws the play layers without the HUD, plus the death text,
        // the final choice or the credits.
        g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);

        // end credits
        if (frameCounter == 153 && stageIndex == 4)
        {
          // Credits view, only in stage 4 at tick 153: a black screen with text scrolled to
          // creditsY. For id 78, text 77 is drawn above it and text 78 80 pixels lower.
          g.setColor (0, 0, 0);

          g.fillRect (0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
          if (dialogId == 78)
          {
            fonts.printDialogBoxe(g, 77, 1, 0, creditsY, 0, 15);
            fonts.printDialogBoxe(g, 78, 1, 0, creditsY + 80, 0, 2);
          }
          else
          fonts.printDialogBoxe(g, dialogId, 1, 0, creditsY, 0, 15);

          break;
        }

        g.setColor (bgRed,bgGreen,bgBlue);

        g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);            

        // Smoke
        g.setColor (255, 255, 255);

        // The same 90-entry guard as in play, so stages with the 4-entry array skip the stars.
        if (particles.length > 4)
        {
          for (int i = 10; i < 90; i += 2)
          g.drawLine(particles[i],
          particles[i + 1],
          particles[i],
          particles[i + 1]);
        }

        if (missileBitmap != null)
        {
          missileBitmap.draw(g, world.getScreenPtX(missileX1) + shakeX, world.getScreenPtY(missileY1));
          missileBitmap.draw(g, world.getScreenPtX(missileX2) + shakeX, world.getScreenPtY(missileY2));
          missileBitmap.draw(g, world.getScreenPtX(missileX3) + shakeX, world.getScreenPtY(missileY3));
        }

        world.draw(g, shakeX, shakeY);

        if (trapLines != null)
        {
          switch (trapKind)
          {
            case 0: 

            case 3:
              for (int i = 0; i < trapLines.length; i += 4)
              {
                g.setColor (255, 0, 0);

                g.drawLine(
                trapLines[i+0],
                trapLines[i+1], 
                trapLines[i+2],
                trapLines[i+3]);    

                g.setColor (253, 168, 153);

                g.drawLine(
                trapLines[i+0]-1,
                trapLines[i+1], 
                trapLines[i+2]-1,
                trapLines[i+3]);    

                g.drawLine(
                trapLines[i+0]+1,
                trapLines[i+1], 
                trapLines[i+2]+1,
                trapLines[i+3]);    
              }

              break;  

            case 1: 

            case 2: 
              for (int i = 0; i < trapLines.length; i += 4)
              {
                g.setColor (0, 0, 255);

                g.drawLine(
                trapLines[i+0],
                trapLines[i+1], 
                trapLines[i+2],
                trapLines[i+3]);    

                g.setColor (0, 255, 255);

                g.drawLine(
                trapLines[i+0],
                trapLines[i+1]-1, 
                trapLines[i+2],
                trapLines[i+3]-1);    

                g.drawLine(
                trapLines[i+0],
                trapLines[i+1]+1, 
                trapLines[i+2],
                trapLines[i+3]+1);    
              }

              break;  
          }
        } 

        if (activeEnemy != null)
        activeEnemy.draw(g, shakeX, shakeY);

        player.draw(g, shakeX, shakeY);

        explodeSprite.draw(g, shakeX, shakeY);

        metaSprite.draw(g, shakeX, shakeY);

        if (gorillaSprite != null)
        gorillaSprite.draw(g, shakeX, shakeY);

        if (dialogId != 0)
        {
          fonts.printDialogBoxe (g,dialogId,1, 0, 0,0,7);
        }

        // Death text drawn one text height above the vertical centre.
        if (life <= 0)
        fonts.printDialogBoxe (g, 79, 1, 0, MID_Y - fonts.getHeight(0),0,2);

        // Final choice at stage 4 tick 150. In updateGame the right soft key sends it to 152 and
        // any other key to 151.
        if (stageIndex == 4 && frameCounter == 150)
        {
          fonts.printDialogBoxe (g, 75, 1, 0, 0, 0, 7);
          g.setColor (0, 0, 0);

          g.fillRect (0, SCREEN_HEIGHT - fonts.getHeight(0), SCREEN_WIDTH, fonts.getHeight(0));
          fonts.print(g, 0, 0, 66, Graphics.LEFT | Graphics.BOTTOM, 0);
          fonts.print(g, 0, 0, 65, Graphics.RIGHT | Graphics.BOTTOM, 0);
        }

        break;   
    }
  }

  /**
   * Draws splash phase 1 (logo on white) and phase 3 (flag list on black). Phases 0 and 2 only
   * load and draw nothing.
   */
  private void paintSplash(Graphics g)
  {
    switch (splashState)
    {
      // intro screen
      case 1:

        g.setColor (255, 255, 255);

        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        // logo
        splashBitmap.draw(g, centerX (splashBitmap.getWidth()), centerY(splashBitmap.getHeight()));

        break;
      // language selection
      case 3:
        g.setColor (0, 0, 0);

        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        for (byte i = 0; i < 6; i++)
        {
          if (flagCursor == i)
          {
            // Each flag has two frames: the even one is drawn for the highlighted flag and the odd
            // one for the others.
            flagsBitmap.drawFrame(g, flagsX, flagsY + flagStepHeight * i, i * 2);
          }
          else
          {
            flagsBitmap.drawFrame(g, flagsX, flagsY + flagStepHeight * i, i * 2 + 1);
          }
        }

        break;
    }
  }

  /**
   * Draws the menu for menuMode over the background and earned medals. While startLevel is set,
   * only a full-screen loading text is drawn.
   */
  private void paintMenu(Graphics g)
  {
    if (startLevel)
    {
      g.fillRect (0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
      fonts.print (g, 0, 0, 25, Graphics.HCENTER | Graphics.VCENTER, 1);
      return;
    }

    // Medal slots hold a bitmap only when the matching record is 1. Slot 7 is loaded only when all
    // seven others are earned.
    menuBackgroundBitmap.draw(g,0,0);

    if (medalBitmaps[0] != null) // is completed
    medalBitmaps[0].draw(g,28,39);

    if (medalBitmaps[1] != null) // is completed
    medalBitmaps[1].draw(g,43,39);

    if (medalBitmaps[2] != null) // is completed
    medalBitmaps[2].draw(g,62,39);

    if (medalBitmaps[3] != null) // is completed
    medalBitmaps[3].draw(g,81,39);

    if (medalBitmaps[4] != null) // is completed
    medalBitmaps[4].draw(g,104,39);

    // row 2

    if (medalBitmaps[5] != null) // is completed
    medalBitmaps[5].draw(g,79,89);

    if (medalBitmaps[6] != null) // is completed
    medalBitmaps[6].draw(g,104,89);

    if (medalBitmaps[7] != null) // is completed
    medalBitmaps[7].draw(g,23,89);

    switch (menuMode)
    {
      // main menu
      case -1:
      {
        // Element i shows text menuTextBase + i at its current animated y.
        for (int i = 0; i < menuItemY.length; i++)
        {
          menuElementBitmap.draw(g,1,menuItemY[i]);

          fonts.print (g, 3, menuItemY[i] + 16, i + menuTextBase, Graphics.HCENTER, 1);
        }

        // draw indicator
        if (menuAnimState == -1)
        {
          // The highlight is drawn only while the menu is idle, on the element at menuCursor.
          menuLightBitmap.draw(g,menuElementBitmap.getWidth() - menuLightBitmap.getWidth() - 4,menuItemY[menuCursor] + 13);

          if (menuCursor == 1)
          {
            if (showMenuExtra)
            {
              fonts.print (g, menuElementBitmap.getWidth() - menuLightBitmap.getWidth() - fonts.getWidth(0) * 3 - 3, menuItemY[menuCursor] + 16, 5, Graphics.LEFT, 1);
            }
            else
            {
              fonts.print (g, menuElementBitmap.getWidth() - menuLightBitmap.getWidth() - fonts.getWidth(0) * 4 - 3, menuItemY[menuCursor] + 16, 6, Graphics.LEFT, 1);
            }
          }
        }

        break;
      }

      // level selection
      case 0:
      {
        fonts.print (g, 0, -1, 8, Graphics.BOTTOM | Graphics.RIGHT, 1);

        // For example, with unlockedStages 3, elements 0 to 2 show stage names and elements 3 and
        // 4 show locked text 70.
        for (int i = 0; i < menuItemY.length; i++)
        {
          menuElementBitmap.draw(g,1,menuItemY[i]);

          if (i - unlockedStages < 0)
            fonts.print (g, 3, menuItemY[i] + 16, i + menuTextBase, Graphics.HCENTER, 1);
          else
            fonts.print (g, 3, menuItemY[i] + 16, 70, Graphics.HCENTER, 1);
        }

        // draw indicator
        if (menuAnimState == -1)
        {
          // The level highlight stays at a fixed y of 33 while the stage elements scroll under it.
          menuLightBitmap.draw(g,menuElementBitmap.getWidth() - menuLightBitmap.getWidth() - 4,33);
        }

        break;  
      }

      case 2:
      {
        fonts.print (g, 0, -1, 8, Graphics.BOTTOM | Graphics.RIGHT, 1);

        break;  
      }

      // Text pages: element i shows page text menuTextBase + i, and the base advances by 5 per
      // page in updateMenu.
      case 3:
      {
        fonts.print (g, 0, -1, 8, Graphics.BOTTOM | Graphics.RIGHT, 1);

        for (int i = 0; i < menuItemY.length; i++)
        {
          menuElementBitmap.draw(g,1,menuItemY[i]);

          fonts.print (g, 0, menuItemY[i] + 16, i + menuTextBase, Graphics.HCENTER, 1);
        }
        break;  
      }
    }
  }  

  /*******************************************************************************************
  * Method         : exit
  * Description    : game cleanup when exiting
  *******************************************************************************************/
  void exit ()
  {
    // Cleanup works from any scene: each release step checks its own fields for null before use
    // where needed.
    finishSplash();
    // The menu is released whether it is loaded or not, so exit runs from any scene.
    releaseMenuAssets();
    releaseLevelAssets();
    // world and fonts are deleted last, after releaseLevelAssets has used world.
    runGarbageCollector();

    random = null;

    fonts.delete();
    fonts = null;

    world.delete();
    world = null;

    System.gc();
  }

  /*******************************************************************************************
  * Method         : gameCycle
  * Description    : updates the current scene and repaints the screen
  * Returns        : false when the game should stop
  *******************************************************************************************/
  boolean gameCycle ()
  {
    // An update returns false only when a stage fails to load or the exit entry is chosen, and
    // that ends the loop.
    switch (scene)
    {
      case 0:
        if (!updateSplash())
        {
          return false;
        }
        break;
      case 1:
        if (!updateMenu())
        {
          return false;
        }
        break;
      case 2:
        if (!updateGame())
        {
          return false;
        }
        break;
    }

    // display buffer
    repaint();
    // serviceRepaints makes the requested paint finish before the next tick starts, so updates
    // never change fields while a frame is being drawn.
    serviceRepaints();

    return true;
  }

  // collision response while playing the cat
  private void updateCat()
  {
    // Collision response for the cat. It reads HandlerWorld._collisions, filled by the
    // testCollision call just before, and rewrites moveDx and moveDy so the move ends flush with
    // the surface hit. COL_BLK is a blocking contact: 1 and 4 push the cat back, and 2 skips all
    // other handling.
    if (inAir)
    {
      // In the air the cat can always steer sideways. Contacts checked below may turn this off
      // again.
      canMoveHorizontal = true;
    }

    if (HandlerWorld._collisions[HandlerWorld.COL_BLK] == 4)
    {
      canMoveHorizontal = false;
      if (facingLeft)
      {
        moveDx = 5;
      }
      else
      {
        moveDx = -5;
      }
    }

    // For example, facing left gives moveDx = 5, so the cat is pushed 5 pixels back to the right,
    // away from the way it faces.
    if (HandlerWorld._collisions[HandlerWorld.COL_BLK] == 1)
    {
      canMoveHorizontal = false;
      if (facingLeft)
      {
        moveDx = 5;
      }
      else
      {
        moveDx = -5;
      }
      // Type 1 also stops an upward jump, while a falling cat keeps its speed.
      if (verticalSpeed < 0)
      {
        verticalSpeed = 0;
      }
    }

    if (HandlerWorld._collisions[HandlerWorld.COL_BLK] == 2)
    {
      return;
    }

    // Touching the areas reported in COL_TLE or COL_TRE lets the cat jump with the up key, or with
    // keypad 1, 2 or 3.
    if (HandlerWorld._collisions[HandlerWorld.COL_TLE] != 0 || HandlerWorld._collisions[HandlerWorld.COL_TRE] != 0)
    {
      if (Keyboard.up || Keyboard.nbrPress == 2 || Keyboard.nbrPress == 1 || Keyboard.nbrPress == 3)
      {
        // A jump starts at -13. Gravity in updateGame adds 1 per tick, so the cat rises for 13
        // ticks before it starts to fall.
        inAir = true;
        verticalSpeed = -13;
        moveDy = verticalSpeed;
      }
    }

    // floor
    if (HandlerWorld._collisions[HandlerWorld.COL_BTM] != 0)
    {
      // Standing on the floor allows walking but not vertical key movement, and it clears any
      // fall.
      inAir = false;
      verticalSpeed = 0;
      canMoveHorizontal = true;
      canMoveVertical = false;
      facingDown = false;
      facingUp = true;
      // Without a jump key the box is snapped to the floor. With one, the cat leaves the floor at
      // once with the same -13 jump.
      if (!Keyboard.up && Keyboard.nbrPress != 2 && Keyboard.nbrPress != 3 && Keyboard.nbrPress != 1)
      {
        // COL_BTM + 1 is the floor y. Subtracting the box bottom gives the distance to the floor, and
        // the +10 keeps the box sinking into the floor so the next test still reports contact. For
        // example, a floor at 100 with a box bottom at 95 gives a moveDy of 15.
        moveDy = HandlerWorld._collisions[HandlerWorld.COL_BTM + 1];
        moveDy -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
        moveDy += 10;
        // The animation follows the step direction, or the facing direction when the cat is not
        // moving.
        if (moveDx < 0)
        {
          player.setAnimation(1, 2, false);
        }
        else if (moveDx > 0)
        {
          player.setAnimation(8, 2, false);
        }
        else if (facingLeft)
        {
          player.setAnimation(0, 2, false);
        }
        else if (facingRight)
        {
          player.setAnimation(7, 2, false);
        }
      }
      else
      {
        inAir = true;
        verticalSpeed = -13;
        moveDy = verticalSpeed;
      }
    }

    // ceiling
    if (HandlerWorld._collisions[HandlerWorld.COL_TOP] != 0)
    {
      // Only the vertical step is rewritten, so sideways movement continues along the ceiling.
      inAir = true;
      // Hitting the ceiling turns the cat downward at once with speed 7 and snaps the top of the
      // box to the ceiling y in COL_TOP + 1.
      verticalSpeed = 7;
      canMoveHorizontal = true;
      canMoveVertical = false;
      moveDy = HandlerWorld._collisions[HandlerWorld.COL_TOP + 1];
      moveDy -= player.getPosY() + player.iBoxYpos;
    }

    // Wall on the left (COL_LFT). The cat clings to it, the box is snapped 5 pixels into the wall,
    // and it faces left.
    if (HandlerWorld._collisions[HandlerWorld.COL_LFT] != 0)
    {
      // The animation is switched only when the cat arrives from the air, so a cat already on the
      // wall keeps its current one.
      if (inAir)
      {
        player.setAnimation(5, 1, false);
      }
      inAir = false;
      verticalSpeed = 0;
      canMoveHorizontal = true;
      canMoveVertical = false;
      facingLeft = true;
      facingRight = false;
      // For example, a wall at 200 with the box left at 198 gives 200 - 198 - 5 = -3, moving the
      // box 3 pixels left, into the wall line.
      moveDx = HandlerWorld._collisions[HandlerWorld.COL_LFT];
      moveDx -= player.getPosX() + player.iBoxXpos;
      moveDx -= 5;
    }

    // Wall on the right (COL_RGT). This mirrors the left wall, with the box's right edge snapped 5
    // pixels into the wall.
    if (HandlerWorld._collisions[HandlerWorld.COL_RGT] != 0)
    {
      if (inAir)
      {
        player.setAnimation(6, 1, false);
      }
      inAir = false;
      verticalSpeed = 0;
      canMoveHorizontal = true;
      canMoveVertical = false;
      facingLeft = false;
      facingRight = true;
      // For example, a wall at 300 with the box right edge at 296 gives 300 - 296 + 5 = 9.
      moveDx = HandlerWorld._collisions[HandlerWorld.COL_RGT];
      moveDx -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
      moveDx += 5;
    }
  }

  /**
   * Runs first in each play tick, before world.testCollision, so the step set here is the one the
   * world tests. It also switches companions, runs the beam and the web swing, and fires the beam.
   */
  private void handleInput()
  {
    if (canMoveHorizontal)
    {
      // Keypad 1, 4 and 7 step left and 3, 6 and 9 step right, so the diagonal keys also feed the
      // vertical check below. If left and right are both held, right wins because it is assigned
      // second.
      if (Keyboard.left || Keyboard.nbrPress == 1 || Keyboard.nbrPress == 4 || Keyboard.nbrPress == 7)
      {
        moveDx = -player.getSpeedX();
      }
      if (Keyboard.right || Keyboard.nbrPress == 3 || Keyboard.nbrPress == 6 || Keyboard.nbrPress == 9)
      {
        moveDx = player.getSpeedX();
      }
    }

    if (canMoveVertical)
    {
      // Keypad 1, 2 and 3 step up and 7, 8 and 9 step down. This only takes effect while
      // canMoveVertical is true, as on the spider's walls.
      if (Keyboard.up || Keyboard.nbrPress == 1 || Keyboard.nbrPress == 2 || Keyboard.nbrPress == 3)
      {
        moveDy = -player.getSpeedY();
      }
      if (Keyboard.down || Keyboard.nbrPress == 7 || Keyboard.nbrPress == 8 || Keyboard.nbrPress == 9)
      {
        moveDy = player.getSpeedY();
      }
    }

    // switch to the previous companion
    if (Keyboard.menuLeft && maxCompanion > 0)
    {
      // The flag is cleared so one press switches only once. For example, with maxCompanion 2,
      // going back from 0 gives -1, which wraps to 2.
      Keyboard.menuLeft = false;
      if (--selectedCompanion < 0)
      {
        selectedCompanion = maxCompanion;
      }
      // All three sprites are moved to the current spot, so whichever one becomes player appears
      // where the old one was.
      catPlayer.setPosition(player.getPosX(), player.getPosY());
      spiderPlayer.setPosition(player.getPosX(), player.getPosY());
      turtlePlayer.setPosition(player.getPosX(), player.getPosY());
      selectCompanion(selectedCompanion);
      // The meta effect is shown and restarted at each switch. The play tick then keeps it on the
      // player until it hides.
      metaSprite.setHide(false);
      metaSprite.restartAnimation(true);
    }

    // switch to the next companion
    if (Keyboard.menuRight && maxCompanion > 0)
    {
      Keyboard.menuRight = false;
      if (++selectedCompanion > maxCompanion)
      {
        selectedCompanion = 0;
      }
      catPlayer.setPosition(player.getPosX(), player.getPosY());
      spiderPlayer.setPosition(player.getPosX(), player.getPosY());
      turtlePlayer.setPosition(player.getPosX(), player.getPosY());
      selectCompanion(selectedCompanion);
      metaSprite.setHide(false);
      metaSprite.restartAnimation(true);
    }

    // A zero step keeps the previous facing, so standing still does not reset it.
    if (moveDx < 0)
    {
      facingLeft = true;
      facingRight = false;
    }
    else if (moveDx > 0)
    {
      facingLeft = false;
      facingRight = true;
    }

    if (moveDy < 0)
    {
      facingUp = true;
      facingDown = false;
    }
    else if (moveDy > 0)
    {
      facingUp = false;
      facingDown = true;
    }

    if (beamActive)
    {
      // Each tick the beam band moves down 1 pixel and thins by 2. From height 6 it goes 4, 2, 0,
      // and the next tick turns the beam off.
      if (particles[3] > 0)
      {
        particles[1]++;
        particles[3] -= 2;
        // nextInt() % 5 + 3 gives -1..7, with the sign flipped when facing right.
        shakeX = (short)(random.nextInt() % 5 + 3);
        shakeY = (short)(random.nextInt() % 2);
        if (facingRight)
        {
          shakeX = (short) -shakeX;
        }
      }
      else
      {
        beamActive = false;
        shakeX = 0;
        shakeY = 0;
        beamPower = 0;
      }
    }

    if (isSwinging)
    {
      inAir = false;
      // A new swing picks a limit in -6..6 and a period in 0..6 ticks. A limit of 0 is picked
      // again on the next tick.
      if (swingLimit == 0)
      {
        swingLimit = (short)(random.nextInt() % 7);
        swingPeriod = (short)(random.nextInt() % 4 + 3);
        swingTick = 0;
      }
      else if (swingPos == swingLimit)
      {
        // On reaching the limit, the swing reverses with half the amplitude. For example, 6
        // becomes -3, -3 becomes 1 (since -3 / 2 is -1), and 1 becomes 0, which starts a new
        // random swing.
        swingLimit = (short) -(swingLimit / 2);
      }
      else if (swingLimit < 0 && ++swingTick > swingPeriod)
      {
        // Each swing step moves the spider one pixel and sets swingTick back to 0.
        swingTick = 0;
        swingPos--;
        moveDx = -1;
      }
      else if (swingLimit > 0 && ++swingTick > swingPeriod)
      {
        swingTick = 0;
        swingPos++;
        moveDx = 1;
      }
    }
    else
    {
      // Every tick starts in the air. A collision handler clears this on contact, so gravity
      // applies only when no surface was found.
      inAir = true;
    }

    // turtle fires its beam
    if ((Keyboard.nbrPress == 5 || Keyboard.middle) && selectedCompanion == 2 && !beamActive)
    {
      // The keypad press is used up, and a new beam can fire only after the last one has faded.
      Keyboard.nbrPress = -1;
      beamActive = true;
      beamPower = 50;
      // The beam is a band 6 pixels high, 27 pixels above the player's y.
      particles[1] = (short)(player.getPosY() - 27);
      particles[3] = 6;
      // Facing right, the beam runs from the player to 10 pixels past the right edge. Facing left,
      // it starts at -10 with a width equal to the player's x, so it ends 10 pixels short of the
      // player.
      if (facingRight)
      {
        particles[0] = player.getPosX();
        particles[2] = (short)(SCREEN_WIDTH - player.getPosX() + 10);
      }
      else
      {
        particles[0] = -10;
        particles[2] = player.getPosX();
      }
    }
  }

  // reacts to the action zones of the current level
  private void handleActions()
  {
    // Runs once per play tick after the move. The world reports the action zone under the player
    // in ACT_SCT, and each stage maps zone numbers to scripted events. Most events run once,
    // guarded by the actionDone slot with the same number as the zone.
    switch (stageIndex)
    {
      case 1:
        switch (world._actions[HandlerWorld.ACT_SCT])
        {
          case 0:
            if (!actionDone[0])
            {
              actionDone[0] = true;
              dialogId = 16;
            }
            break;
          case 1:
            if (!actionDone[1])
            {
              actionDone[1] = true;
              dialogId = 17;
            }
            break;
          case 2:
            if (!actionDone[2])
            {
              actionDone[2] = true;
              dialogId = 18;
            }
            break;
          case 3:
            if (!actionDone[3])
            {
              actionDone[3] = true;
              dialogId = 19;
            }
            break;
          case 4:
            if (!actionDone[4])
            {
              actionDone[4] = true;
              dialogId = 20;
            }
            break;
          // On the first visit this shows dialog 21. Since an open dialog stops play, the cat is
          // unlocked on the first play tick after the dialog closes while the player is still in
          // the zone.
          case 5:
            if (!actionDone[5])
            {
              actionDone[5] = true;
              dialogId = 21;
              break;
            }
            // the cat joins
            if (maxCompanion < 1)
            {
              catPlayer.setPosition(player.getPosX(), player.getPosY());
              maxCompanion = 1;
              selectCompanion((byte)1);
              metaSprite.setHide(false);
              metaSprite.restartAnimation(true);
            }
            break;
          // On the first visit the current animation is saved, the turtle sprite is placed and
          // dialog 22 opens. On the next tick in the zone the animation is restored and the stage
          // moves to its end state.
          case 6:
            if (actionDone[6])
            {
              player.setAnimation(savedAnimation, 2, false);
              gameState = 4;
              break;
            }
            turtlePlayer.setPosition(player.getPosX(), player.getPosY());
            actionDone[6] = true;
            dialogId = 22;
            savedAnimation = player.getAnime();
            break;
        }
        break;
      case 2:
        switch (world._actions[HandlerWorld.ACT_SCT])
        {
          // Same two-step pattern as the cat: the dialog first, then the turtle joins and is
          // selected.
          case 0:
            if (!actionDone[0])
            {
              actionDone[0] = true;
              dialogId = 23;
              break;
            }
            // the turtle joins
            if (maxCompanion < 2)
            {
              turtlePlayer.setPosition(player.getPosX(), player.getPosY());
              maxCompanion = 2;
              selectCompanion((byte)2);
              metaSprite.setHide(false);
              metaSprite.restartAnimation(true);
            }
            break;
          case 1:
            if (!actionDone[1])
            {
              actionDone[1] = true;
              dialogId = 24;
            }
            break;
          // Checkpoint: a later respawn in this stage starts from this world position.
          case 2:
            spawnX = 1380;
            spawnY = 750;
            break;
          case 3:
            if (!actionDone[3])
            {
              actionDone[3] = true;
              collectedCount = 1;
            }
            break;
          // Text 27 is shown until the pickup from zone 3 has been made. After that, text 26 is
          // shown once and the zone is marked done.
          case 4:
            if (actionDone[4])
            {
              break;
            }
            dialogId = 27;
            if (collectedCount == 1)
            {
              actionDone[4] = true;
              dialogId = 26;
            }
            break;
          // Reaching this zone ends stage 2. updateGame's state 4 then runs the gorilla sequence,
          // starting from frameCounter 0.
          case 5:
            gameState = 4;
            shakeX = 0;
            shakeY = 0;
            frameCounter = 0;
            actionDone[5] = true;
            break;
          case 6:
            if (actionDone[6])
            {
              break;
            }
            // Ten ticks of vertical shake with sideways movement locked. The offset is nextInt() %
            // 3, so -2..2. frameCounter is then set back to 0 for other users.
            if (frameCounter++ < 10)
            {
              shakeY = (short)(random.nextInt() % 3);
              canMoveHorizontal = false;
              break;
            }
            frameCounter = 0;
            shakeY = 0;
            actionDone[6] = true;
            break;
          case 7:
            if (actionDone[7])
            {
              break;
            }
            if (frameCounter++ < 10)
            {
              // A stronger quake, -5..5 pixels for ten ticks, with both axes locked.
              shakeY = (short)(random.nextInt() % 6);
              canMoveHorizontal = false;
              canMoveVertical = false;
              break;
            }
            frameCounter = 0;
            shakeY = 0;
            actionDone[7] = true;
            break;
        }
        break;
      case 3:
        switch (world._actions[HandlerWorld.ACT_SCT])
        {
          // A timed dialog, 30 ticks, that closes by itself while play goes on.
          case 0:
            if (!actionDone[0])
            {
              dialogId = 60;
              dialogTimer = 30;
              actionDone[0] = true;
            }
            break;
          case 1:
            // Record 3 is the medal the menu reads for slot 3, so this zone awards it the first
            // time it is ever reached. The following tick opens dialog 61 and sets the checkpoint.
            if (Recorder.getRecord(3) == 0)
            {
              dialogId = 68;
              Recorder.saveRecord(3, (byte)1);
              break;
            }
            if (actionDone[1])
            {
              break;
            }
            dialogId = 61;
            spawnX = 3540;
            spawnY = -75;
            actionDone[1] = true;
            break;
          case 2:
            // open the passage in the map
            if (collectedCount == 3)
            {
              // Map cells are stored row by row, so row 21, columns 193 and 194, sit at 21 * width
              // + column. The mask keeps each cell's high byte and the OR writes new low bytes.
              world._map[21 * world._mapWdth + 193] &= 0xff00;
              world._map[21 * world._mapWdth + 194] &= 0xff00;
              world._map[21 * world._mapWdth + 193] |= 0x29;
              world._map[21 * world._mapWdth + 194] |= 0x2c;
              // Raising the count to 4 makes the edit run once. needsRedraw asks for a redraw of
              // the changed map.
              collectedCount = 4;
              needsRedraw = true;
            }
            if (!actionDone[2])
            {
              dialogId = 62;
              actionDone[2] = true;
            }
            break;
          // The animation is set according to the companion before the stage end state, whose
          // stage 3 branch waits 30 ticks and loads stage 4.
          case 3:
            if (selectedCompanion == 0)
            {
              player.setAnimation(17, 2, false);
            }
            else
            {
              player.setAnimation(0, 2, false);
            }
            gameState = 4;
            break;
          case 4:
            if (!actionDone[4])
            {
              dialogId = 63;
              dialogTimer = 30;
              actionDone[4] = true;
            }
            break;
        }
        break;
      case 4:
        switch (world._actions[HandlerWorld.ACT_SCT])
        {
          // This zone removes any active trap, so a trap zone met later can set up a new one.
          case 0:
            trapLines = null;
            System.gc();
            break;
          // Each trap zone sets up its trap only while none is active. Leaving it through a zone 0
          // clears the trap.
          case 1:
            if (trapLines == null)
            {
              trapKind = 0;
              trapPos = 960;
              trapLength = 0;
              trapMaxLength = 100;
              trapOffset = 0;
              trapPeriod = 60;
              // 128 / 60 + 2 = 4 lines, enough to cover the screen at a 60-pixel spacing while
              // they scroll. The array holds 4 shorts per line, 16 in all.
              trapCount = (short)(SCREEN_WIDTH / trapPeriod + 2);
              trapLines = new short[4 * trapCount];
              for (int i = 0; i < trapLines.length; i++)
              {
                trapLines[i] = 0;
              }
            }
            break;
          case 2:
            if (trapLines == null)
            {
              trapKind = 1;
              trapPos = 15;
              trapMaxLength = 60;
              trapLength = trapMaxLength;
              trapOffset = 0;
              // One line that wraps after crossing the 160-pixel screen height.
              trapPeriod = SCREEN_HEIGHT;
              trapCount = 1;
              trapLines = new short[4 * trapCount];
              for (int i = 0; i < trapLines.length; i++)
              {
                trapLines[i] = 0;
              }
            }
            break;
          case 3:
            if (trapLines == null)
            {
              spawnX = 105;
              spawnY = 210;
              trapKind = 2;
              trapPos = 0;
              trapMaxLength = 60;
              trapLength = trapMaxLength;
              trapOffset = SCREEN_WIDTH;
              // The line starts at the right edge and wraps once its offset drops below -60, that
              // is, once the 60-pixel line has fully left on the left side.
              trapPeriod = (short) -trapMaxLength;
              trapCount = 1;
              trapLines = new short[4 * trapCount];
              for (int i = 0; i < trapLines.length; i++)
              {
                trapLines[i] = 0;
              }
            }
            break;
          // All parameters are zero, because updateGame places this line from fixed world points
          // on each tick.
          case 4:
            if (trapLines == null)
            {
              trapKind = 3;
              trapPos = 0;
              trapMaxLength = 0;
              trapLength = 0;
              trapOffset = 0;
              trapPeriod = 0;
              trapCount = 1;
              trapLines = new short[4 * trapCount];
              for (int i = 0; i < trapLines.length; i++)
              {
                trapLines[i] = 0;
              }
              spawnX = 630;
              spawnY = 0;
            }
            break;
          case 5:
            // the enemy appears
            if (activeEnemy == null)
            {
              // The boss starts in turtle form at world 420, 90 with 300 health. activeEnemy is
              // null only before this zone, since initLevel clears it on each start.
              activeEnemy = enemyTurtle;
              activeEnemy.setAnimation(1, 2, false);
              activeEnemy.setHide(false);
              activeEnemy._posWorldX = 420;
              activeEnemy._posWorldY = 90;
              activeEnemy.setPosition(world.getScreenPtX(activeEnemy._posWorldX),
              world.getScreenPtY(activeEnemy._posWorldY));
              enemyHealth = 300;
              enemyCooldown = 0;
            }
            if (actionDone[5])
            {
              break;
            }
            // Until its dialog has played, the player cannot walk sideways. The dialog opens once
            // the player's x is no more than 60 past the enemy's.
            canMoveHorizontal = false;
            if (player.getPosX() - activeEnemy.getPosX() <= 60)
            {
              dialogId = 71;
              actionDone[5] = true;
            }
            activeEnemy.updateAnime();
            break;
        }
        break;
    }
  }

  // collision response while playing the spider
  private void updateSpider()
  {
    // hiding place
    if (HandlerWorld._collisions[HandlerWorld.COL_HID] != 0)
    {
      // A hiding spot cancels falling. Down hides only while one of the four floor animations the
      // floor branch below uses (0, 1, 17, 18) is playing. Up leaves the spot only when hidden.
      inAir = false;
      verticalSpeed = 0;
      if ((Keyboard.down || Keyboard.nbrPress == 8 || Keyboard.nbrPress == 7 || Keyboard.nbrPress == 9)
      && (player.isAnimedBy(0) || player.isAnimedBy(1) || player.isAnimedBy(17) || player.isAnimedBy(18)))
      {
        canMoveHorizontal = false;
        savedAnimation = player.getAnime();
        player.setAnimation(16, 1, true);
        isHiding = true;
      }
      else if ((Keyboard.up || Keyboard.nbrPress == 2 || Keyboard.nbrPress == 1 || Keyboard.nbrPress == 3)
      && isHiding)
      {
        Keyboard.reset();
        player.setHide(false);
        isHiding = false;
        canMoveHorizontal = true;
        player.setAnimation(savedAnimation, 1, false);
      }
      // While the hiding animation plays, all other collision handling is skipped, so the spider
      // stays in place.
      if (player.isAnimedBy(16))
      {
        return;
      }
    }

    // Blocking contacts 1 and 4 in COL_BLK stop all movement at once.
    if (HandlerWorld._collisions[HandlerWorld.COL_BLK] == 1 || HandlerWorld._collisions[HandlerWorld.COL_BLK] == 4)
    {
      verticalSpeed = 0;
      moveDx = 0;
      moveDy = 0;
    }

    // The slots COL_BLC to COL_BRE come in pairs of x and y for the corner and edge cases of the
    // spider's climb. Each case sets both move flags, because on walls and ceilings both axes are free.
    if (HandlerWorld._collisions[HandlerWorld.COL_BLC] != 0)
    {
      // Corner and edge cases are checked in the order BLC, TLC, TRC, BRC, TLE, BLE, BRE, TRE, and
      // each one returns. Only the first match is handled, and the plain floor, wall and ceiling
      // checks run only when none matched.
      isSwinging = false;
      canMoveHorizontal = true;
      canMoveVertical = true;
      inAir = false;
      verticalSpeed = 0;
      if (moveDx < 0)
      {
        // If the turning animation for this corner is already playing, the step on that axis is
        // set to 0, so the spider waits for it instead of snapping again.
        if (player.isAnimedBy(11))
        {
          moveDx = 0;
        }
        else
        {
          // For example, with the corner at x 100 and the box left at 104, moveDx = 100 - 104 - 1
          // = -5, which puts the box one pixel past the corner.
          moveDx = HandlerWorld._collisions[HandlerWorld.COL_BLC];
          moveDx -= player.getPosX() + player.iBoxXpos + 1;
          player.setAnimation(11, 2, false);
        }
      }
      else if (moveDx > 0)
      {
        moveDx = HandlerWorld._collisions[HandlerWorld.COL_BLC];
        moveDx -= player.getPosX() + player.iBoxXpos;
      }
      if (moveDy > 0)
      {
        if (player.isAnimedBy(15))
        {
          moveDy = 0;
        }
        else
        {
          // The +10 leaves the box sinking past the surface, so the next test still reports
          // contact.
          moveDy = HandlerWorld._collisions[HandlerWorld.COL_BLC + 1];
          moveDy -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
          moveDy += 10;
          player.setAnimation(15, 2, false);
        }
      }
      else if (moveDy < 0)
      {
        moveDy = HandlerWorld._collisions[HandlerWorld.COL_BLC + 1];
        moveDy -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
        moveDy--;
      }
      return;
    }

    if (HandlerWorld._collisions[HandlerWorld.COL_TLC] != 0)
    {
      canMoveHorizontal = true;
      canMoveVertical = true;
      isSwinging = false;
      inAir = false;
      verticalSpeed = 0;
      if (moveDx < 0)
      {
        if (player.isAnimedBy(14))
        {
          moveDx = 0;
        }
        else
        {
          moveDx = HandlerWorld._collisions[HandlerWorld.COL_TLC];
          moveDx -= player.getPosX() + player.iBoxXpos;
          moveDx--;
          player.setAnimation(14, 2, false);
        }
      }
      else if (moveDx > 0)
      {
        moveDx = HandlerWorld._collisions[HandlerWorld.COL_TLC];
        moveDx -= player.getPosX() + player.iBoxXpos;
        moveDx++;
      }
      if (moveDy < 0)
      {
        if (player.isAnimedBy(10))
        {
          moveDy = 0;
        }
        else
        {
          moveDy = HandlerWorld._collisions[HandlerWorld.COL_TLC + 1];
          moveDy -= player.getPosY() + player.iBoxYpos;
          moveDy--;
          player.setAnimation(10, 2, false);
        }
      }
      else if (moveDy > 0)
      {
        moveDy = HandlerWorld._collisions[HandlerWorld.COL_TLC + 1];
        moveDy -= player.getPosY() + player.iBoxYpos;
        moveDy++;
      }
      return;
    }

    if (HandlerWorld._collisions[HandlerWorld.COL_TRC] != 0)
    {
      canMoveHorizontal = true;
      canMoveVertical = true;
      isSwinging = false;
      inAir = false;
      verticalSpeed = 0;
      if (moveDx > 0)
      {
        if (player.isAnimedBy(9))
        {
          moveDx = 0;
        }
        else
        {
          moveDx = HandlerWorld._collisions[HandlerWorld.COL_TRC];
          moveDx -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
          player.setAnimation(9, 2, false);
        }
      }
      else if (moveDx < 0)
      {
        moveDx = HandlerWorld._collisions[HandlerWorld.COL_TRC];
        moveDx -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
        moveDx--;
      }
      if (moveDy < 0)
      {
        if (player.isAnimedBy(13))
        {
          moveDy = 0;
        }
        else
        {
          moveDy = HandlerWorld._collisions[HandlerWorld.COL_TRC + 1];
          moveDy -= player.getPosY() + player.iBoxYpos;
          player.setAnimation(13, 2, false);
          moveDy--;
        }
      }
      else if (moveDy > 0)
      {
        moveDy = HandlerWorld._collisions[HandlerWorld.COL_TRC + 1];
        moveDy -= player.getPosY() + player.iBoxYpos;
      }
      return;
    }

    if (HandlerWorld._collisions[HandlerWorld.COL_BRC] != 0)
    {
      canMoveHorizontal = true;
      canMoveVertical = true;
      isSwinging = false;
      inAir = false;
      verticalSpeed = 0;
      if (moveDx > 0)
      {
        if (player.isAnimedBy(12))
        {
          moveDx = 0;
        }
        else
        {
          moveDx = HandlerWorld._collisions[HandlerWorld.COL_BRC];
          moveDx -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
          player.setAnimation(12, 2, false);
        }
      }
      else if (moveDx < 0)
      {
        moveDx = HandlerWorld._collisions[HandlerWorld.COL_BRC];
        moveDx -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
        moveDx--;
      }
      if (moveDy > 0)
      {
        if (player.isAnimedBy(8))
        {
          moveDy = 0;
        }
        else
        {
          moveDy = HandlerWorld._collisions[HandlerWorld.COL_BRC + 1];
          moveDy -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
          moveDy += 5;
          player.setAnimation(8, 2, false);
        }
      }
      else if (moveDy < 0)
      {
        moveDy = HandlerWorld._collisions[HandlerWorld.COL_BRC + 1];
        moveDy -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
        moveDy--;
      }
      return;
    }

    if (HandlerWorld._collisions[HandlerWorld.COL_TLE] != 0)
    {
      canMoveHorizontal = true;
      canMoveVertical = true;
      isSwinging = false;
      inAir = false;
      verticalSpeed = 0;
      if (moveDx < 0)
      {
        if (player.isAnimedBy(8))
        {
          moveDx = 0;
        }
        else
        {
          moveDx = HandlerWorld._collisions[HandlerWorld.COL_TLE];
          moveDx -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
          moveDx += 10;
          player.setAnimation(8, 2, false);
        }
      }
      else if (moveDx > 0)
      {
        moveDx = HandlerWorld._collisions[HandlerWorld.COL_TLE];
        moveDx -= player.getPosX() + player.iBoxXpos;
        moveDx++;
        player.setAnimation(1, 2, false);
      }
      if (moveDy < 0)
      {
        if (player.isAnimedBy(12))
        {
          moveDy = 0;
        }
        else
        {
          // Climbing up round this edge also shifts the step 10 pixels sideways and 5 upward, so
          // the box ends up on the new face.
          moveDy = HandlerWorld._collisions[HandlerWorld.COL_TLE + 1];
          moveDy -= player.getPosY() + player.iBoxYpos;
          moveDy -= 5;
          moveDx += 10;
          player.setAnimation(12, 2, false);
        }
      }
      else if (moveDy > 0)
      {
        moveDy = HandlerWorld._collisions[HandlerWorld.COL_TLE + 1];
        moveDy -= player.getPosY() + player.iBoxYpos;
        moveDy++;
        player.setAnimation(23, 2, false);
      }
      else if (!player.isAnimedBy(23) && !player.isAnimedBy(12) && !player.isAnimedBy(1)
      && !player.isAnimedBy(8))
      {
        player.setAnimation(23, 2, false);
      }
      return;
    }

    if (HandlerWorld._collisions[HandlerWorld.COL_BLE] != 0)
    {
      canMoveHorizontal = true;
      canMoveVertical = true;
      isSwinging = false;
      inAir = false;
      verticalSpeed = 0;
      if (moveDx < 0)
      {
        if (player.isAnimedBy(13))
        {
          moveDx = 0;
        }
        else
        {
          moveDx = HandlerWorld._collisions[HandlerWorld.COL_BLE];
          moveDx -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
          moveDx += 10;
          player.setAnimation(13, 2, false);
        }
      }
      else if (moveDx > 0)
      {
        moveDx = HandlerWorld._collisions[HandlerWorld.COL_BLE];
        moveDx -= player.getPosX() + player.iBoxXpos;
        moveDx++;
        player.setAnimation(20, 2, false);
      }
      if (moveDy > 0)
      {
        if (player.isAnimedBy(9))
        {
          moveDy = 0;
        }
        else
        {
          moveDy = HandlerWorld._collisions[HandlerWorld.COL_BLE + 1];
          moveDy -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
          moveDy += 10;
          player.setAnimation(9, 2, false);
        }
      }
      else if (moveDy < 0)
      {
        moveDy = HandlerWorld._collisions[HandlerWorld.COL_BLE + 1];
        moveDy -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
        moveDy--;
        player.setAnimation(24, 2, false);
      }
      else if (!player.isAnimedBy(24) && !player.isAnimedBy(9) && !player.isAnimedBy(20)
      && !player.isAnimedBy(13))
      {
        player.setAnimation(24, 2, false);
      }
      return;
    }

    if (HandlerWorld._collisions[HandlerWorld.COL_BRE] != 0)
    {
      canMoveHorizontal = true;
      canMoveVertical = true;
      isSwinging = false;
      inAir = false;
      verticalSpeed = 0;
      if (moveDx > 0)
      {
        if (player.isAnimedBy(10))
        {
          moveDx = 0;
        }
        else
        {
          moveDx = HandlerWorld._collisions[HandlerWorld.COL_BRE];
          moveDx -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
          moveDx += 10;
          player.setAnimation(10, 2, false);
        }
      }
      else if (moveDx < 0)
      {
        // Moving left round this edge snaps against its x minus 15, measured from the box's left
        // side rather than its right.
        moveDx = HandlerWorld._collisions[HandlerWorld.COL_BRE] - 15;
        moveDx -= player.getPosX() + player.iBoxXpos;
        moveDx--;
        player.setAnimation(19, 2, false);
      }
      if (moveDy > 0)
      {
        if (player.isAnimedBy(14))
        {
          moveDy = 0;
        }
        else
        {
          moveDy = HandlerWorld._collisions[HandlerWorld.COL_BRE + 1];
          moveDy -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
          moveDy += 10;
          moveDx--;
          player.setAnimation(14, 2, false);
        }
      }
      else if (moveDy < 0)
      {
        moveDy = HandlerWorld._collisions[HandlerWorld.COL_BRE + 1];
        moveDy -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
        moveDy--;
        player.setAnimation(22, 2, false);
      }
      else if (!player.isAnimedBy(22) && !player.isAnimedBy(14) && !player.isAnimedBy(19)
      && !player.isAnimedBy(10))
      {
        player.setAnimation(22, 2, false);
      }
      return;
    }

    if (HandlerWorld._collisions[HandlerWorld.COL_TRE] != 0)
    {
      canMoveHorizontal = true;
      canMoveVertical = true;
      isSwinging = false;
      inAir = false;
      verticalSpeed = 0;
      if (moveDx > 0)
      {
        if (player.isAnimedBy(15))
        {
          moveDx = 0;
        }
        else
        {
          moveDx = HandlerWorld._collisions[HandlerWorld.COL_TRE];
          moveDx -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
          moveDx += 5;
          player.setAnimation(15, 2, false);
        }
      }
      else if (moveDx < 0)
      {
        moveDx = HandlerWorld._collisions[HandlerWorld.COL_TRE];
        moveDx -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
        moveDx--;
        player.setAnimation(0, 2, false);
      }
      if (moveDy < 0)
      {
        if (player.isAnimedBy(11))
        {
          moveDy = 0;
        }
        else
        {
          moveDy = HandlerWorld._collisions[HandlerWorld.COL_TRE + 1];
          moveDy -= player.getPosY() + player.iBoxYpos;
          moveDy -= 10;
          moveDx--;
          player.setAnimation(11, 2, false);
        }
      }
      else if (moveDy > 0)
      {
        moveDy = HandlerWorld._collisions[HandlerWorld.COL_TRE + 1];
        moveDy -= player.getPosY() + player.iBoxYpos;
        moveDy++;
        player.setAnimation(21, 2, false);
      }
      else if (!player.isAnimedBy(21) && !player.isAnimedBy(11) && !player.isAnimedBy(0)
      && !player.isAnimedBy(15))
      {
        player.setAnimation(11, 2, false);
      }
      return;
    }

    // floor
    if (HandlerWorld._collisions[HandlerWorld.COL_BTM] != 0)
    {
      inAir = false;
      verticalSpeed = 0;
      isSwinging = false;
      canMoveHorizontal = true;
      canMoveVertical = false;
      facingDown = false;
      facingUp = true;
      // climb up a web
      if ((Keyboard.up || Keyboard.nbrPress == 2 || Keyboard.nbrPress == 1 || Keyboard.nbrPress == 3)
      && world.spiderWebUp(player.getPosX() + player.iBoxXpos + player.iBoxWidth + 1, HandlerWorld._collisions[HandlerWorld.COL_BTM + 1])
      && world.spiderWebUp(player.getPosX() + player.iBoxXpos, HandlerWorld._collisions[HandlerWorld.COL_BTM + 1]))
      {
        // Climbing a web needs a web at both box edges at floor level: one probe is one pixel past
        // the right edge and one is at the left edge. The climb starts at -15 with steering
        // locked.
        inAir = true;
        verticalSpeed = -15;
        canMoveHorizontal = false;
        canMoveVertical = false;
        moveDx = 0;
        moveDy = -15;
        player.setAnimation(26, 2, false);
      }
      else
      {
        // The box is snapped 7 pixels into the floor so that contact persists. The animation
        // follows the step, or the facing when still.
        moveDy = HandlerWorld._collisions[HandlerWorld.COL_BTM + 1];
        moveDy -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
        moveDy += 7;
        if (moveDx < 0)
        {
          player.setAnimation(0, 2, false);
        }
        else if (moveDx > 0)
        {
          player.setAnimation(1, 2, false);
        }
        else if (facingLeft)
        {
          player.setAnimation(17, 2, false);
        }
        else if (facingRight)
        {
          player.setAnimation(18, 2, false);
        }
      }
    }

    if (HandlerWorld._collisions[HandlerWorld.COL_LFT] != 0)
    {
      // The spider clings to walls: sideways keys are off, vertical keys are on, and the box is
      // snapped 5 pixels into the wall.
      inAir = false;
      verticalSpeed = 0;
      canMoveHorizontal = false;
      canMoveVertical = true;
      isSwinging = false;
      facingLeft = true;
      facingRight = false;
      moveDx = HandlerWorld._collisions[HandlerWorld.COL_LFT];
      moveDx -= player.getPosX() + player.iBoxXpos;
      moveDx -= 5;
      if (moveDy < 0)
      {
        player.setAnimation(5, 2, false);
      }
      else if (moveDy > 0)
      {
        player.setAnimation(4, 2, false);
      }
      else if (facingUp)
      {
        player.setAnimation(22, 2, false);
      }
      else if (facingDown)
      {
        player.setAnimation(21, 2, false);
      }
    }

    if (HandlerWorld._collisions[HandlerWorld.COL_RGT] != 0)
    {
      inAir = false;
      verticalSpeed = 0;
      canMoveHorizontal = false;
      canMoveVertical = true;
      isSwinging = false;
      facingLeft = false;
      facingRight = true;
      // For example, a wall at 300 with the box right edge at 296 gives 300 - 296 + 5 = 9.
      moveDx = HandlerWorld._collisions[HandlerWorld.COL_RGT] - (player.getPosX() + player.iBoxXpos + player.iBoxWidth) + 5;
      if (moveDy < 0)
      {
        player.setAnimation(7, 2, false);
      }
      else if (moveDy > 0)
      {
        player.setAnimation(6, 2, false);
      }
      else if (facingUp)
      {
        player.setAnimation(24, 2, false);
      }
      else if (facingDown)
      {
        player.setAnimation(23, 2, false);
      }
    }

    // ceiling
    if (HandlerWorld._collisions[HandlerWorld.COL_TOP] != 0)
    {
      inAir = false;
      verticalSpeed = 0;
      canMoveHorizontal = true;
      canMoveVertical = false;
      isSwinging = false;
      facingUp = false;
      facingDown = true;
      if (!Keyboard.down && Keyboard.nbrPress != 8 && Keyboard.nbrPress != 7 && Keyboard.nbrPress != 9)
      {
        // The box top is snapped 5 pixels above the ceiling line, so the spider stays attached
        // while walking.
        moveDy = HandlerWorld._collisions[HandlerWorld.COL_TOP + 1];
        moveDy -= player.getPosY() + player.iBoxYpos;
        moveDy -= 5;
        if (moveDx < 0)
        {
          player.setAnimation(2, 2, false);
        }
        else if (moveDx > 0)
        {
          player.setAnimation(3, 2, false);
        }
        else if (facingLeft)
        {
          player.setAnimation(19, 2, false);
        }
        else if (facingRight)
        {
          player.setAnimation(20, 2, false);
        }
      }
      else
      {
        // drop down on a web
        isSwinging = true;
        // Holding down on a ceiling drops onto a web. world.spiderWebDown is given the spider's x
        // and the ceiling y, and the anchor is then read back from world._fixPtX and _fixPtY. The
        // step puts the box top one pixel below the anchor.
        canMoveHorizontal = false;
        canMoveVertical = true;
        player.setAnimation(9, 2, false);
        world.spiderWebDown(player.getPosX(), HandlerWorld._collisions[HandlerWorld.COL_TOP + 1]);
        webPixelX = world.getScreenPtX(world._fixPtX);
        webPixelY = world.getScreenPtY(world._fixPtY);
        moveDx = 0;
        moveDy = webPixelY - (player.getPosY() + player.iBoxYpos) + 1;
      }
    }
  }

  // collision response while playing the turtle
  private void updateTurtle()
  {
    // The turtle stops dead on blocking types 1 and 4 and loses any upward speed. It does not
    // climb and does not get pushed back.
    if (HandlerWorld._collisions[HandlerWorld.COL_BLK] == 1 || HandlerWorld._collisions[HandlerWorld.COL_BLK] == 4)
    {
      moveDx = 0;
      canMoveHorizontal = false;
      if (verticalSpeed < 0)
      {
        verticalSpeed = 0;
      }
    }

    if (HandlerWorld._collisions[HandlerWorld.COL_BLK] == 2)
    {
      return;
    }

    // A ceiling only turns the turtle downward at speed 7. Unlike the cat, it is not snapped.
    if (HandlerWorld._collisions[HandlerWorld.COL_TOP] != 0)
    {
      inAir = true;
      verticalSpeed = 7;
    }

    // floor
    if (HandlerWorld._collisions[HandlerWorld.COL_BTM] != 0)
    {
      // frameCounter is the landing shake countdown here, shaking by -2..2 per floor tick. It is
      // read before a new landing sets it, so the shake starts on the next floor tick.
      if (frameCounter > 0)
      {
        frameCounter--;
        shakeY = (short)(random.nextInt() % 3);
      }
      else
      {
        shakeY = 0;
      }
      // a hard landing shakes the screen
      if (verticalSpeed > 5)
      {
        // A landing faster than 5 starts 10 ticks of shake.
        frameCounter = 10;
      }
      canMoveHorizontal = true;
      canMoveVertical = false;
      facingDown = false;
      facingUp = true;
      inAir = false;
      verticalSpeed = 0;
      moveDy = HandlerWorld._collisions[HandlerWorld.COL_BTM + 1];
      moveDy -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
      moveDy += 10;
      // While animation 4 or 5 plays, it is left to finish instead of being replaced by a walk or
      // stand animation.
      if (!player.isAnimedBy(4) && !player.isAnimedBy(5))
      {
        if (moveDx < 0)
        {
          player.setAnimation(2, 2, false);
        }
        else if (moveDx > 0)
        {
          player.setAnimation(3, 2, false);
        }
        else if (facingLeft)
        {
          player.setAnimation(0, 2, false);
        }
        else if (facingRight)
        {
          player.setAnimation(1, 2, false);
        }
      }
    }

    if (HandlerWorld._collisions[HandlerWorld.COL_LFT] != 0)
    {
      canMoveHorizontal = true;
      canMoveVertical = false;
      facingLeft = true;
      facingRight = false;
      // The turtle is stopped flush at the wall, with no 5-pixel overlap, and can still walk away
      // from it.
      moveDx = HandlerWorld._collisions[HandlerWorld.COL_LFT];
      moveDx -= player.getPosX() + player.iBoxXpos;
    }

    if (HandlerWorld._collisions[HandlerWorld.COL_RGT] != 0)
    {
      canMoveHorizontal = true;
      canMoveVertical = false;
      facingLeft = false;
      facingRight = true;
      moveDx = HandlerWorld._collisions[HandlerWorld.COL_RGT];
      moveDx -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
    }
  }

  /**
   * Must be called once before the first gameCycle. It creates the shared helpers every scene uses
   * and clears the paint flags. It returns what initAppl returns.
   */
  boolean init()
  {
    int[] fontIds = {0, 1};
    // HandlerFonts receives the screen size, the two font ids, the number of texts in a language,
    // 80, and the number of dialog portraits, 3.
    fonts = new HandlerFonts(SCREEN_WIDTH, SCREEN_HEIGHT, fontIds, 80, 3);
    random = new Random();
    // The world gets the screen size and a fixed value of 15.
    world = new HandlerWorld(SCREEN_WIDTH, SCREEN_HEIGHT, (byte)15);
    needsRedraw = false;
    showMenuExtra = false;
    reservedByte = -1;
    return initAppl();
  }

  public boolean initAppl()
  {
    // Records are prepared before the menu reads unlock and medal values from them.
    Recorder.initRecorder();
    scene = 0;
    return true;
  }

  /**
   * Sets up a stage. With firstTime true, which is what the load state passes, it allocates the
   * stage's sprites and arrays and sets the first spawn. With false, which is what the death
   * respawn passes, it reuses them and restarts from the current spawnX and spawnY. It returns
   * false if the map fails to load or the level is out of range, and that stops the game loop.
   */
  private boolean initLevel(int level, boolean firstTime)
  {
    if (firstTime)
    {
      // Companion sprites and HUD icons are created on a fresh stage load only, because
      // releaseLevelAssets drops them between stages.
      spiderPlayer = new Sprite("/gfx/spider", 3, 3, 0);
      catPlayer = new Sprite("/gfx/cat", 6, 0, 0);
      turtlePlayer = new Sprite("/gfx/turtle", 2, 0, 0);
      lifeBarBitmap = new Bitmap("/gfx/lifeBar.png", 1, 1);
      iconCat = new Bitmap("/gfx/icoCat.png", 1, 1);
      iconSpider = new Bitmap("/gfx/icoSpider.png", 1, 1);
      iconTurtle = new Bitmap("/gfx/icoTurtle.png", 1, 1);
    }
    // Reset on every start, including a respawn: no trap, no beam, full life, no pickups, and
    // dialogs waiting for keys.
    trapLines = null;
    beamActive = false;
    life = LIFE_MAX;
    collectedCount = 0;
    dialogTimer = -1;
    switch (level)
    {
      // intro in space
      case 0:
        moveDx = 0;
        moveDy = 0;
        spawnX = 0;
        spawnY = 0;
        dialogId = 0;
        dialogY = 0;
        dialogResult = 1;
        dialogPage = 1;
        frameCounter = 0;
        bgRed = 0;
        bgGreen = 0;
        bgBlue = 0;
        inAir = false;
        verticalSpeed = 0;
        maxFallSpeed = 0;
        if (firstTime)
        {
          actionCount = 0;
          actionDone = null;
          maxCompanion = 0;
          fireSprite = new Sprite("/gfx/fire", 0, 0, 0);
          metaSprite = new Sprite("/gfx/meta", 0, 0, 0);
          particles = new short[90];
          bgEarth = new Bitmap("/gfx/BGearth.png", 1, 1);
          shipBitmap = new Bitmap("/gfx/spaceship.png", 1, 1);
          shipCacheBitmap = new Bitmap("/gfx/spaceship-cache.png", 1, 1);
          gorillaSprite = null;
        }
        fireSprite.setAnimation(1, 0, false);
        metaSprite.setAnimation(1, 0, true);
        fireSprite.setHide(true);
        metaSprite.setHide(true);
        shakeX = 0;
        shakeY = 0;
        // Smoke points start at 0,0. The play tick respawns them at the bottom once they reach the
        // top.
        for (int i = 0; i < 10; i += 2)
        {
          particles[i] = 0;
          particles[i + 1] = 0;
        }
        // stars
        for (int i = 10; i < 90; i += 2)
        {
          // Math.abs of the remainder gives x in 0..127 and y in 0..159.
          particles[i] = (short) Math.abs(random.nextInt() % SCREEN_WIDTH);
          particles[i + 1] = (short) Math.abs(random.nextInt() % SCREEN_HEIGHT);
        }
        // The earth starts just below the screen, the ship just above it, and introDelay at 160,
        // so the intro's final countdown lasts 54 ticks.
        bgEarthY = SCREEN_HEIGHT;
        shipY = (short) -shipBitmap.getHeight();
        introOffset = 0;
        introDelay = SCREEN_HEIGHT;
        facingLeft = false;
        facingUp = false;
        facingRight = true;
        facingDown = false;
        canMoveHorizontal = false;
        canMoveVertical = false;
        isHiding = false;
        // selectCompanion must run before the player calls, because it is what sets the player
        // alias.
        selectCompanion((byte)0);
        player.setAnimation(25, 1, false);
        player.setPosition(PLAYER_X, -100);
        break;
      case 1:
        // The respawn spawn is 20,840. A fresh load starts lower, at 20,880, already falling at
        // 30.
        if (!world.loadMap((byte)0, firstTime, true))
        {
          return false;
        }
        spawnX = 20;
        spawnY = 840;
        moveDx = 0;
        moveDy = 0;
        dialogId = 0;
        dialogY = 0;
        dialogResult = 1;
        dialogPage = 1;
        frameCounter = 0;
        bgRed = 0;
        bgGreen = 36;
        bgBlue = 253;
        inAir = true;
        verticalSpeed = 10;
        maxFallSpeed = 30;
        if (firstTime)
        {
          particles = new short[90];
          for (int i = 10; i < 90; i += 2)
          {
            particles[i] = (short) Math.abs(random.nextInt() % SCREEN_WIDTH);
            particles[i + 1] = (short) Math.abs(random.nextInt() % SCREEN_HEIGHT);
          }
          spawnX = 20;
          spawnY = 880;
          verticalSpeed = 30;
          // Seven zones, 0 to 6, each with its own once-only flag.
          actionCount = 7;
          actionDone = new boolean[actionCount];
          maxCompanion = 0;
          explodeSprite = new Sprite("/gfx/explode", 0, 0, 0);
          metaSprite = new Sprite("/gfx/meta", 0, 0, 0);
          dustSprite = new Sprite("/gfx/dust", 0, 0, 0);
          sparksSprite = new Sprite("/gfx/sparks", 0, 0, 0);
          gorillaSprite = null;
        }
        // The world position is set before the player's screen position, which play later works
        // out from it.
        world.move(spawnX, spawnY);
        explodeSprite.setHide(true);
        explodeSprite.setAnimation(0, 1, true);
        metaSprite.setHide(true);
        metaSprite.setAnimation(0, 1, true);
        dustSprite.setAnimation(0, 1, true);
        dustSprite.setHide(true);
        sparksSprite.setHide(true);
        shakeX = 0;
        shakeY = 0;
        introOffset = 0;
        introDelay = 0;
        facingLeft = false;
        facingUp = true;
        facingRight = true;
        facingDown = false;
        canMoveHorizontal = false;
        canMoveVertical = false;
        isHiding = false;
        selectCompanion((byte)0);
        player.setAnimation(15, 1, false);
        player.setPosition(PLAYER_X, -100);
        break;
      case 2:
        if (!world.loadMap((byte)1, firstTime, true))
        {
          return false;
        }
        moveDx = 0;
        moveDy = 0;
        dialogId = 0;
        dialogY = 0;
        dialogResult = 1;
        dialogPage = 1;
        frameCounter = 0;
        bgRed = 0;
        bgGreen = 0;
        bgBlue = 0;
        inAir = true;
        verticalSpeed = 0;
        maxFallSpeed = 30;
        if (firstTime)
        {
          spawnX = 0;
          spawnY = 129;
          actionCount = 8;
          actionDone = new boolean[actionCount];
          // The cat is available from the start of stage 2, and the turtle joins through zone 0.
          maxCompanion = 1;
          explodeSprite = new Sprite("/gfx/explode", 0, 0, 0);
          metaSprite = new Sprite("/gfx/meta", 0, 0, 0);
          sparksSprite = new Sprite("/gfx/sparks", 0, 0, 0);
          // From stage 2 on, particles holds only the beam rectangle.
          particles = new short[4];
          gorillaSprite = null;
        }
        world.move(spawnX, spawnY);
        for (int i = 0; i < particles.length; i++)
        {
          particles[i] = 0;
        }
        explodeSprite.setHide(true);
        explodeSprite.setAnimation(0, 1, true);
        metaSprite.setHide(true);
        metaSprite.setAnimation(0, 1, true);
        sparksSprite.setHide(true);
        shakeX = 0;
        shakeY = 0;
        introOffset = 0;
        introDelay = 0;
        facingLeft = false;
        facingUp = true;
        facingRight = true;
        facingDown = false;
        canMoveHorizontal = false;
        canMoveVertical = false;
        isHiding = false;
        selectCompanion((byte)0);
        player.setAnimation(1, 1, false);
        // The player starts 150 pixels off the left edge, and the stage 2 intro walks it in 4
        // pixels per tick to x 64, about 54 ticks.
        player.setPosition(-150, MID_Y);
        break;
      case 3:
        // actionDone is allocated before loadMap, because the third argument reads slot 1, the
        // zone 1 checkpoint flag. A respawn after that checkpoint therefore passes true.
        if (firstTime)
        {
          actionCount = 5;
          actionDone = new boolean[actionCount];
        }
        if (!world.loadMap((byte)2, firstTime, actionDone[1]))
        {
          return false;
        }
        moveDx = 0;
        moveDy = 0;
        dialogId = 0;
        dialogY = 0;
        dialogResult = 1;
        dialogPage = 1;
        frameCounter = 0;
        bgRed = 246;
        bgGreen = 42;
        bgBlue = 1;
        inAir = true;
        verticalSpeed = 30;
        maxFallSpeed = 30;
        if (firstTime)
        {
          // The stage begins 400 pixels above the world origin, falling at 30.
          spawnX = 120;
          spawnY = -400;
          maxCompanion = 2;
          explodeSprite = new Sprite("/gfx/explode", 0, 0, 0);
          metaSprite = new Sprite("/gfx/meta", 0, 0, 0);
          particles = new short[4];
        }
        world.move(spawnX, spawnY);
        for (int i = 0; i < particles.length; i++)
        {
          particles[i] = 0;
        }
        explodeSprite.setHide(true);
        explodeSprite.setAnimation(0, 1, true);
        metaSprite.setHide(true);
        metaSprite.setAnimation(0, 1, true);
        shakeX = 0;
        shakeY = 0;
        introOffset = 0;
        introDelay = 0;
        facingLeft = false;
        facingUp = true;
        facingRight = true;
        facingDown = false;
        canMoveHorizontal = false;
        canMoveVertical = false;
        isHiding = false;
        selectCompanion((byte)1);
        player.setAnimation(1, 1, false);
        player.setPosition(-150, MID_Y);
        break;
      case 4:
        if (!world.loadMap((byte)3, firstTime, true))
        {
          return false;
        }
        moveDx = 0;
        moveDy = 0;
        dialogId = 0;
        dialogY = 0;
        dialogResult = 1;
        dialogPage = 1;
        frameCounter = 0;
        bgRed = 0;
        bgGreen = 0;
        bgBlue = 0;
        inAir = false;
        verticalSpeed = 0;
        maxFallSpeed = 30;
        // Cleared on every start, so zone 5 spawns the boss again after a respawn.
        activeEnemy = null;
        if (firstTime)
        {
          spawnX = 795;
          spawnY = 975;
          enemySpider = new Sprite("/gfx/spider", 5, 4, 0);
          enemyTurtle = new Sprite("/gfx/turtle", 3, 0, 0);
          attackBox = new int[4];
          missileBitmap = new Bitmap("/gfx/missil.png", 1, 1);
          // Three missiles at x 510, 570 and 630, all at y 30. They stay in place until the ending
          // raises them.
          missileX1 = 510;
          missileX2 = 570;
          missileX3 = 630;
          missileY3 = 30;
          missileY2 = 30;
          missileY1 = 30;
          actionCount = 6;
          actionDone = new boolean[actionCount];
          maxCompanion = 2;
          explodeSprite = new Sprite("/gfx/explode", 0, 0, 0);
          metaSprite = new Sprite("/gfx/meta", 0, 0, 0);
          particles = new short[4];
        }
        world.move(spawnX, spawnY);
        for (int i = 0; i < attackBox.length; i++)
        {
          attackBox[i] = 0;
        }
        for (int i = 0; i < particles.length; i++)
        {
          particles[i] = 0;
        }
        explodeSprite.setHide(true);
        explodeSprite.setAnimation(0, 1, true);
        metaSprite.setHide(true);
        metaSprite.setAnimation(0, 1, true);
        shakeX = 0;
        shakeY = 0;
        introOffset = 0;
        introDelay = 0;
        facingLeft = true;
        facingUp = true;
        facingRight = false;
        facingDown = false;
        canMoveHorizontal = false;
        canMoveVertical = false;
        isHiding = false;
        selectCompanion((byte)1);
        player.setAnimation(1, 1, false);
        player.setPosition(PLAYER_X, MID_Y);
        break;
      // Any level outside 0..4 fails the load, which ends the loop.
      default:
        System.out.println("Level doesn't exist");
        return false;
    }
    return true;
  }

  public void keyPressed(int keyCode)
  {
    Keyboard.keyPressed(keyCode);
  }

  public void keyReleased(int keyCode)
  {
    Keyboard.keyReleased(keyCode);
  }

  /**
   * Draws only when an update asked for it, sets the clip to the full screen, and then clears the
   * request.
   */
  public void paint(Graphics g)
  {
    if (!needsRedraw)
    {
      return;
    }
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    switch (scene)
    {
      case 0:
        paintSplash(g);
        break;
      case 1:
        paintMenu(g);
        break;
      case 2:
        paintGame(g);
        break;
    }
    needsRedraw = false;
  }

  // moves the menu items down into their places
  private void menuSlideIn(int first)
  {
    // Each element moves down 20 per tick and stops at its slot, base + i * spacing. The element
    // at first takes slot 0. The modulo assumes five elements.
    for (int i = 0; i < menuItemY.length; i++)
    {
      int index = (first + i) % 5;
      menuItemY[index] += 20;
      if (menuItemY[index] > menuBaseY + i * menuItemSpacing)
      {
        menuItemY[index] = (short)(menuBaseY + i * menuItemSpacing);
      }
    }
    // The slide-in ends when the top element reaches its slot. From the start layout (-500 for the
    // top element) that takes 26 ticks, while the lower elements land earlier.
    if (menuItemY[first] == menuBaseY)
    {
      menuAnimState = -1;
    }
    needsRedraw = true;
  }

  // moves the menu items down off the screen, returns true when done
  private boolean menuSlideOut(int first)
  {
    // The last element falls first. Each other element starts to fall only once the one after it
    // is more than 100 pixels lower, so they leave one after another from the bottom up.
    menuItemY[(first + 4) % 5] += 20;
    for (int i = 0; i < menuItemY.length - 1; i++)
    {
      int index = (first + i) % 5;
      if (menuItemY[(index + 1) % 5] - menuItemY[index] > 100)
      {
        menuItemY[index] += 20;
      }
    }
    needsRedraw = true;
    // Done once the top element is below the 160-pixel screen.
    return menuItemY[first] > SCREEN_HEIGHT;
  }

  /**
   * Scrolls one slot down. updateMenu has already decremented the cursor, so first is the element
   * that was in the bottom slot. It moves 10 per tick, passes the bottom edge, wraps to just above
   * the top, and settles in slot 0. The others move 5 per tick and stop one slot lower.
   */
  private void menuScrollUp(int first)
  {
    menuItemY[first] += 10;
    for (int i = 1; i < menuItemY.length; i++)
    {
      int index = (first + i) % 5;
      menuItemY[index] += 5;
      if (menuItemY[index] > menuBaseY + i * menuItemSpacing)
      {
        menuItemY[index] = (short)(menuBaseY + i * menuItemSpacing);
      }
    }
    if (!menuWrapped && menuItemY[first] > SCREEN_HEIGHT)
    {
      menuWrapped = true;
      menuItemY[first] = (short) -menuElementBitmap.getHeight();
    }
    else if (menuWrapped && menuItemY[first] >= menuBaseY)
    {
      menuWrapped = false;
      menuItemY[first] = (short) menuBaseY;
      menuAnimState = -1;
    }
    needsRedraw = true;
  }

  // returns true when the scroll is finished
  private boolean menuScrollDown(int first)
  {
    // The mirror of menuScrollUp: the top element rises 10 per tick, wraps from above the top to
    // the bottom edge, and settles in the last slot at base + 4 * 27 = 128. The others rise 5 per
    // tick and stop one slot higher.
    menuItemY[first] -= 10;
    for (int i = 1; i < menuItemY.length; i++)
    {
      int index = (first + i) % 5;
      menuItemY[index] -= 5;
      if (menuItemY[index] < menuBaseY + (i - 1) * menuItemSpacing)
      {
        menuItemY[index] = (short)(menuBaseY + (i - 1) * menuItemSpacing);
      }
    }
    if (!menuWrapped && menuItemY[first] < -menuElementBitmap.getHeight())
    {
      menuWrapped = true;
      menuItemY[first] = SCREEN_HEIGHT;
    }
    else if (menuWrapped && menuItemY[first] <= menuBaseY + 4 * menuItemSpacing)
    {
      // Returns true only here, after which the caller advances the cursor to the element now on
      // top.
      menuWrapped = false;
      menuItemY[first] = (short)(menuBaseY + 4 * menuItemSpacing);
      menuAnimState = -1;
      needsRedraw = true;
      return true;
    }
    needsRedraw = true;
    return false;
  }

  // 0 = spider, 1 = cat, 2 = turtle
  private void selectCompanion(byte companion)
  {
    // Each companion is chosen only if it is unlocked. Every switch cancels a web swing and sets
    // the damage factor, so leaving the spider mid-swing drops the web.
    switch (companion)
    {
      case 0:
        // maxCompanion is never below 0, so the spider can always be selected.
        if (maxCompanion < 0)
        {
          return;
        }
        selectedCompanion = 0;
        savedAnimation = 0;
        player = spiderPlayer;
        if (facingLeft)
        {
          player.setAnimation(17, 1, false);
        }
        else
        {
          player.setAnimation(18, 1, false);
        }
        player.setHide(false);
        damageFactor = 3;
        isSwinging = false;
        webPixelX = 0;
        webPixelY = 0;
        swingLimit = 0;
        swingPos = 0;
        swingPeriod = 0;
        swingTick = 0;
        break;
      case 1:
        if (maxCompanion < 1)
        {
          return;
        }
        selectedCompanion = 1;
        savedAnimation = 0;
        player = catPlayer;
        if (facingLeft)
        {
          player.setAnimation(0, 1, false);
        }
        else
        {
          player.setAnimation(7, 1, false);
        }
        player.setHide(false);
        damageFactor = 3;
        isSwinging = false;
        webPixelX = 0;
        webPixelY = 0;
        swingLimit = 0;
        swingPos = 0;
        swingPeriod = 0;
        swingTick = 0;
        break;
      case 2:
        if (maxCompanion < 2)
        {
          return;
        }
        selectedCompanion = 2;
        savedAnimation = 0;
        player = turtlePlayer;
        if (facingLeft)
        {
          player.setAnimation(0, 1, false);
        }
        else
        {
          player.setAnimation(1, 1, false);
        }
        player.setHide(false);
        damageFactor = 1;
        isSwinging = false;
        webPixelX = 0;
        webPixelY = 0;
        swingLimit = 0;
        swingPos = 0;
        swingPeriod = 0;
        swingTick = 0;
        break;
    }
  }

  /**
   * Runs one tick of the current gameState and returns false only when a stage fails to load.
   */
  private boolean updateGame()
  {
    switch (gameState)
    {
      // load level
      case 0:
        // A fresh stage load, then the intro.
        if (!initLevel(stageIndex, true))
        {
          return false;
        }
        gameState = 1;
        needsRedraw = true;
        break;
      // level intro
      case 1:
        // Keypad 0 pauses. previousGameState records the intro so that resuming comes back here.
        if (Keyboard.nbrPress == 0)
        {
          Keyboard.reset();
          previousGameState = gameState;
          gameState = 3;
          needsRedraw = true;
          return true;
        }
        switch (stageIndex)
        {
          // Stage 0 intro timeline, counted in frameCounter: 80 to 219 the earth rises and the
          // ship descends, 220 to 319 the player drops in and the earth and ship leave, 320 brings
          // dialog 12, 350 to 539 fire and colour flashes, 540 dialog 13, 560 the meta effect, 590
          // and 591 dialogs 14 and 15. After that introDelay runs out and the player falls to y
          // 175, ending the stage.
          case 0:
            needsRedraw = true;
            fireSprite.updateAnime();
            metaSprite.updateAnime();
            // smoke
            if (player.getPosY() == MID_Y)
            {
              // Each of five smoke lines rises 30 per tick. Once at or above the top, a remainder
              // of 0 from nextInt() % 2, about half the time, restarts it at the bottom at a
              // random x.
              for (int i = 0; i < 10; i += 2)
              {
                if (particles[i + 1] <= 0 && random.nextInt() % 2 == 0)
                {
                  particles[i] = (short) Math.abs(random.nextInt() % SCREEN_WIDTH);
                  particles[i + 1] = SCREEN_HEIGHT;
                }
                else
                {
                  particles[i + 1] -= 30;
                }
              }
            }
            if (dialogId != 0)
            {
              // The open dialog holds the timeline, because this branch returns before
              // frameCounter is incremented.
              if (Keyboard.validated || Keyboard.menuRight || Keyboard.nbrPress == 5)
              {
                dialogPage = dialogResult;
              }
              if (dialogResult == -1 && (Keyboard.validated || Keyboard.nbrPress == 5 || Keyboard.menuRight))
              {
                dialogId = 0;
                dialogPage = 1;
                dialogResult = 1;
              }
              Keyboard.reset();
              return true;
            }
            frameCounter++;
            if (frameCounter >= 80)
            {
              if (frameCounter < 220)
              {
                // The earth rises 1 pixel per tick while more than 15 pixels above its resting y,
                // then every other tick, until its bottom edge meets the screen bottom.
                if (bgEarthY != SCREEN_HEIGHT - bgEarth.getHeight()
                && (bgEarthY > SCREEN_HEIGHT - bgEarth.getHeight() + 15 || frameCounter % 2 == 0))
                {
                  bgEarthY--;
                }
                if (shipY != 0)
                {
                  shipY++;
                }
              }
              else if (frameCounter < 320)
              {
                // From -100 the player drops 40 per tick to -60, -20, 20 and 60, which is within
                // 40 of 80, and is then snapped to 80. After that the earth and ship move away 10
                // per tick.
                if (player.getPosY() + 40 < MID_Y)
                {
                  player.move(0, 40);
                }
                else if (player.getPosY() == MID_Y)
                {
                  bgEarthY += 10;
                  shipY -= 10;
                }
                else
                {
                  shakeX = 0;
                  shakeY = 0;
                  player.setPosition(PLAYER_X, MID_Y);
                }
              }
              else if (frameCounter == 320)
              {
                dialogId = 12;
              }
              else if (frameCounter >= 350)
              {
                if (frameCounter == 350)
                {
                  fireSprite.setPosition(player.getPosX(), player.getPosY());
                  fireSprite.restartAnimation(false);
                  fireSprite.setHide(false);
                }
                else if (frameCounter < 370)
                {
                  // Shakes here use nextInt() % n, so offsets range from -(n-1) to n-1.
                  shakeX = (short)(random.nextInt() % 3);
                  shakeY = (short)(random.nextInt() % 3);
                  bgRed += 10;
                  bgGreen += 10;
                  bgBlue += 10;
                }
                else if (frameCounter < 420)
                {
                  shakeX = (short)(random.nextInt() % 5);
                  shakeY = (short)(random.nextInt() % 5);
                  bgBlue -= 10;
                }
                else if (frameCounter == 420)
                {
                  fireSprite.setAnimation(0, 0, false);
                }
                else if (frameCounter < 470)
                {
                  shakeX = (short)(random.nextInt() % 10);
                  shakeY = (short)(random.nextInt() % 10);
                  bgGreen -= 10;
                }
                else if (frameCounter < 490)
                {
                  shakeX = (short)(random.nextInt() % 3);
                  shakeY = (short)(random.nextInt() % 3);
                  bgGreen += 10;
                  bgBlue += 10;
                }
                else if (frameCounter == 490)
                {
                  shakeX = 0;
                  shakeY = 0;
                  fireSprite.setAnimation(2, 1, true);
                }
                else if (frameCounter < 520)
                {
                  bgRed -= 10;
                  bgGreen -= 10;
                  bgBlue += 3;
                }
                else if (frameCounter < 540)
                {
                  bgRed = 0;
                  bgGreen = 36;
                  bgBlue = 253;
                }
                else if (frameCounter == 540)
                {
                  dialogId = 13;
                }
                else if (frameCounter >= 560)
                {
                  if (frameCounter == 560)
                  {
                    player.setAnimation(15, 1, false);
                    metaSprite.setPosition(player.getPosX(), player.getPosY());
                    metaSprite.setAnimation(0, 1, true);
                    metaSprite.setHide(false);
                  }
                  else if (frameCounter >= 590)
                  {
                    if (frameCounter == 590)
                    {
                      dialogId = 14;
                    }
                    else if (frameCounter == 591)
                    {
                      dialogId = 15;
                    }
                    else if (introDelay > 0)
                    {
                      // introDelay falls from 160 in steps of 3 before the player starts to fall.
                      introDelay -= 3;
                    }
                    else if (player.getPosY() < 175)
                    {
                      player.move(0, 15);
                    }
                    else
                    {
                      // State 4 in stage 0 releases the stage and loads stage 1.
                      frameCounter = 0;
                      needsRedraw = false;
                      gameState = 4;
                    }
                  }
                }
              }
            }
            // keep the background color in range
            if (bgRed > 255)
            {
              bgRed = 255;
            }
            else if (bgRed < 0)
            {
              bgRed = 0;
            }
            if (bgGreen > 255)
            {
              bgGreen = 255;
            }
            else if (bgGreen < 0)
            {
              bgGreen = 0;
            }
            if (bgBlue > 255)
            {
              bgBlue = 255;
            }
            else if (bgBlue < 0)
            {
              bgBlue = 0;
            }
            break;
          // Stage 1 landing: the player falls at verticalSpeed until it reaches the centre line.
          // It is then placed from the world position, dust appears, and the shake runs 5, 10, 15,
          // 10, 5. Play starts at tick 20.
          case 1:
            // landing
            if (player.getPosY() < MID_Y)
            {
              frameCounter = 0;
              player.move(0, verticalSpeed);
            }
            else if (frameCounter == 0)
            {
              frameCounter++;
              player.setPosition(world.getScreenPtX(world.getPosX()) + PLAYER_X,
              world.getScreenPtY(world.getPosY()) + MID_Y - 1);
              player.setAnimation(18, 2, false);
            }
            else if (frameCounter == 1)
            {
              dustSprite.restartAnimation(true);
              dustSprite.setHide(false);
              dustSprite.setPosition(player.getPosX(), player.getPosY() + 13);
              frameCounter++;
              shakeY = 5;
            }
            else if (frameCounter == 2)
            {
              frameCounter++;
              shakeY = 10;
            }
            else if (frameCounter == 3)
            {
              frameCounter++;
              shakeY = 15;
            }
            else if (frameCounter == 4)
            {
              frameCounter++;
              shakeY = 10;
            }
            else if (frameCounter == 5)
            {
              frameCounter++;
              shakeY = 5;
            }
            else
            {
              if (frameCounter >= 20)
              {
                frameCounter = 0;
                gameState = 2;
                return true;
              }
              shakeY = 0;
              frameCounter++;
            }
            dustSprite.updateAnime();
            player.updateAnime();
            needsRedraw = true;
            break;
          case 2:
            // Walks the player in from the left at 4 pixels per tick, then places it from the
            // world position and starts play.
            if (player.getPosX() < PLAYER_X)
            {
              player.move(4, 0);
            }
            else if (frameCounter == 0)
            {
              frameCounter++;
              player.setPosition(world.getScreenPtX(world.getPosX()) + PLAYER_X,
              world.getScreenPtY(world.getPosY()) + MID_Y);
              player.setAnimation(18, 2, false);
            }
            else if (frameCounter == 1)
            {
              frameCounter = 0;
              gameState = 2;
              return true;
            }
            world.updatePnjs(player.getPosX(), player.getPosY(), isHiding, beamPower, facingLeft, inAir, collectedCount);
            player.updateAnime();
            needsRedraw = true;
            break;
          // Stages 3 and 4 go straight to play.
          case 3:
            gameState = 2;
            return true;
          case 4:
            gameState = 2;
            return true;
        }
        break;
      // playing
      case 2:
      {
        // Order within a play tick: effects, dialog, input, collision test, companion handler,
        // enemy, gravity, move, traps, world update, actions, damage, then clearing the world's
        // action array. Reordering breaks the reads that depend on earlier writes.
        needsRedraw = true;
        if (Keyboard.nbrPress == 0)
        {
          Keyboard.reset();
          previousGameState = gameState;
          gameState = 3;
          return true;
        }
        if (explodeSprite != null)
        {
          explodeSprite.updateAnime();
        }
        if (fireSprite != null)
        {
          fireSprite.updateAnime();
        }
        if (dustSprite != null)
        {
          dustSprite.updateAnime();
        }
        if (sparksSprite != null)
        {
          sparksSprite.updateAnime();
        }
        // dialog requested by the world
        if (world._actions[HandlerWorld.ACT_DIA] != 0)
        {
          // A dialog the world asks for is taken over and its slot cleared, so it opens once.
          dialogId = world._actions[HandlerWorld.ACT_DIA];
          world._actions[HandlerWorld.ACT_DIA] = 0;
        }
        if (dialogId != 0)
        {
          // A key-driven dialog stops the rest of the tick, which freezes play. A timed one counts
          // down while play goes on: 30 closes it after 30 ticks.
          if (dialogTimer <= 0)
          {
            if (Keyboard.validated || Keyboard.menuRight || Keyboard.nbrPress == 5)
            {
              dialogPage = dialogResult;
              if (dialogResult == -1)
              {
                dialogTimer = -1;
                dialogId = 0;
                dialogPage = 1;
                dialogResult = 1;
              }
            }
            Keyboard.reset();
            return true;
          }
          if (--dialogTimer == 0)
          {
            dialogTimer = -1;
            dialogId = 0;
            dialogPage = 1;
            dialogResult = 1;
          }
        }
        handleInput();
        // The world tests the player's hit box shifted by the proposed step. The last argument
        // tells it the player is the spider.
        world.testCollision(player.getPosX() + moveDx + player.iBoxXpos,
        player.getPosY() + moveDy + player.iBoxYpos,
        player.getPosX() + moveDx + player.iBoxXpos + player.iBoxWidth,
        player.getPosY() + moveDy + player.iBoxYpos + player.iBoxHeight, player == spiderPlayer);
        switch (selectedCompanion)
        {
          case 0:
            updateSpider();
            break;
          case 1:
            updateCat();
            break;
          case 2:
            updateTurtle();
            break;
        }
        if (activeEnemy != null)
        {
          // The enemy AI runs in three modes: on the floor as the turtle, which walks or attacks;
          // on the ceiling as the spider, which follows the web-bound player; or idle facing the
          // player when the player is in the air.
          boolean enemyOnRight = activeEnemy.getPosX() >= player.getPosX();
          if (HandlerWorld._collisions[HandlerWorld.COL_BTM] != 0)
          {
            // At ceiling height 15 and left of x 420, the enemy first walks right.
            if (activeEnemy._posWorldY == 15 && activeEnemy._posWorldX < 420)
            {
              activeEnemy._posWorldX += activeEnemy.getSpeedX();
              if (!activeEnemy.isAnimedBy(3))
              {
                activeEnemy.setAnimation(3, 2, false);
              }
            }
            else if (activeEnemy != enemyTurtle)
            {
              enemyTurtle.setHide(false);
              enemyTurtle._posWorldX = activeEnemy._posWorldX;
              enemyTurtle._posWorldY = activeEnemy._posWorldY;
              activeEnemy.setHide(true);
              activeEnemy = enemyTurtle;
            }
            // The player's point is tested against the enemy box widened by 45 pixels on each
            // side. Outside it the enemy walks toward the player, and inside it the enemy attacks.
            if (!world.RectTouchPoint(activeEnemy.getPosX() + activeEnemy.iBoxXpos - 45,
            activeEnemy.getPosY() + activeEnemy.iBoxYpos,
            activeEnemy.getPosX() + activeEnemy.iBoxXpos + activeEnemy.iBoxWidth + 45,
            activeEnemy.getPosY() + activeEnemy.iBoxYpos + activeEnemy.iBoxHeight, player.getPosX(),
            player.getPosY()))
            {
              // walk towards the player
              attackBox[3] = 0;
              if (enemyOnRight)
              {
                activeEnemy._posWorldX -= activeEnemy.getSpeedX();
                if (!activeEnemy.isAnimedBy(2))
                {
                  activeEnemy.setAnimation(2, 2, false);
                }
              }
              else
              {
                activeEnemy._posWorldX += activeEnemy.getSpeedX();
                if (!activeEnemy.isAnimedBy(3))
                {
                  activeEnemy.setAnimation(3, 2, false);
                }
              }
            }
            else if (enemyOnRight && frameCounter == 0 && enemyCooldown == 0)
            {
              // attack to the left
              if (!activeEnemy.isAnimedBy(0))
              {
                activeEnemy.setAnimation(0, 2, false);
              }
              // The attack is a band 128 by 6, 27 pixels above the enemy, on the player's side. It
              // costs 9 life per tick for the spider or cat and 3 for the turtle.
              attackBox[0] = activeEnemy._posWorldX - 128;
              attackBox[1] = activeEnemy._posWorldY - 27;
              attackBox[2] = 128;
              attackBox[3] = 6;
              life -= 3 * damageFactor;
            }
            else if (frameCounter == 0 && enemyCooldown == 0)
            {
              // attack to the right
              if (!activeEnemy.isAnimedBy(1))
              {
                activeEnemy.setAnimation(1, 2, false);
              }
              attackBox[0] = activeEnemy._posWorldX;
              attackBox[1] = activeEnemy._posWorldY - 27;
              attackBox[2] = 128;
              attackBox[3] = 6;
              life -= 3 * damageFactor;
            }
          }
          else if (player == spiderPlayer && (HandlerWorld._collisions[HandlerWorld.COL_TOP] != 0 || isSwinging))
          {
            // the enemy turns into a spider and follows on the ceiling
            if (activeEnemy != enemySpider)
            {
              // The spider form takes over at the turtle's position and climbs 15 per tick to
              // ceiling height 15, then follows the player along the ceiling.
              enemySpider.setHide(false);
              enemySpider._posWorldX = enemyTurtle._posWorldX;
              enemySpider._posWorldY = enemyTurtle._posWorldY;
              activeEnemy.setHide(true);
              activeEnemy = enemySpider;
            }
            if (enemySpider._posWorldY != 15)
            {
              if (!activeEnemy.isAnimedBy(26))
              {
                activeEnemy.setAnimation(26, 0, false);
              }
              enemySpider._posWorldY -= 15;
            }
            else if (enemyOnRight)
            {
              activeEnemy._posWorldX -= activeEnemy.getSpeedX();
              if (!activeEnemy.isAnimedBy(2))
              {
                activeEnemy.setAnimation(2, 2, false);
              }
            }
            else
            {
              activeEnemy._posWorldX += activeEnemy.getSpeedX();
              if (!activeEnemy.isAnimedBy(3))
              {
                activeEnemy.setAnimation(3, 2, false);
              }
            }
            // When the spider form is over the player's column, the player loses the web or
            // ceiling and falls.
            if (world.RectTouchPoint(activeEnemy.getPosX() + activeEnemy.iBoxXpos, 0,
            activeEnemy.getPosX() + activeEnemy.iBoxXpos + activeEnemy.iBoxWidth, SCREEN_HEIGHT,
            player.getPosX(), player.getPosY()))
            {
              isSwinging = false;
              inAir = true;
              verticalSpeed = 0;
            }
          }
          else
          {
            attackBox[3] = 0;
            if (activeEnemy._posWorldY == 15)
            {
              if (!activeEnemy.isAnimedBy(19) && enemyOnRight)
              {
                activeEnemy.setAnimation(19, 2, false);
              }
              else if (!activeEnemy.isAnimedBy(20) && !enemyOnRight)
              {
                activeEnemy.setAnimation(20, 2, false);
              }
            }
            else if (!activeEnemy.isAnimedBy(0) && enemyOnRight)
            {
              activeEnemy.setAnimation(0, 2, false);
            }
            else if (!activeEnemy.isAnimedBy(1) && !enemyOnRight)
            {
              activeEnemy.setAnimation(1, 2, false);
            }
          }
          // The turtle form falls 15 per tick back to floor height 90. From 15 that is 5 ticks,
          // and landing starts a 40-tick attack cooldown.
          if (activeEnemy == enemyTurtle && activeEnemy._posWorldY != 90)
          {
            activeEnemy._posWorldY += 15;
            if (activeEnemy._posWorldY == 90)
            {
              enemyCooldown = 40;
            }
          }
          if (enemyCooldown > 0)
          {
            enemyCooldown--;
          }
          else
          {
            enemyCooldown = 0;
          }
          activeEnemy.setPosition(world.getScreenPtX(activeEnemy._posWorldX),
          world.getScreenPtY(activeEnemy._posWorldY));
          activeEnemy.updateAnime();
          // hit by the turtle beam
          if (particles[0] <= activeEnemy.getPosX() && particles[0] + particles[2] >= activeEnemy.getPosX() && particles[3] > 0)
          {
            // A beam hit costs 5 while the band's height is above 0, which lasts 3 ticks per
            // firing (heights 6, 4, 2). 300 health needs 61 hits, so the 21st beam ends the stage.
            enemyHealth -= 5;
            if (enemyHealth < 0)
            {
              frameCounter = 0;
              gameState = 4;
            }
          }
        }
        // gravity
        if (inAir)
        {
          // For example, a fall from rest gives steps of 1, 2, 3 and so on, reaching maxFallSpeed
          // 30 after 30 ticks.
          if (verticalSpeed < maxFallSpeed)
          {
            verticalSpeed++;
          }
          moveDy = verticalSpeed;
        }
        else
        {
          verticalSpeed = 0;
        }
        world.move(moveDx, moveDy);
        // The world holds the player's position, and the sprite is placed from it plus the fixed
        // screen anchor.
        player.setPosition(world.getScreenPtX(world.getPosX()) + PLAYER_X,
        world.getScreenPtY(world.getPosY()) + MID_Y);
        if (trapLines != null)
        {
          // Trap tests use the player's hit box in screen pixels, the same space as trapLines.
          int top = player.getPosY() + player.iBoxYpos;
          int left = player.getPosX() + player.iBoxXpos;
          int bottom = top + player.iBoxHeight;
          int right = left + player.iBoxWidth;
          switch (trapKind)
          {
            case 0:
              // The lines scroll with the player's step and, once fully grown, 4 more pixels per
              // tick. They grow 20 per tick to 100 (5 ticks) before they can kill. A line whose x
              // falls within the box sets life to 0.
              trapOffset += moveDx;
              if (trapLength == trapMaxLength)
              {
                trapOffset += 4;
                for (int i = 0; i < trapCount; i++)
                {
                  if (trapLines[i * 4] >= left && trapLines[i * 4] <= right)
                  {
                    life = 0;
                  }
                }
              }
              else
              {
                trapLength += 20;
                if (trapLength >= trapMaxLength)
                {
                  trapLength = trapMaxLength;
                }
              }
              if (trapOffset > trapPeriod)
              {
                trapOffset = 0;
              }
              // Line i sits at x = i * 60 - offset, from the screen y of world y 960 down by
              // trapLength.
              for (int i = 0; i < trapCount; i++)
              {
                short lineX = (short)(i * trapPeriod - trapOffset);
                trapLines[i * 4 + 2] = lineX;
                trapLines[i * 4 + 0] = lineX;
                short lineY = world.getScreenPtY(trapPos);
                trapLines[i * 4 + 3] = lineY;
                trapLines[i * 4 + 1] = lineY;
                trapLines[i * 4 + 3] += trapLength;
              }
              break;
            case 1:
              // The line moves down 3 per tick, against the player's vertical step. Past 160 it
              // restarts at the top on one of two sides, world x 15 or 90, picked about half the
              // time each.
              trapOffset -= moveDy;
              trapOffset += 3;
              if (trapOffset > trapPeriod)
              {
                trapOffset = 0;
                if (random.nextInt() % 2 == 0)
                {
                  trapPos = 15;
                }
                else
                {
                  trapPos = 90;
                }
              }
              trapLines[0] = trapLines[2] = world.getScreenPtX(trapPos);
              trapLines[2] += trapLength;
              trapLines[1] = trapLines[3] = trapOffset;
              // Damage applies when the line's row is inside the box's height and the line reaches
              // past the box on its side.
              if (trapLines[1] >= top && trapLines[1] <= bottom
              && (trapLines[0] <= left && trapPos == 90 || trapLines[2] >= right && trapPos == 15))
              {
                life -= 40;
              }
              break;
            case 2:
              // The line moves left 6 per tick plus the scroll and follows vertical scrolling.
              // Once fully past the left edge it restarts at x 128 on a random row from 0 to 159.
              trapOffset -= moveDx;
              trapOffset -= 6;
              if (moveDy != 0)
              {
                trapLines[1] -= moveDy;
                trapLines[3] -= moveDy;
              }
              if (trapOffset < trapPeriod)
              {
                trapLines[1] = trapLines[3] = (short)(Math.abs(random.nextInt()) % SCREEN_HEIGHT);
                trapOffset = SCREEN_WIDTH;
              }
              trapLines[0] = trapLines[2] = trapOffset;
              trapLines[2] += trapLength;
              if (trapLines[1] >= top && trapLines[1] <= bottom
              && (left >= trapLines[0] && left <= trapLines[2] || right >= trapLines[0] && right <= trapLines[2]))
              {
                life -= 40;
              }
              break;
            case 3:
              // A fixed line at world x 720 from world y 15 to 97. Touching it kills at once.
              trapLines[1] = world.getScreenPtY(15);
              trapLines[3] = world.getScreenPtY(97);
              trapLines[0] = world.getScreenPtX(720);
              trapLines[2] = world.getScreenPtX(720);
              if (trapLines[0] >= left && trapLines[0] <= right)
              {
                life = 0;
              }
              break;
          }
        }
        // The step is used up, so the next tick starts from zero input.
        moveDx = 0;
        moveDy = 0;
        // The world updates its actors with the player's state, and handleActions then reads the
        // zone the player ended in.
        world.updatePnjs(player.getPosX(), player.getPosY(), isHiding, beamPower, facingLeft, inAir, collectedCount);
        player.updateAnime();
        handleActions();
        // A visible meta effect follows the player until its animation hides it.
        if (!metaSprite.isHide())
        {
          metaSprite.setPosition(player.getPosX(), player.getPosY());
          metaSprite.updateAnime();
        }
        // cat jump animations
        if (inAir && selectedCompanion == 1)
        {
          // Airborne cat animation by speed: -5 or less, between -5 and 5, and 5 or more, with one
          // variant for each facing.
          if (verticalSpeed <= -5)
          {
            if (facingLeft)
            {
              player.setAnimation(2, 1, false);
            }
            else
            {
              player.setAnimation(9, 1, false);
            }
          }
          else if (Math.abs(verticalSpeed) < 5)
          {
            if (facingLeft)
            {
              player.setAnimation(3, 1, false);
            }
            else
            {
              player.setAnimation(10, 1, false);
            }
          }
          else if (verticalSpeed >= 5)
          {
            if (facingLeft)
            {
              player.setAnimation(4, 1, false);
            }
            else
            {
              player.setAnimation(11, 1, false);
            }
          }
        }
        // Pickups the world reports this tick are added to the counter that scripted zones test.
        collectedCount += world._actions[HandlerWorld.ACT_KEY];
        // sparksSprite exists from stage 1 on, which is where the world reports ACT_HIT.
        if (world._actions[HandlerWorld.ACT_HIT] != 0)
        {
          // ACT_HIT and ACT_DAM are damage, scaled by damageFactor. ACT_HIT also shows sparks at
          // the player.
          life -= world._actions[HandlerWorld.ACT_HIT] * damageFactor;
          sparksSprite.setAnimation(0, 1, false);
          sparksSprite.setHide(false);
          sparksSprite.setPosition(player.getPosX(), player.getPosY());
        }
        else if (sparksSprite != null)
        {
          sparksSprite.setHide(true);
        }
        if (world._actions[HandlerWorld.ACT_DAM] != 0)
        {
          life -= world._actions[HandlerWorld.ACT_DAM] * damageFactor;
        }
        // death
        if (life <= 0 || world._actions[HandlerWorld.ACT_DED] != 0)
        {
          // Life is set to 0 so the bar empties and the death text shows. The explosion plays in
          // state 4, which waits for it before a respawn.
          life = 0;
          player.setHide(true);
          if (sparksSprite != null)
          {
            sparksSprite.setHide(true);
          }
          explodeSprite.restartAnimation(true);
          explodeSprite.setPosition(player.getPosX(), player.getPosY());
          explodeSprite.setHide(false);
          gameState = 4;
        }
        // earthquake
        if (world._actions[HandlerWorld.ACT_TRE] != 0)
        {
          // ACT_TRE is an earthquake countdown kept in the world's array. The shake stops when it
          // reaches 0.
          world._actions[HandlerWorld.ACT_TRE]--;
          // The shake is nextInt() % 20 + 10, so -9..29 pixels.
          if (world._actions[HandlerWorld.ACT_TRE] == 0)
          {
            shakeY = 0;
          }
          else
          {
            shakeY = (short)(random.nextInt() % 20 + 10);
          }
        }
        // Must come last, after every read of the action array this tick, so the next tick starts
        // empty.
        world.clearAction();
        break;
      }
      // pause
      case 3:
        // The right soft key leaves to the menu through state 5. Any other press resumes the saved
        // state.
        if (Keyboard.menuRight)
        {
          Keyboard.reset();
          gameState = 5;
          return true;
        }
        if (Keyboard.pressed)
        {
          Keyboard.reset();
          gameState = previousGameState;
        }
        break;
      // level end or death
      case 4:
        // Stage end and death scripts can be paused as well.
        if (Keyboard.nbrPress == 0)
        {
          Keyboard.reset();
          previousGameState = gameState;
          gameState = 3;
          needsRedraw = true;
          return true;
        }
        needsRedraw = true;
        if (life <= 0)
        {
          explodeSprite.updateAnime();
          // While the explosion plays, the world keeps updating with the hiding argument set to
          // true.
          world.updatePnjs(player.getPosX(), player.getPosY(), true, beamPower, facingLeft, inAir, collectedCount);
          if (activeEnemy != null)
          {
            activeEnemy.updateAnime();
          }
          // respawn
          if (explodeSprite.isHide() && (Keyboard.validated || Keyboard.menuRight || Keyboard.nbrPress == 5))
          {
            Keyboard.reset();
            // The state is set to play before the restart, so a respawn skips the intro. A failed
            // load ends the loop.
            gameState = 2;
            return initLevel(stageIndex, false);
          }
          return true;
        }
        switch (stageIndex)
        {
          case 0:
            releaseLevelAssets();
            stageIndex = 1;
            gameState = 0;
            break;
          case 1:
            // Walks the player right until its box passes x 158, beyond the 128-pixel screen, then
            // loads stage 2.
            if (player.getPosX() + player.iBoxXpos < 158)
            {
              player.move(player.getSpeedX(), 0);
              player.updateAnime();
              needsRedraw = true;
              break;
            }
            needsRedraw = false;
            releaseLevelAssets();
            stageIndex = 2;
            // Record 8 is the unlock count the menu reads. It is only ever raised, so replaying an
            // earlier stage does not lock later ones.
            if (Recorder.getRecord(8) < 3)
            {
              Recorder.saveRecord(8, (byte)3);
            }
            gameState = 0;
            break;
          case 2:
            // Stage 2 ending: 50 ticks of quake with its own fall and floor snap, then the gorilla
            // appears, the view scrolls back to world x 0, dialogs 27 to 29 run by tick range, the
            // gorilla acts, the player falls, and the gorilla drops in and stage 3 loads.
            dialogId = 0;
            if (frameCounter < 50)
            {
              frameCounter++;
              dialogId = 26;
              shakeX = (short)(random.nextInt() % 3);
              shakeY = (short)(random.nextInt() % 3);
              if (inAir)
              {
                if (verticalSpeed < maxFallSpeed)
                {
                  verticalSpeed++;
                }
                if (verticalSpeed <= -5)
                {
                  player.setAnimation(2, 1, false);
                }
                else if (Math.abs(verticalSpeed) < 5)
                {
                  player.setAnimation(3, 1, false);
                }
                else if (verticalSpeed >= 5)
                {
                  player.setAnimation(4, 1, false);
                }
                world.testCollision(player.getPosX() + player.iBoxXpos,
                player.getPosY() + verticalSpeed + player.iBoxYpos,
                player.getPosX() + player.iBoxXpos + player.iBoxWidth,
                player.getPosY() + verticalSpeed + player.iBoxYpos + player.iBoxHeight,
                player == spiderPlayer);
                if (HandlerWorld._collisions[HandlerWorld.COL_BTM] != 0)
                {
                  inAir = false;
                  verticalSpeed = 0;
                  moveDy = HandlerWorld._collisions[HandlerWorld.COL_BTM + 1];
                  moveDy -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
                  moveDy += 10;
                  player.setAnimation(0, 2, false);
                }
                else
                {
                  moveDy = verticalSpeed;
                }
                world.move(0, moveDy);
                player.setPosition(world.getScreenPtX(world.getPosX()) + PLAYER_X,
                world.getScreenPtY(world.getPosY()) + MID_Y);
              }
              break;
            }
            // the gorilla appears
            if (frameCounter == 50)
            {
              // frameCounter is incremented twice here, so the sequence continues from 52.
              frameCounter++;
              gorillaSprite = new Sprite("/gfx/gorille", 9, 0, 0);
              gorillaSprite.setAnimation(5, 2, false);
              gorillaSprite.setPosition(world.getScreenPtX(38), world.getScreenPtY(465) + 8);
              gorillaSprite.setHide(false);
              frameCounter++;
              // The sequence is played as the cat, so another companion is switched to it with the
              // meta effect.
              if (selectedCompanion != 1)
              {
                metaSprite.setHide(false);
                metaSprite.restartAnimation(true);
                metaSprite.setPosition(player.getPosX(), player.getPosY());
                catPlayer.setPosition(player.getPosX(), player.getPosY());
                selectCompanion((byte)1);
              }
              player.setAnimation(1, 2, false);
              break;
            }
            if (world.getPosX() > 0)
            {
              metaSprite.setHide(true);
              gorillaSprite.updateAnime();
              player.updateAnime();
              // The world scrolls left one pixel faster than the player walks, and the gorilla is
              // placed again from its world point.
              world.move(-(player.getSpeedX() + 1), 0);
              player.move(1, 0);
              gorillaSprite.setPosition(world.getScreenPtX(38), world.getScreenPtY(465) + 8);
              break;
            }
            if (player.isAnimedBy(1))
            {
              player.setAnimation(0, 2, false);
              break;
            }
            if (gorillaSprite.isAnimedBy(1))
            {
              // Once past 222 both tests run on each tick, so frameCounter rises by 2 per tick and
              // the shake lasts 4 ticks, until 230.
              if (frameCounter++ < 222)
              {
                gorillaSprite.updateAnime();
              }
              else if (frameCounter++ < 230)
              {
                shakeY = (short)(random.nextInt() % 20 + 10);
              }
              else
              {
                shakeY = 0;
                player.setAnimation(4, 0, false);
                verticalSpeed++;
                if (verticalSpeed > maxFallSpeed)
                {
                  verticalSpeed = maxFallSpeed;
                }
                world.move(0, verticalSpeed);
                // The gorilla moves up by the same amount the world falls, which keeps it fixed in
                // the world while the view drops.
                gorillaSprite.move(0, -verticalSpeed);
                player.setPosition(player.getPosX(), world.getScreenPtY(world.getPosY()) + MID_Y);
              }
              if (player.getPosY() > 460)
              {
                gorillaSprite.setAnimation(2, 1, false);
                gorillaSprite.setPosition(player.getPosX() - 20, -300);
                player.setHide(true);
              }
              player.updateAnime();
              break;
            }
            if (gorillaSprite.isAnimedBy(2))
            {
              gorillaSprite.updateAnime();
              gorillaSprite.move(0, 30);
              // The gorilla falls 30 pixels per tick. Once below y 260, stage 3 loads and record 8
              // rises to at least 4.
              if (gorillaSprite.getPosY() > 260)
              {
                frameCounter = 0;
                releaseLevelAssets();
                stageIndex = 3;
                if (Recorder.getRecord(8) < 4)
                {
                  Recorder.saveRecord(8, (byte)4);
                }
                gameState = 0;
              }
              break;
            }
            if (player.isAnimedBy(0))
            {
              gorillaSprite.updateAnime();
              player.updateAnime();
              // Dialogs follow frameCounter: 27 until 100, 28 until 150, 29 until 200. Nothing
              // shows until 210, since dialogId is cleared at the start of each tick.
              if (frameCounter < 100)
              {
                frameCounter++;
                dialogId = 27;
                break;
              }
              if (frameCounter < 150)
              {
                frameCounter++;
                dialogId = 28;
                break;
              }
              if (frameCounter < 200)
              {
                frameCounter++;
                dialogId = 29;
                break;
              }
              if (frameCounter < 210)
              {
                frameCounter++;
                break;
              }
              gorillaSprite.setAnimation(1, 1, false);
            }
            break;
          case 3:
            player.updateAnime();
            // After 30 ticks record 8 rises to at least 5, which unlocks every stage, and stage 4
            // loads.
            if (++frameCounter > 30)
            {
              if (Recorder.getRecord(8) < 5)
              {
                Recorder.saveRecord(8, (byte)5);
              }
              frameCounter = 0;
              releaseLevelAssets();
              stageIndex = 4;
              gameState = 0;
            }
            break;
          case 4:
            activeEnemy.updateAnime();
            player.updateAnime();
            // Dialogs 72, 73 and 74 each show for 50 ticks before the final choice at tick 150.
            if (frameCounter < 50)
            {
              frameCounter++;
              dialogId = 72;
              break;
            }
            if (frameCounter < 100)
            {
              frameCounter++;
              dialogId = 73;
              break;
            }
            if (frameCounter < 150)
            {
              frameCounter++;
              dialogId = 74;
              break;
            }
            // final choice
            if (frameCounter == 150)
            {
              dialogId = 0;
              if (Keyboard.menuRight)
              {
                frameCounter = 152;
              }
              else if (Keyboard.pressed)
              {
                frameCounter = 151;
              }
              Keyboard.reset();
              break;
            }
            if (frameCounter == 151)
            {
              // The enemy is replaced by the explosion. creditsY is first used as a 30-tick delay
              // after the explosion hides.
              if (activeEnemy != explodeSprite)
              {
                activeEnemy.setHide(true);
                explodeSprite.setHide(false);
                explodeSprite.setPosition(activeEnemy.getPosX(), activeEnemy.getPosY());
                explodeSprite.setAnimation(0, 2, true);
                activeEnemy = explodeSprite;
                creditsY = 30;
                break;
              }
              if (explodeSprite.isHide() && --creditsY < 0)
              {
                // Record 10 counts finished games. Completions 1, 2, 3 and 4 each award one medal
                // record (0, 2, 4, 5) if it is not yet earned. Otherwise dialog 77 replaces 78.
                byte completions = (byte)(Recorder.getRecord(10) + 1);
                Recorder.saveRecord(10, completions);
                dialogId = 78;
                // medals
                if (Recorder.getRecord(0) == 0 && completions == 1)
                {
                  Recorder.saveRecord(0, (byte)1);
                }
                else if (Recorder.getRecord(2) == 0 && completions == 2)
                {
                  Recorder.saveRecord(2, (byte)1);
                }
                else if (Recorder.getRecord(4) == 0 && completions == 3)
                {
                  Recorder.saveRecord(4, (byte)1);
                }
                else if (Recorder.getRecord(5) == 0 && completions == 4)
                {
                  Recorder.saveRecord(5, (byte)1);
                }
                else
                {
                  dialogId = 77;
                }
                // Tick 153 is the credits view in both paintGame and this method, with the text
                // starting at the bottom edge.
                frameCounter = 153;
                creditsY = SCREEN_HEIGHT;
              }
              break;
            }
            if (frameCounter == 152)
            {
              shakeX = (short)(random.nextInt() % 5);
              // The missiles rise 5 pixels per tick one after another: the second starts once the
              // first is above the top, and the third once the second is. The credits follow when
              // the third is fully off screen.
              missileY1 -= 5;
              if (missileY1 < 0)
              {
                missileY2 -= 5;
              }
              if (missileY2 < 0)
              {
                missileY3 -= 5;
              }
              if (missileY3 < -missileBitmap.getHeight())
              {
                dialogId = 76;
                frameCounter = 153;
                creditsY = SCREEN_HEIGHT;
              }
              break;
            }
            // credits
            if (frameCounter == 153)
            {
              // The credits scroll up to y 0 and stay there until a key returns to the menu.
              if (creditsY > 0)
              {
                creditsY--;
              }
              if (Keyboard.pressed)
              {
                Keyboard.reset();
                dialogId = 0;
                frameCounter = 0;
                needsRedraw = false;
                // Leaving releases the stage. menuMode -2 reloads the menu, and needsRedraw is
                // cleared so no game frame is drawn over it.
                releaseLevelAssets();
                scene = 1;
                menuMode = -2;
              }
            }
            break;
        }
        return true;
      // back to the menu
      case 5:
        // Leaving from pause releases the level. menuMode is still -2 from releaseMenuAssets, so
        // the menu reloads. frameCounter is cleared for the text pages, as at the level's end.
        frameCounter = 0;
        releaseLevelAssets();
        scene = 1;
        return true;
    }
    return true;
  }

  /**
   * Steps through splash phases 0 to 3 and hands over to the menu once a language is chosen.
   */
  private boolean updateSplash()
  {
    switch (splashState)
    {
      case 0:
        splashBitmap = new Bitmap("/gfx/mediaplazza.png", 1, 1);
        splashTimer = 0;
        splashState = 1;
        needsRedraw = true;
        break;
      case 1:
        // The logo stays for 30 ticks, or until a key is pressed, before it is released.
        if (!Keyboard.pressed && ++splashTimer < 30)
        {
          return true;
        }
        Keyboard.reset();
        splashBitmap = null;
        System.gc();
        splashState = 2;
        break;
      case 2:
        flagsBitmap = new Bitmap("/gfx/flags.png", 2, 6);
        // Six flags are laid out with 5 pixels between them and centred vertically. For example,
        // if getHeight returns 15, the step is 20 and flagsY is (160 - 120) / 2 = 20.
        flagStepHeight = (short)(flagsBitmap.getHeight() + 5);
        flagsX = centerX(flagsBitmap.getWidth());
        flagsY = (short)((SCREEN_HEIGHT - 6 * flagStepHeight) / 2);
        flagCursor = 0;
        splashState = 3;
        needsRedraw = true;
        break;
      // language selection
      case 3:
        if (Keyboard.down)
        {
          Keyboard.reset();
          // The cursor wraps within 0..5 in both directions.
          if (++flagCursor > 5)
          {
            flagCursor = 0;
          }
          needsRedraw = true;
          break;
        }
        if (Keyboard.up)
        {
          Keyboard.reset();
          if (--flagCursor < 0)
          {
            flagCursor = 5;
          }
          needsRedraw = true;
          break;
        }
        if (!Keyboard.validated && !Keyboard.menuRight && Keyboard.nbrPress != 5)
        {
          break;
        }
        Keyboard.reset();
        // The chosen flag index selects the text language for the rest of the game.
        fonts.loadTexts(flagCursor);
        flagsBitmap = null;
        System.gc();
        scene = 1;
        return true;
    }
    return true;
  }

  /**
   * Runs one tick of the menu. It returns false only when the exit entry is chosen.
   */
  private boolean updateMenu()
  {
    switch (menuMode)
    {
      // load menu
      case -2:
      {
        // Record 8 is the unlock count written at each stage end.
        unlockedStages = Recorder.getRecord(8);
        medalBitmaps = new Bitmap[8];
        boolean allMedals = true;
        // Medals 0 to 6 are loaded for records equal to 1. Medal 7 is loaded only when all seven
        // are earned.
        for (int i = 0; i < 7; i++)
        {
          if (Recorder.getRecord(i) == 1)
          {
            medalBitmaps[i] = new Bitmap("/gfx/medal" + i + ".png", 1, 1);
          }
          else
          {
            allMedals = false;
          }
        }
        if (allMedals)
        {
          medalBitmaps[7] = new Bitmap("/gfx/medal7.png", 1, 1);
        }
        menuBackgroundBitmap = new Bitmap("/gfx/menuscreen_bg.png", 1, 1);
        menuElementBitmap = new Bitmap("/gfx/menuscreen_element.png", 1, 1);
        menuLightBitmap = new Bitmap("/gfx/menuscreen_light.png", 1, 1);
        menuItemSpacing = 27;
        menuBaseY = 20;
        menuItemY = new short[5];
        menuTextBase = 0;
        menuAnimState = 0;
        menuWrapped = false;
        menuCursor = 0;
        // The start layout puts element i at -100 * (5 - i), that is -500 to -100, so the lower
        // elements land before the top one.
        for (int i = 0; i < menuItemY.length; i++)
        {
          menuItemY[(menuCursor + i) % 5] = (short) -(100 * (menuItemY.length - i));
        }
        menuMode = -1;
        needsRedraw = true;
        break;
      }
      // main menu
      case -1:
        // The main menu reads keys only when no animation is running.
        if (menuAnimState == 0)
        {
          menuTextBase = 0;
          menuSlideIn(menuCursor);
          break;
        }
        if (menuAnimState == 1)
        {
          // Down scrolls first, and the cursor advances when the scroll finishes, wrapping after
          // 4.
          if (menuScrollDown(menuCursor))
          {
            menuCursor++;
            if (menuCursor > 4)
            {
              menuCursor = 0;
            }
          }
          break;
        }
        if (menuAnimState == 2)
        {
          menuScrollUp(menuCursor);
          break;
        }
        if (menuAnimState == 3)
        {
          if (menuSlideOut(menuCursor))
          {
            // The chosen entry becomes menuMode once its slide-out ends, and the elements are set
            // back to the start layout for the next screen.
            menuMode = menuCursor;
            menuAnimState = 0;
            for (int i = 0; i < menuItemY.length; i++)
            {
              menuItemY[i] = (short) -(100 * (menuItemY.length - i));
            }
          }
          break;
        }
        if (Keyboard.down)
        {
          Keyboard.reset();
          menuAnimState = 1;
          break;
        }
        if (Keyboard.up)
        {
          Keyboard.reset();
          menuAnimState = 2;
          // Up moves the cursor first, so menuScrollUp brings the new top element in from the
          // bottom.
          menuCursor--;
          if (menuCursor < 0)
          {
            menuCursor = 4;
          }
          break;
        }
        if (!Keyboard.validated && !Keyboard.menuRight && Keyboard.nbrPress != 5)
        {
          break;
        }
        Keyboard.reset();
        // Confirming entry 1 keeps the main menu. The other entries slide out and open their
        // screen.
        if (menuCursor == 1)
        {
          menuMode = -1;
        }
        else
        {
          menuAnimState = 3;
        }
        needsRedraw = true;
        break;
      // level selection
      case 0:
        // The second tick after a stage is confirmed: paintMenu has now shown the loading text, so
        // the scene switches to the game and the menu is freed.
        if (startLevel)
        {
          startLevel = false;
          scene = 2;
          gameState = 0;
          releaseMenuAssets();
          break;
        }
        if (menuAnimState == 0)
        {
          // Level selection uses texts 30 and up, with stageIndex as the top element.
          menuTextBase = 30;
          menuSlideIn(stageIndex);
          break;
        }
        if (menuAnimState == 1)
        {
          if (menuScrollDown(stageIndex))
          {
            stageIndex++;
            if (stageIndex >= 5)
            {
              stageIndex = 0;
            }
          }
          break;
        }
        if (menuAnimState == 2)
        {
          menuScrollUp(stageIndex);
          break;
        }
        // Sliding out returns to the main menu with both cursors back at 0.
        if (menuAnimState == 3)
        {
          if (menuSlideOut(stageIndex))
          {
            menuMode = -1;
            menuCursor = 0;
            stageIndex = 0;
            menuAnimState = 0;
            for (int i = 0; i < menuItemY.length; i++)
            {
              menuItemY[(menuCursor + i) % 5] = (short) -(100 * (menuItemY.length - i));
            }
          }
          break;
        }
        if (Keyboard.down)
        {
          Keyboard.reset();
          menuAnimState = 1;
          break;
        }
        if (Keyboard.up)
        {
          Keyboard.reset();
          menuAnimState = 2;
          stageIndex--;
          if (stageIndex < 0)
          {
            stageIndex = 4;
          }
          break;
        }
        // only unlocked stages can be started
        if (!Keyboard.validated && Keyboard.nbrPress != 5 || stageIndex - unlockedStages >= 0)
        {
          // When the stage is locked or not confirmed, only the right soft key acts, and it leaves
          // to the main menu. For example, with unlockedStages 3, stage 3 gives 3 - 3 = 0 and
          // cannot start.
          if (Keyboard.menuRight)
          {
            Keyboard.reset();
            menuAnimState = 3;
          }
          break;
        }
        Keyboard.reset();
        startLevel = true;
        needsRedraw = true;
        break;
      case 2:
        // Entry 2 waits for any confirm key and then returns to the main menu.
        if (!Keyboard.validated && !Keyboard.menuRight && Keyboard.nbrPress != 5)
        {
          break;
        }
        Keyboard.reset();
        menuMode = -1;
        menuCursor = 0;
        needsRedraw = true;
        break;
      // scrolling pages of text
      case 3:
        // Text pages: frameCounter starts the page timer, and every 100 ticks the page slides out
        // and the next one, 5 texts on, slides in.
        if (frameCounter == 0)
        {
          frameCounter++;
          menuTextBase = 35;
        }
        frameCounter++;
        if (frameCounter % 100 == 0)
        {
          menuAnimState = 3;
          if (frameCounter == 500)
          {
            // At tick 500 a confirm is forced, so the fifth automatic page change returns to the
            // main menu.
            Keyboard.validated = true;
          }
        }
        if (menuAnimState == 0)
        {
          menuSlideIn(0);
          break;
        }
        if (menuAnimState == 3)
        {
          if (menuSlideOut(0))
          {
            menuTextBase += 5;
            if (Keyboard.validated || Keyboard.menuRight || Keyboard.nbrPress == 5)
            {
              Keyboard.reset();
              frameCounter = 0;
              menuMode = -1;
              menuCursor = 0;
              menuTextBase = 0;
            }
            menuAnimState = 0;
            for (int i = 0; i < menuItemY.length; i++)
            {
              menuItemY[i] = (short) -(100 * (menuItemY.length - i));
            }
          }
          break;
        }
        // A confirm key slides the page out and returns to the main menu straight away.
        if (menuAnimState == 4)
        {
          if (menuSlideOut(0))
          {
            frameCounter = 0;
            menuMode = -1;
            menuCursor = 0;
            menuTextBase = 0;
            menuAnimState = 0;
            for (int i = 0; i < menuItemY.length; i++)
            {
              menuItemY[i] = (short) -(100 * (menuItemY.length - i));
            }
          }
          break;
        }
        if (!Keyboard.validated && !Keyboard.menuRight && Keyboard.nbrPress != 5)
        {
          break;
        }
        Keyboard.reset();
        menuAnimState = 4;
        break;
      // exit
      case 4:
        // Returning false ends the game loop.
        return false;
    }
    return true;
  }
}

/*
 * Runs a tile-based scrolling world. loadMap reads a map resource into _map (a width and height
 * header, then x, y, value triples), builds the sprite slots for that map id and sizes a view
 * buffer one tile larger than the view on each axis. move shifts the scroll position and, only
 * when the top-left tile changes, refills _tileFrames and _tileTypes from _map and spawns sprites
 * for cells whose high byte has bit 7 set. draw paints the buffer and the sprites. testCollision
 * checks a screen-space box against buffered tile types and active sprites, writing to the shared
 * static _collisions and to _actions, while updatePnjs runs each active sprite's behaviour per
 * frame and writes a sprite other than type 6 back into _map as a spawn marker once it leaves the
 * scroll area by more than 40 px. loadMap must run with reset set before any other method, because
 * it creates the arrays they index.
 */
package game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the state of one loaded map: loadMap with reset replaces the sprite slots, view buffers,
 * map array and tile sheet, clear resets the scroll and hides every sprite, and delete drops the
 * references.
 */
public class HandlerWorld
{
    /**
     * Length of _collisions: indices 0 to 23 hold twelve x,y pairs, each COL_ constant below 24
     * naming the x slot with y at the next index, and 24 to 26 are single-value flags.
     */
    public static final byte    NBR_COL         = 27;
    /**
     * testCollision stores here the top-left corner of a touched floor tile (types 1, 15, 16 and
     * 17), or the top of a type 8 sprite's box as y; later matches in the same scan overwrite
     * earlier ones.
     */
    public static final byte    COL_BTM         = 0;    // l'objet touche le bas
    /**
     * Receives the left edge and top of a type 2 tile; a later type 2 tile is recorded only while
     * this x slot still reads 0, and COL_LFT (type 3, right edge stored) and COL_TOP (type 4,
     * bottom edge stored) follow the same rule.
     */
    public static final byte    COL_RGT         = 2;    // l'objet touche le
                                                         // droite
    public static final byte    COL_LFT         = 4;    // l'objet touche le
                                                         // gauche
    public static final byte    COL_TOP         = 6;    // l'objet touche le
                                                         // haut
    public static final byte    COL_BLC         = 8;
    /**
     * Indices 8 to 22 each record one corner tile type, 5 to 12; each is set only when a single
     * corner point of that tile lies inside the tested box, and that point is what gets stored.
     */
    public static final byte    COL_TLC         = 10;
    public static final byte    COL_TRC         = 12;
    public static final byte    COL_BRC         = 14;
    public static final byte    COL_BLE         = 16;
    public static final byte    COL_TLE         = 18;
    public static final byte    COL_TRE         = 20;
    public static final byte    COL_BRE         = 22;
    public static final byte    COL_DED         = 24;
    /**
     * Flag set by testCollision: 1 for a type 14 tile or a type 5 sprite not in animation 1, 2 for
     * tile types 15 and 16, 4 for a type 1 sprite; sprites are checked after tiles, so their
     * values override.
     */
    public static final byte    COL_BLK         = 25;
    /**
     * Set to 1 when the box touches a type 17 tile, which also counts as floor.
     */
    public static final byte    COL_HID         = 26;

    /**
     * Length of _actions, one slot per ACT_ index.
     */
    public static final byte    NBR_ACT         = 7;

    /**
     * Attack counter: a type 0 sprite adds 1 each frame its attack continues with the player in
     * reach, and a type 2 sprite sets it to 1 on frame 1 of its facing animation.
     */
    public static final byte    ACT_HIT         = 0;
    /**
     * Set to 1 when the box touches a type 13 tile or a type 6 sprite.
     */
    public static final byte    ACT_DED         = 1;
    /**
     * Holds -1 after clearAction; a tile type of 64 or more sets it to the type minus 64, and a
     * hidden type 10 sprite under the box sets it to 3.
     */
    public static final byte    ACT_SCT         = 2;
    /**
     * Damage total: each frame a falling type 3 sprite lands within 5 px of the player point adds
     * 15.
     */
    public static final byte    ACT_DAM         = 3;
    /**
     * Set to 1 when the box picks up a type 4 or type 9 sprite.
     */
    public static final byte    ACT_KEY         = 4;
    /**
     * Set to 5 by the type 6 sprite when it lands or meets slot 0; while it is non-zero that
     * sprite does not speed up, and clearAction leaves it unchanged.
     */
    public static final byte    ACT_TRE         = 5;
    /**
     * Dialogue code written once per saved record: 67 or 68 after more than 15 kills, 69 when
     * records 11 to 14 are all set; clearAction leaves it unchanged.
     */
    public static final byte    ACT_DIA         = 6;

    /**
     * Static, so every instance shares one array; testCollision zeroes all 27 slots before each
     * scan, so a 0 means no contact.
     */
    public static short[]       _collisions     = new short[NBR_COL];   // collisions
                                                                         // detectee
    public short[]     _actions;                                        // descriptif de l'action que le jouer a fait

    /**
     * Tile sheet created from /gfx/tiles<id>.png by loadMap; draw paints its frames.
     */
    private Bitmap              _tiles;
    /**
     * One short per map cell, row-major with _mapWdth as stride: the high byte is the collision
     * type, with bit 7 marking a sprite spawn of type (high byte minus 0x80), and the low byte is
     * the drawn frame plus one, 0 meaning empty.
     */
    public short[]              _map;
    /**
     * Also the row stride for every index into _map.
     */
    public short                _mapWdth;         // largeur de la carte en tuile

    private short               _mapHeight;       // hauteur de la carte en tuile

    private int                 _worldWidthPx;    // largeur total de la carte en pixel

    private int                 _worldHeightPx;   // hauteur totale de la carte

    /**
     * Cell count, width times height, and the length of _map.
     */
    private short               _mapSize;

    /**
     * Number of 16-bit values after the 4-byte header, consumed three at a time; a load with reset
     * false reuses the count from the last reset load.
     */
    private int                 _entryCount;

    /**
     * Set on reset loads; testCollision saves record 11 plus this id when a type 11 sprite is
     * touched.
     */
    private byte                _mapId;

    /**
     * Source of the random animation choices and delays of type 0 sprites.
     */
    private Random              _rnd;

    /**
     * Type lookup in testCollision and updatePnjs ignores this array and sums _pnjMax from type 0
     * upward, so each type's first slot must equal the total of _pnjMax over all lower types.
     */
    private byte[]              _pnjFirst;                      // premier index de chaque type de pnj dans le tableau des pnjs actifs

    private byte[]              _pnjMax;                        // nombre maximum de pnj pour chaque type

    /**
     * spawnPnj adds 1 and refuses to spawn once the count reaches _pnjMax; the paths that free a
     * slot in updatePnjs and testCollision subtract 1.
     */
    private byte[]              _pnjCount;                      // nombre de pnj apparu dans le monde de chaque type

    /**
     * Sprite slots grouped by type in ascending type order, built per map id in loadMap; inactive
     * slots stay allocated and hidden.
     */
    private Sprite[]            _pnjs;
    /**
     * Parallel to _pnjs; only active slots are updated by updatePnjs and checked by testCollision.
     */
    private boolean[]           _pnjActive;

    private short               _viewWidthPx;                   // largeur total de la vue en px
    private short               _viewHeightPx;                  // hauteur total de la vue en px

    private short               _viewCols;                      // nombre de colonnes de tuiles afficher a l'ecran
    private short               _viewRows;                      // nombre de lignes de tuiles afficher a l'ecran
    private short               _scrollWidthPx;                 // largeur total du scroller incluant les colonnes supplementaires de tuiles
    private short               _scrollHeightPx;                // hauteur total du scroller incluant les ligne supplementaires de tuiles

    /**
     * Filled from the low byte of each cell; draw skips 0 and draws the value minus 1 as the sheet
     * frame.
     */
    private byte[][]            _tileFrames;                    // image de chaque tuile affichee
    /**
     * Collision type per buffer cell (high byte of the map cell), read by testCollision and
     * spiderWebUp; cells that just spawned a sprite hold 0.
     */
    private byte[][]            _tileTypes;                     // types de tuile

    private byte                _tileSize;                      // taille d'une tuile en pixel
    /**
     * World tile column shown at buffer column 0; with _offX it gives the scroll origin _tileX *
     * _tileSize + _offX in world px.
     */
    private short               _tileX;
    /**
     * World tile row at buffer row 0, paired with _offY.
     */
    private short               _tileY;
    /**
     * Pixel shift of the view inside tile _tileX, from 0 to _tileSize - 1, and 0 while the view is
     * pinned to an edge.
     */
    private short               _offX;
    private short               _offY;

    /**
     * World x in px of the anchor set by spiderWebDown and spiderWebUp.
     */
    public int                  _fixPtX;                        // en global
    /**
     * World y in px of the anchor, always a multiple of _tileSize.
     */
    public int                  _fixPtY;

    /**
     * Requested scroll position in world px; move adds to it without clamping and derives _tileX
     * and _offX from it, so it can drift past the map edges while the view stays pinned.
     */
    private int                 _posX;
    private int                 _posY;

    /**
     * Stores the view size in px and the tile size; _tileSize must be non-zero because later
     * methods divide by it, and no buffer exists until loadMap runs with reset set.
     */
    public HandlerWorld(short viewW, short viewH, byte tileSize)
    {
        _viewWidthPx = viewW;
        _viewHeightPx = viewH;
        _fixPtX = 0;
        _fixPtY = 0;
        _tileSize = tileSize;
    }

    /**
     * Inclusive test, so a point on an edge counts; expects rx <= rx2 and ry <= ry2, otherwise
     * nothing matches.
     */
    public boolean RectTouchPoint(int rx, int ry, int rx2, int ry2, int px, int py)
    {
        if ((rx <= px) && (rx2 >= px) && (ry <= py) && (ry2 >= py))
            return true;

        return false;
    }

    /**
     * Example: (0,0)-(10,10) and (10,5)-(20,15) touch, since 0 <= 20, 10 >= 10, 0 <= 15 and 10 >=
     * 5.
     */
    public boolean RectTouchRect(int rx1, int ry1, int rx2, int ry2, int rx3, int ry3, int rx4, int ry4)
    {
        // The two rectangles overlap when their x ranges overlap and their y ranges overlap.
        // Rectangles are inclusive, so touching edges count as contact.
        if ((rx1 <= rx4) && (rx2 >= rx3) && (ry1 <= ry4) && (ry2 >= ry3))
            return true;

        return false;
    }

    /**
     * Activates the first free slot of a type and places it at a world point; move calls it for
     * each spawn cell met while refilling the buffer.
     */
    private void spawnPnj(byte type, int worldX, int worldY)
    {
        int i;

        // At capacity the spawn is dropped, but move clears the cell's marker anyway, so that
        // spawn point does not fire again unless updatePnjs writes a marker back.
        if (_pnjCount[type] >= _pnjMax[type])
        {
            System.out.println("World Error - No more place for new pnjs " + type + " in the scroller");
            return;
        }

        // The scan starts at the type's first slot and relies on _pnjCount matching that type's
        // active slots, so that a free slot lies inside the type's range.
        i = _pnjFirst[type];
        while (_pnjActive[i])
            i++;

        _pnjs[i].restartAnimation(_pnjs[i].isAnimedOneCycle());
        _pnjs[i].setHide(false);

        _pnjs[i]._posWorldX = worldX;
        _pnjs[i]._posWorldY = worldY;
        // The screen position comes from the world point through the current scroll origin: world
        // x 96 with _tileX 5, _offX 3 and 16 px tiles lands at x 13.
        _pnjs[i].setPosition(getScreenPtX(worldX), getScreenPtY(worldY));

        _pnjActive[i] = true;
        _pnjCount[type]++;
    }

    /**
     * Joins two bytes big-endian, each taken unsigned: 0x01 and 0x2C give 300; results of 0x8000
     * and above turn negative in the short.
     */
    private short combineBytes(byte b1, byte b2)
    {
        return (short) (((b1 & 0xFF) << 8) | (b2 & 0xFF));
    }

    /**
     * Resets the scroll to the origin, zeroes every spawn count and hides and deactivates every
     * sprite; _map and the buffers are kept.
     */
    public void clear()
    {
        _tileX = 0;
        _tileY = 0;

        _offX = 0;
        _offY = 0;

        _posX = 0;
        _posY = 0;

        // The arrays are null before the first reset load, and loadMap calls clear before it
        // builds them.
        if (_pnjCount != null)
        {
            for (int i = 0; i < _pnjCount.length; i++)
                _pnjCount[i] = 0;
        }

        if (_pnjs != null)
        {
            for (int i = 0; i < _pnjs.length; i++)
            {
                _pnjActive[i] = false;
                _pnjs[i].setHide(true);
            }
        }

        // Asks the VM to collect garbage, which it may ignore.
        System.gc();
    }

    // --------------------------------------------------------------------------

    public void clearAction()
    {
        // Resets the per-frame action results; ACT_TRE and ACT_DIA keep their values.
        _actions[ACT_HIT] = 0;
        _actions[ACT_DED] = 0;
        // -1 means no scene change, since 0 is a real value (tile type 64).
        _actions[ACT_SCT] = -1;
        _actions[ACT_DAM] = 0;
        _actions[ACT_KEY] = 0;
    }

    // --------------------------------------------------------------------------

    public void delete()
    {
        // Drops references so the arrays and images can be collected; the instance needs a reset
        // load before it is used again.
        _rnd = null;
        if (_tileFrames != null)
        {
            // Row arrays are dropped one by one before the outer array.
            for (int i = 0; i < _viewRows; i++)
                _tileFrames[i] = null;
        }
        _tileFrames = null;
        _tiles = null;
        _map = null;
        if (_pnjs != null)
        {
            for (int i = 0; i < _pnjs.length; i++)
            {
                // Each sprite gets its own delete call before its slot is cleared.
                _pnjs[i].delete();
                _pnjs[i] = null;
            }
        }

        _pnjs = null;
        _pnjMax = null;
        _pnjFirst = null;
        _pnjCount = null;

        _actions = null;
    }

    // --------------------------------------------------------------------------

    public void draw(Graphics g, int x, int y)
    {
        int j;

        // Paints every buffer cell at its tile position minus the scroll offset, shifted by (x,
        // y); with 16 px tiles and _offX 5, column 2 lands at x + 27.
        for (int i = 0; i < _viewRows; i++)
        {
            for (j = 0; j < _viewCols; j++)
            {
                // Frame value 0 leaves the cell transparent; value n draws sheet frame n - 1.
                if (_tileFrames[i][j] != 0)
                    _tiles.drawFrame(g, j * _tileSize - _offX + x, i * _tileSize - _offY + y, _tileFrames[i][j] - 1);
            }
        }

        // afficher les pnjs
        for (int i = 0; i < _pnjs.length; i++)
            _pnjs[i].draw(g, x, y);
    }

    // --------------------------------------------------------------------------

    public int getPosX()
    {
        // Unclamped scroll position; see _posX.
        return _posX;
    }

    // --------------------------------------------------------------------------

    public int getPosY()
    {
        return _posY;
    }

    // --------------------------------------------------------------------------

    public short getScreenPtX(int xWorld)
    {
        // World x to screen x by subtracting the scroll origin: with 16 px tiles, _tileX 5 and
        // _offX 3, world 100 becomes 17; the result is truncated to short.
        return (short) (xWorld - _tileX * _tileSize - _offX);
    }

    // --------------------------------------------------------------------------

    public short getScreenPtY(int yWorld)
    {
        // Same conversion on the vertical axis, with _tileY and _offY.
        return (short) (yWorld - _tileY * _tileSize - _offY);
    }

    // --------------------------------------------------------------------------

    public int getWorldHeight()
    {
        return _worldHeightPx;
    }

    // --------------------------------------------------------------------------

    public boolean loadMap(byte id, boolean reset, boolean continu)
    {
        // Reads /mps/<id>.map; with reset it also rebuilds sprite slots, actions, buffers and tile
        // sheet, and with continu false it activates slot 1 far above the map. Returns false when
        // the map is smaller than the buffer, too large, or on an I/O error.
        InputStream is = null;
        byte[] buf = new byte[2];
        int i;
        short cellIndex;
        String name = "/mps/" + id + ".map";
        is = getClass().getResourceAsStream(name);

        // Remettre a zero le monde
        clear();

        // Reset loads rebuild all per-map state; a load with reset false keeps the previous sizes,
        // slots, _entryCount and arrays and only re-reads the cell values, so the map read must
        // have the same dimensions.
        if (reset)
        {
            _rnd = new Random();

            // Creation du systeme de pnjs
            _pnjFirst = new byte[12];
            // Twelve type entries, 0 to 11; every map puts type 11 in its last slot.
            _pnjMax = new byte[12];
            _pnjCount = new byte[12];
            _mapId = id;

            // Only ids 0 to 3 build sprite tables; each case lists types in ascending order, so
            // their slot ranges follow the cumulative _pnjMax totals.
            switch (_mapId)
            {
                case 0:
                    // Map 0: slots 0 and 1 type 0, slot 2 type 11.
                    _pnjFirst[0] = 0;
                    _pnjMax[0] = 2;
                    _pnjCount[0] = 0;

                    _pnjFirst[11] = 2;
                    _pnjMax[11] = 1;
                    _pnjCount[11] = 0;

                    _pnjs = new Sprite[3];
                    _pnjActive = new boolean[3];

                    // tableau de pnj
                    _pnjActive[0] = false;
                    _pnjs[0] = new Sprite("/gfx/pnj0", 4, 0, 20);
                    _pnjs[0].setAnimation(6, 10, true);
                    _pnjs[0].setHide(true);

                    _pnjActive[1] = false;
                    _pnjs[1] = new Sprite("/gfx/pnj0", 4, 0, 20);
                    _pnjs[1].setAnimation(6, 10, true);
                    _pnjs[1].setHide(true);

                    _pnjActive[2] = false;
                    _pnjs[2] = new Sprite("/gfx/teddy", 0, 0, 0);
                    _pnjs[2].setAnimation(0, 0, false);
                    _pnjs[2].setHide(true);
                    break;

                case 1:
                    // Map 1: slots 0 and 1 type 0, 2 type 1, 3 type 2, 4 to 7 type 3, 8 type 4, 9
                    // type 5, 10 type 11.
                    _pnjFirst[0] = 0;
                    _pnjFirst[1] = 2;
                    _pnjFirst[2] = 3;
                    _pnjFirst[3] = 4;
                    _pnjFirst[4] = 8;
                    _pnjFirst[5] = 9;

                    _pnjMax[0] = 2;
                    _pnjMax[1] = 1;
                    _pnjMax[2] = 1;
                    _pnjMax[3] = 4;
                    _pnjMax[4] = 1;
                    _pnjMax[5] = 1;

                    _pnjCount[0] = 0;
                    _pnjCount[1] = 0;
                    _pnjCount[2] = 0;
                    _pnjCount[3] = 0;
                    _pnjCount[4] = 0;
                    _pnjCount[5] = 0;

                    _pnjFirst[11] = 10;
                    _pnjMax[11] = 1;
                    _pnjCount[11] = 0;

                    _pnjs = new Sprite[11];
                    _pnjActive = new boolean[11];

                    // tableau de pnj
                    _pnjActive[0] = false;
                    _pnjs[0] = new Sprite("/gfx/pnj0", 4, 0, 20);
                    _pnjs[0].setAnimation(5, 10, true);
                    _pnjs[0].setHide(true);

                    _pnjActive[1] = false;
                    _pnjs[1] = new Sprite("/gfx/pnj0", 4, 0, 20);
                    _pnjs[1].setAnimation(5, 10, true);
                    _pnjs[1].setHide(true);

                    _pnjActive[2] = false;
                    _pnjs[2] = new Sprite("/gfx/pnj1", 0, 0, 20);
                    _pnjs[2].setAnimation(0, 0, false);
                    _pnjs[2].setHide(true);

                    _pnjActive[3] = false;
                    _pnjs[3] = new Sprite("/gfx/pnj2", 0, 0, 400);
                    _pnjs[3].setAnimation(0, 2, false);
                    _pnjs[3].setHide(true);

                    _pnjActive[4] = false;
                    _pnjs[4] = new Sprite("/gfx/pnj3", 3, 15, 25);
                    _pnjs[4].setAnimation(0, 2, false);
                    _pnjs[4].setHide(true);

                    _pnjActive[5] = false;
                    _pnjs[5] = new Sprite("/gfx/pnj3", 3, 15, 25);
                    _pnjs[5].setAnimation(0, 2, false);
                    _pnjs[5].setHide(true);

                    _pnjActive[6] = false;
                    _pnjs[6] = new Sprite("/gfx/pnj3", 3, 15, 25);
                    _pnjs[6].setAnimation(0, 2, false);
                    _pnjs[6].setHide(true);

                    _pnjActive[7] = false;
                    _pnjs[7] = new Sprite("/gfx/pnj3", 3, 15, 25);
                    _pnjs[7].setAnimation(0, 2, false);
                    _pnjs[7].setHide(true);

                    _pnjActive[8] = false;
                    _pnjs[8] = new Sprite("/gfx/pnj4", 0, 0, 0);
                    _pnjs[8].setAnimation(0, 2, false);
                    _pnjs[8].setHide(true);

                    _pnjActive[9] = false;
                    _pnjs[9] = new Sprite("/gfx/pnj5", 0, 0, 0);
                    _pnjs[9].setAnimation(2, 0, false);
                    _pnjs[9].setHide(true);

                    _pnjActive[10] = false;
                    _pnjs[10] = new Sprite("/gfx/teddy", 0, 0, 0);
                    _pnjs[10].setAnimation(0, 0, false);
                    _pnjs[10].setHide(true);
                    break;

                case 2:
                    // Map 2: slot 0 type 1, 1 type 6, 2 to 4 type 7, 5 to 9 type 8, 10 type 9, 11
                    // type 10, 12 type 11; type 6 also drives slots 2 to 4 as its followers in
                    // updatePnjs.
                    _pnjFirst[1] = 0;
                    _pnjFirst[6] = 1;
                    _pnjFirst[7] = 2;
                    _pnjFirst[8] = 5;
                    _pnjFirst[9] = 10;
                    _pnjFirst[10] = 11;

                    _pnjMax[1] = 1;
                    _pnjMax[6] = 1;
                    _pnjMax[7] = 3;
                    _pnjMax[8] = 5;
                    _pnjMax[9] = 1;
                    _pnjMax[10] = 1;

                    _pnjCount[1] = 0;
                    _pnjCount[6] = 0;
                    _pnjCount[7] = 0;
                    _pnjCount[8] = 0;
                    _pnjCount[9] = 0;
                    _pnjCount[10] = 0;

                    _pnjFirst[11] = 12;
                    _pnjMax[11] = 1;
                    _pnjCount[11] = 0;

                    _pnjs = new Sprite[13];
                    _pnjActive = new boolean[13];

                    // tableau de pnj
                    _pnjActive[0] = false;
                    _pnjs[0] = new Sprite("/gfx/pnj1", 0, 0, 20);
                    _pnjs[0].setAnimation(0, 0, false);
                    _pnjs[0].setHide(true);

                    // Slot 1 gets no animation or hide call here; the continu false block below
                    // sets its state.
                    _pnjs[1] = new Sprite("/gfx/gorille", 6, 0, 0);

                    _pnjActive[2] = false;
                    _pnjs[2] = new Sprite("/gfx/explode", 0, 0, 0);
                    _pnjs[2].setAnimation(0, 1, false);
                    _pnjs[2].setHide(true);

                    _pnjActive[3] = false;
                    _pnjs[3] = new Sprite("/gfx/explode", 0, 0, 0);
                    _pnjs[3].setAnimation(0, 0, false);
                    _pnjs[3].setHide(true);

                    _pnjActive[4] = false;
                    _pnjs[4] = new Sprite("/gfx/explode", 0, 0, 0);
                    _pnjs[4].setAnimation(0, 2, false);
                    _pnjs[4].setHide(true);

                    _pnjActive[5] = false;
                    _pnjs[5] = new Sprite("/gfx/friable", 0, 0, 30);
                    _pnjs[5].setAnimation(0, 0, false);
                    _pnjs[5].setHide(true);

                    _pnjActive[6] = false;
                    _pnjs[6] = new Sprite("/gfx/friable", 0, 0, 30);
                    _pnjs[6].setAnimation(0, 0, false);
                    _pnjs[6].setHide(true);

                    _pnjActive[7] = false;
                    _pnjs[7] = new Sprite("/gfx/friable", 0, 0, 30);
                    _pnjs[7].setAnimation(0, 0, false);
                    _pnjs[7].setHide(true);

                    _pnjActive[8] = false;
                    _pnjs[8] = new Sprite("/gfx/friable", 0, 0, 30);
                    _pnjs[8].setAnimation(0, 0, false);
                    _pnjs[8].setHide(true);

                    _pnjActive[9] = false;
                    _pnjs[9] = new Sprite("/gfx/friable", 0, 0, 30);
                    _pnjs[9].setAnimation(0, 0, false);
                    _pnjs[9].setHide(true);

                    _pnjActive[10] = false;
                    _pnjs[10] = new Sprite("/gfx/diamants", 0, 0, 0);
                    _pnjs[10].setAnimation(0, 0, false);
                    _pnjs[10].setHide(true);

                    _pnjActive[11] = false;
                    _pnjs[11] = new Sprite("/gfx/door2", 0, 0, 0);
                    _pnjs[11].setAnimation(1, 0, false);
                    _pnjs[11].setHide(true);

                    _pnjActive[12] = false;
                    _pnjs[12] = new Sprite("/gfx/teddy", 0, 0, 0);
                    _pnjs[12].setAnimation(0, 0, false);
                    _pnjs[12].setHide(true);
                    break;

                case 3:
                    // Map 3: a single type 11 slot.
                    _pnjFirst[11] = 0;
                    _pnjMax[11] = 1;
                    _pnjCount[11] = 0;

                    _pnjs = new Sprite[1];
                    _pnjActive = new boolean[1];

                    // tableau de pnj
                    _pnjActive[0] = false;
                    _pnjs[0] = new Sprite("/gfx/teddy", 0, 0, 0);
                    _pnjs[0].setAnimation(0, 0, false);
                    _pnjs[0].setHide(true);
                    break;
            }

            // Fresh action array; ACT_TRE and ACT_DIA start at 0 here because clearAction does not
            // set them.
            _actions = new short[NBR_ACT];
            clearAction();

            _tiles = null;
            _map = null;
            try
            {
                // Buffer size per axis is the tiles needed to cover the view plus one, so partial
                // tiles at both edges fit while scrolling: a 176 px view with 16 px tiles gives 11
                // + 1 = 12 columns, and a 170 px view gives 10 + 1 + 1 = 12.
                _viewCols = _viewRows = 0;

                if ((_viewWidthPx % _tileSize) != 0)
                    _viewCols++;
                _viewCols += 1;
                _viewCols += _viewWidthPx / _tileSize;

                if ((_viewHeightPx % _tileSize) != 0)
                    _viewRows++;
                _viewRows += 1;
                _viewRows += _viewHeightPx / _tileSize;

                // Pixel size of the buffer, used by move for edge pinning and by updatePnjs for
                // the off-screen test.
                _scrollWidthPx = (short) (_viewCols * _tileSize);
                _scrollHeightPx = (short) (_viewRows * _tileSize);

                // Charger la "carte"
                // lire la largeur en tuile de la carte
                is.read(buf);
                // Header: width then height in tiles, two big-endian bytes each.
                _mapWdth = combineBytes(buf[0], buf[1]);

                _worldWidthPx = _mapWdth * _tileSize;

                // lire la hauteur en tuile de la carte
                is.read(buf);
                _mapHeight = combineBytes(buf[0], buf[1]);

                _worldHeightPx = _mapHeight * _tileSize;

                // Refusing maps smaller than the buffer keeps move's pinned origin, _mapWdth -
                // _viewCols, from going negative.
                if ((_viewCols > _mapWdth) || (_viewRows > _mapHeight))
                {
                    System.out.println("Error scroller : the map must be bigger than the scroller");
                    is.close();
                    return false;
                }

                // compter le nombre de valeurs restantes
                _entryCount = 0;
                // Counts the remaining bytes by reading to the end, which consumes the stream,
                // hence the reopen below.
                while (is.read() != -1)
                    _entryCount++;
                is.close();
                // Byte count to 16-bit value count: 30 bytes give 15 values, that is five x, y,
                // value triples.
                _entryCount = _entryCount / 2;

                // Cell count; maps reaching Short.MAX_VALUE cells are refused.
                _mapSize = (short) (_mapWdth * _mapHeight);
                if (_mapSize >= Short.MAX_VALUE)
                {
                    System.out.println("Error scroller : map too bigger");
                    is.close();
                    return false;
                }

                // lire le contenu de la carte
                _map = new short[_mapSize];

                // Reopened at its start because counting exhausted the earlier stream; the cell
                // loop below skips the header again.
                name = "/mps/" + id + ".map";
                is = getClass().getResourceAsStream(name);

            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }

            // View buffers are sized once per reset load; move fills them.
            _tileFrames = new byte[_viewRows][_viewCols];
            _tileTypes = new byte[_viewRows][_viewCols];

            // The tile sheet is picked by map id.
            String tileName = "/gfx/tiles" + id + ".png";
            _tiles = new Bitmap(tileName, 8, 10);
        }

        // In map 2 slot 1 holds the type 6 sprite, whose air mode in updatePnjs moves it down by
        // _airSpeed each frame, starting here at 30.
        if (!continu)
        {
            _pnjActive[1] = true;
            _pnjs[1].setAnimation(3, 100, false);
            _pnjs[1].setHide(false);
            _pnjs[1].setPosition(0, 0);
            _pnjs[1]._speedX = 0;
            _pnjs[1]._speedY = 0;
            _pnjs[1]._airSpeed = 30;
            _pnjs[1]._airMod = true;
            _pnjs[1]._lookLft = true;
            _pnjs[1]._posWorldX = 6 * _tileSize;
            // -1500 px puts it far above row 0.
            _pnjs[1]._posWorldY = -1500;
        }

        try
        {
            // Skips the width and height header; the stream is fresh, either from the top of this
            // method or from the reopen above.
            is.skip(4);

            // Cells not listed in the file stay 0: empty and without collision.
            for (i = 0; i < _mapSize; i++)
                _map[i] = 0;

            // Each pass consumes one triple of 16-bit values: column, row and cell value.
            for (i = 0; i < _entryCount; i += 3)
            {
                // Lire l'indice de la tuile en X
                is.read(buf);
                cellIndex = combineBytes(buf[0], buf[1]);
                // Lire l'indice de la tuile en Y
                is.read(buf);
                // The linear index is x + y × width. For example, x = 3 and y = 2 on a 40-wide map
                // give 83. cellIndex is a short, so cells past index 32767 overflow.
                cellIndex += combineBytes(buf[0], buf[1]) * _mapWdth;
                // Lire l'indice de la tuile
                is.read(buf);
                // Stores the whole value, spawn marker included; move interprets it when the cell
                // scrolls near the view.
                _map[cellIndex] = combineBytes(buf[0], buf[1]);
            }
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        System.gc();
        return true;
    }

    // --------------------------------------------------------------------------

    public void move(int xDir, int yDir)
    {
        // Scrolls by (xDir, yDir) px, recomputes the tile origin and offset, and only when the
        // origin tile changes rebuilds both buffers from _map and spawns sprites for marker cells
        // in the buffer and in one tile around it.
        short oldTileX;
        short oldTileY;
        int begX, begY;
        int endX, endY;
        int index;
        byte cellType;

        // A zero move changes nothing, buffers included.
        if ((xDir == 0) && (yDir == 0))
            return;

        oldTileX = _tileX;
        oldTileY = _tileY;

        _posX += xDir;
        _posY += yDir;

        // Left of the map the view stays at column 0 with no offset.
        if (_posX < 0)
        {
            _tileX = 0;
            _offX = 0;
        }
        else
        {
            // Once the buffer's right edge reaches the map width, the view pins to the last full
            // buffer position: a 40-tile map with 12 buffer columns pins at column 28.
            if ((_posX + _scrollWidthPx) >= _worldWidthPx)
            {
                _tileX = (short) (_mapWdth - _viewCols);
                _offX = 0;
            }
            else
            {
                // Otherwise origin and offset come straight from the position: 37 px with 16 px
                // tiles gives tile 2, offset 5.
                _tileX = (short) (_posX / _tileSize);
                _offX = (short) (_posX % _tileSize);
            }
        }

        if (_posY < 0)
        {
            _tileY = 0;
            _offY = 0;
        }
        else
        {
            // Same pinning on the vertical axis, at _mapHeight - _viewRows.
            if ((_posY + _scrollHeightPx) > _worldHeightPx)
            {
                _tileY = (short) (_mapHeight - _viewRows);
                _offY = 0;
            }
            else
            {
                _tileY = (short) (_posY / _tileSize);
                _offY = (short) (_posY % _tileSize);
            }
        }

        // Sub-tile scrolling changes only the offsets, which draw applies, so the buffers stay
        // valid.
        if ((oldTileX == _tileX) && (oldTileY == _tileY))
            return;

        int i, j;
        // Loop bounds are relative to the origin; the -1 start and the extra end add a one-tile
        // margin wherever the map extends past the buffer, so spawn markers just outside it fire
        // before they scroll in.
        begY = begX = 0;
        endX = _viewCols;
        endY = _viewRows;

        if ((_tileX - 1) >= 0)
            begX--;
        if ((_tileY - 1) >= 0)
            begY--;

        if ((_tileX + _viewCols) < _mapWdth)
            endX++;

        if ((_tileY + _viewRows) < _mapHeight)
            endY++;

        // Index of column _tileX in the first row scanned; j is added as a column offset, and each
        // row adds _mapWdth.
        index = (short) (((_tileY + begY) * _mapWdth) + _tileX);

        for (i = begY; i < endY; i++)
        {
            for (j = begX; j < endX; j++)
            {
                // The arithmetic shift keeps the sign, so a high byte with bit 7 set gives a
                // negative type.
                cellType = (byte) (_map[index + j] >> 8);

                if (cellType < 0)
                {
                    // Example: cell 0x8305 has high byte -125, adding 128 gives sprite type 3, and
                    // the cell becomes 0x0005, so it spawns once.
                    cellType = (byte) (cellType + 128);

                    spawnPnj(cellType, (_tileX + j) * _tileSize, (i + _tileY) * _tileSize);

                    _map[index + j] = (short) (byte) (_map[index + j] & 0xFF);
                    cellType = 0;
                }

                // si c'est en bordure on ne construit
                // pas la tuile
                if ((j < 0) || (i < 0) || (j >= _viewCols) || (i >= _viewRows))
                    continue;

                // After a spawn, cellType holds the cell's new collision type, 0.
                _tileTypes[i][j] = cellType;

                // The low byte of the cell becomes the frame number.
                _tileFrames[i][j] = (byte) _map[index + j];
            }
            // Moves index to the same column in the next map row.
            index += _mapWdth;
        }
    }

    // --------------------------------------------------------------------------

    public void spiderWebDown(int posX, int posY)
    {
        // Sets the anchor from a screen point: x becomes world px, and y snaps to the top of the
        // tile row holding the point; with 16 px tiles, _tileY 10, _offY 4 and posY 30 the row is
        // 10 + 34 / 16 = 12, so _fixPtY is 192.
        _fixPtX = _tileX * _tileSize + _offX + posX;

        _fixPtY = _tileY + (_offY + posY) / _tileSize;
        _fixPtY = _fixPtY * _tileSize;
    }

    // --------------------------------------------------------------------------

    public boolean spiderWebUp(int posX, int posY)
    {
        // Looks upward from a screen point for an anchor tile in the buffer; on success it sets
        // the anchor to the point's world x and that tile's bottom edge and returns true.
        int x, y;
        int i;
        byte type;

        // posX and posY are screen coordinates; the scroll offset gives the buffer cell. The
        // search scans up to 5 rows above the point, stopping at row 0.
        x = (posX + _offX) / _tileSize;
        y = ((posY + _offY) / _tileSize) - 1;

        i = 0;
        while (((y - i) >= y - 4) && ((y - i) >= 0))
        {
            type = _tileTypes[y - i][x];

            // Types 4, 9 and 12 take the anchor; the stored y is that tile's bottom edge in world
            // px, (_tileY + row + 1) * _tileSize.
            if ((type == 4) || (type == 9) || (type == 12))
            {
                _fixPtX = _tileX * _tileSize + _offX + posX;
                _fixPtY = _tileY + y - i + 1;
                _fixPtY = _fixPtY * _tileSize;
                return true;
            }

            // Any other solid type below 64 blocks the search; 0 and types of 64 or more are
            // passed through.
            if ((type != 0) && (type < 64))
                return false;

            i++;
        }

        // Reached after five rows, or at row 0, with no anchor; a point in buffer row 0 gives y =
        // -1, and the loop never runs.
        return false;
    }

    // --------------------------------------------------------------------------

    public void testCollision(int x, int y, int endx, int endy, boolean isSpider)
    {
        // Tests a screen-space box (x, y)-(endx, endy) against the buffered tile types and the
        // active sprites; results go to _collisions, which it clears first, and to _actions, which
        // it does not reset.
        int i, l;
        int beginX, beginY;
        int endX, endY;
        int xPos = 0, yPos;
        int xPos2, yPos2;
        byte tile;

        // Box corners become buffer cells through the scroll offset; with 16 px tiles and _offX 5,
        // x 27 lies in column 2.
        beginX = (x + _offX) / _tileSize;
        beginY = (y + _offY) / _tileSize;
        endX = (endx + _offX) / _tileSize;
        endY = (endy + _offY) / _tileSize;

        for (i = 0; i < NBR_COL; i++)
            _collisions[i] = 0;

        for (i = beginY; i <= endY; i++)
        {
            for (l = beginX; l <= endX; l++)
            {
                // Cells outside the buffer are ignored, so parts of the box beyond it see no
                // tiles.
                if ((l < 0) || (i < 0) || (l >= _viewCols) || (i >= _viewRows))
                    continue;

                // Tile rectangle in screen px, the same space as the box.
                xPos = l * _tileSize - _offX;
                yPos = i * _tileSize - _offY;

                tile = _tileTypes[i][l];

                if (tile == 0)
                    continue;

                // Full-tile types use RectTouchRect with inclusive far edges, so a box touching
                // the edge shared with the next tile counts; the corner types test a single point
                // only.
                if ((tile == 1) && RectTouchRect(x, y, endx, endy, xPos, yPos, xPos + _tileSize, yPos + _tileSize))
                {
                    _collisions[COL_BTM] = (short) xPos;
                    _collisions[COL_BTM + 1] = (short) yPos;
                }
                else if ((tile == 17) && RectTouchRect(x, y, endx, endy, xPos, yPos, xPos + _tileSize, yPos + _tileSize))
                {
                    // Type 17 acts as floor and also raises COL_HID.
                    _collisions[COL_HID] = 1;
                    _collisions[COL_BTM] = (short) xPos;
                    _collisions[COL_BTM + 1] = (short) yPos;
                }
                else if ((_collisions[COL_RGT] == 0) && (tile == 2) && RectTouchRect(x, y, endx, endy, xPos, yPos, xPos + _tileSize, yPos + _tileSize))
                {
                    _collisions[COL_RGT] = (short) xPos;
                    _collisions[COL_RGT + 1] = (short) yPos;
                }
                else if ((_collisions[COL_LFT] == 0) && (tile == 3) && RectTouchRect(x, y, endx, endy, xPos, yPos, xPos + _tileSize, yPos + _tileSize))
                {
                    _collisions[COL_LFT] = (short) (xPos + _tileSize);
                    _collisions[COL_LFT + 1] = (short) yPos;
                }
                else if ((_collisions[COL_TOP] == 0) && (tile == 4) && RectTouchRect(x, y, endx, endy, xPos, yPos, xPos + _tileSize, yPos + _tileSize))
                {
                    _collisions[COL_TOP] = (short) xPos;
                    _collisions[COL_TOP + 1] = (short) (yPos + _tileSize);
                }
                else if ((_collisions[COL_BLC] == 0) && (tile == 5) && RectTouchPoint(x, y, endx, endy, xPos + _tileSize, yPos))
                {
                    _collisions[COL_BLC] = (short) (xPos + _tileSize);
                    _collisions[COL_BLC + 1] = (short) yPos;
                }
                else if ((_collisions[COL_TLC] == 0) && (tile == 6) && RectTouchPoint(x, y, endx, endy, xPos + _tileSize, yPos + _tileSize))
                {
                    _collisions[COL_TLC] = (short) (xPos + _tileSize);
                    _collisions[COL_TLC + 1] = (short) (yPos + _tileSize);
                }
                else if ((_collisions[COL_TRC] == 0) && (tile == 7) && (RectTouchPoint(x, y, endx, endy, xPos, yPos + _tileSize)))
                {
                    _collisions[COL_TRC] = (short) xPos;
                    _collisions[COL_TRC + 1] = (short) (yPos + _tileSize);
                }
                else if ((_collisions[COL_BRC] == 0) && (tile == 8) && RectTouchPoint(x, y, endx, endy, xPos, yPos))
                {
                    _collisions[COL_BRC] = (short) xPos;
                    _collisions[COL_BRC + 1] = (short) yPos;
                }
                else if ((_collisions[COL_TLE] == 0) && (tile == 10) && RectTouchPoint(x, y, endx, endy, xPos, yPos))
                {
                    _collisions[COL_TLE] = (short) xPos;
                    _collisions[COL_TLE + 1] = (short) yPos;
                }
                else if ((_collisions[COL_BLE] == 0) && (tile == 9) && RectTouchPoint(x, y, endx, endy, xPos, yPos + _tileSize))
                {
                    _collisions[COL_BLE] = (short) xPos;
                    _collisions[COL_BLE + 1] = (short) (yPos + _tileSize);
                }
                else if ((_collisions[COL_BRE] == 0) && (tile == 12) && RectTouchPoint(x, y, endx, endy, xPos + _tileSize, yPos + _tileSize))
                {
                    _collisions[COL_BRE] = (short) (xPos + _tileSize);
                    _collisions[COL_BRE + 1] = (short) (yPos + _tileSize);
                }
                else if ((_collisions[COL_TRE] == 0) && (tile == 11) && RectTouchPoint(x, y, endx, endy, xPos + _tileSize, yPos))
                {
                    _collisions[COL_TRE] = (short) (xPos + _tileSize);
                    _collisions[COL_TRE + 1] = (short) yPos;
                }
                else if ((tile == 13) && RectTouchRect(x, y, endx, endy, xPos, yPos, xPos + _tileSize, yPos + _tileSize))
                    _actions[ACT_DED] = 1;
                else if (tile == 16 && RectTouchPoint(x, y, endx, endy, xPos + _tileSize, yPos))
                {
                    // Types 16 and 15 act as floor only when the box holds the tile's top-right or
                    // top-left corner respectively, and they set COL_BLK to 2.
                    _collisions[COL_BTM] = (short) xPos;
                    _collisions[COL_BTM + 1] = (short) yPos;
                    _collisions[COL_BLK] = 2;
                }
                else if (tile == 15 && RectTouchPoint(x, y, endx, endy, xPos, yPos))
                {
                    _collisions[COL_BTM] = (short) xPos;
                    _collisions[COL_BTM + 1] = (short) yPos;
                    _collisions[COL_BLK] = 2;
                }
                else if (tile == 14 && RectTouchRect(x, y, endx, endy, xPos, yPos, xPos + _tileSize, yPos + _tileSize))
                    _collisions[COL_BLK] = 1;
                else if (tile >= 64 && RectTouchRect(x, y, endx, endy, xPos, yPos, xPos + _tileSize, yPos + _tileSize))
                    _actions[ACT_SCT] = (byte) (tile - 64);
            }
        }

        // Second pass over active sprites whose box overlaps the tested box; it runs after the
        // tiles, so its writes override tile results.
        for (i = 0; i < _pnjs.length; i++)
        {
            if (_pnjActive[i])
            {
                // retrouver le type du pnj
                l = 0;
                // Type from slot by cumulative _pnjMax: in map 1, slot 5 passes totals 2, 3 and 4
                // and stops at 8, giving type 3.
                int index = _pnjMax[l];
                while (index <= i)
                {
                    l++;
                    index += _pnjMax[l];
                }

                // Sprite box in screen px: sprite position plus the box offset from Sprite.
                xPos2 = _pnjs[i].getPosX() + _pnjs[i].iBoxXpos;
                yPos2 = _pnjs[i].getPosY() + _pnjs[i].iBoxYpos;

                if (RectTouchRect(xPos2, yPos2, xPos2 + _pnjs[i].iBoxWidth, yPos2 + _pnjs[i].iBoxHeight, x, y, endx, endy))
                {
                    switch (l)
                    {
                        // Type 3 clears a ceiling contact only for the spider.
                        case 3:
                            if (isSpider)
                                _collisions[COL_TOP] = 0;
                            break;

                        case 4:
                        case 9:
                            // Types 4 and 9 are taken on touch: the slot is hidden and freed, and
                            // its count lowered.
                            _actions[ACT_KEY] = 1;
                            _pnjs[i].setAnimation(0, 0, false);
                            _pnjs[i].setHide(true);
                            _pnjCount[l]--;
                            _pnjActive[i] = false;
                            break;

                        case 8:
                            // A type 8 sprite loses 1 _pdv per frame under the box; updatePnjs
                            // starts its animation 1 once _pdv drops below 0, after which it no
                            // longer acts as floor.
                            _pnjs[i]._pdv--;
                            if (!_pnjs[i].isAnimedBy(1))
                            {
                                _collisions[COL_BTM] = (short) xPos;
                                // The floor y is the top of the sprite's own box.
                                _collisions[COL_BTM + 1] = (short) (_pnjs[i].getPosY() + _pnjs[i].iBoxYpos);
                            }
                            break;

                        case 5:
                            // Type 5 blocks until it plays animation 1.
                            if (!_pnjs[i].isAnimedBy(1))
                                _collisions[COL_BLK] = 1;
                            break;

                        case 10:
                            // A hidden type 10 sprite under the box is freed and reports scene 3
                            // through ACT_SCT.
                            if (_pnjs[i].isHide())
                            {
                                _pnjCount[l]--;
                                _pnjActive[i] = false;
                                _actions[ACT_SCT] = 3;
                            }
                            break;

                        case 11:
                            // Type 11 switches from animation 0 to 1 and saves record 11 + _mapId
                            // as 1, one record per map 0 to 3, which updatePnjs checks for
                            // dialogue 69.
                            if (_pnjs[i].isAnimedBy(0))
                                _pnjs[i].setAnimation(1, 1, true);
                            Recorder.saveRecord(11 + _mapId, (byte) 1);
                            break;

                        case 6:
                            _actions[ACT_DED] = 1;
                            break;

                        case 1:
                            _collisions[COL_BLK] = 4;
                            break;
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------------

    public void updatePnjs(short playerX, short playerY, boolean hidden, byte beamPower, boolean facingLeft, boolean inAir, int collected)
    {
        // Runs one frame for each active sprite: finds its type, advances its animation, applies
        // that type's behaviour against the player point (playerX, playerY) in screen px, then
        // moves it by (xPos, yPos) and recycles it into _map once it leaves the scroll area. Paths
        // ending in continue skip both the shared move and the recycle.
        int i;
        int x, y;
        int endx, endy;
        int x2, y2, endx2, endy2;
        int index;
        int type;
        int xPos, yPos;
        int begX, begY;
        int endX, endY;
        short beginX2, beginY2;
        short speedY;
        byte tile;
        byte floorTile, nextTile;
        int viewDist, walkDist;
        boolean seeOnLeft, seeOnRight, needWalkTo;

        for (i = 0; i < _pnjs.length; i++)
        {
            if (_pnjActive[i])
            {
                // retrouver le type du pnj
                type = 0;
                index = _pnjMax[type];
                while (index <= i)
                {
                    type++;
                    index += _pnjMax[type];
                }

                xPos = 0;
                yPos = 0;

                // Box in screen px, the same space as playerX and playerY.
                x = _pnjs[i].getPosX() + _pnjs[i].iBoxXpos;
                y = _pnjs[i].getPosY() + _pnjs[i].iBoxYpos;
                endx = x + _pnjs[i].iBoxWidth;
                endy = y + _pnjs[i].iBoxHeight;

                // The animation advances before the behaviour reads it, once per frame for each
                // active slot.
                _pnjs[i].updateAnime();

                switch (type)
                {
                    // Type 0: animation 2 moves it left and 6 right, 3 and 7 add to ACT_HIT, 4 and
                    // 8 play at zero health, and 5 is re-chosen with a random second argument.
                    case 0:

                        // With 16 px tiles it sees 64 px and reaches 48 px beyond its box.
                        viewDist = 4 * _tileSize;
                        walkDist = 3 * _tileSize;

                        // The sight boxes extend the sprite box to one side only; needWalkTo
                        // extends both sides.
                        seeOnLeft = RectTouchPoint(x - viewDist, y, endx, endy, playerX, playerY);
                        seeOnRight = RectTouchPoint(x, y, endx + viewDist, endy, playerX, playerY);
                        needWalkTo = RectTouchPoint(x - walkDist, y, endx + walkDist, endy, playerX, playerY);

                        // The sprite takes damage only when the player's point is within its
                        // vertical box and on the side that facingLeft selects.
                        if ((_pnjs[i]._pdv > 0) && (playerY <= endy) && (playerY >= y))
                        {
                            if ((facingLeft && (playerX > endx)) || (!facingLeft && (playerX < endx)))
                                _pnjs[i]._pdv -= beamPower;
                        }

                        // At zero health it first plays animation 4 if the player is left of its
                        // box or 8 if at or past the right edge; once the sprite reports hidden,
                        // the slot is freed and reset to 20 health and animation 5.
                        if (_pnjs[i]._pdv <= 0)
                        {
                            if (_pnjs[i].isHide())
                            {
                                // Record 9 counts kills; the first time it passes 15 while record
                                // 1 is 0, record 1 is set and dialogue 67 is raised, so this fires
                                // once while record 1 stays set.
                                Recorder.saveRecord(9, (byte) (Recorder.getRecord(9) + 1));

                                if (Recorder.getRecord(9) > 15)
                                {
                                    if (Recorder.getRecord(1) == 0)
                                    {
                                        Recorder.saveRecord(1, (byte) 1);
                                        _actions[ACT_DIA] = 67;
                                    }
                                }

                                _pnjCount[type]--;
                                _pnjActive[i] = false;
                                _pnjs[i]._pdv = 20;
                                _pnjs[i].setAnimation(5, 10, true);
                            }
                            else
                            {
                                if (playerX < x)
                                    _pnjs[i].setAnimation(4, 1, true);
                                else if (playerX >= endx)
                                    _pnjs[i].setAnimation(8, 1, true);
                            }
                            // Dead sprites skip the shared move and the off-screen recycle.
                            continue;
                        }

                        // reapparaitre si il est mort
                        if (_pnjs[i].isHide())
                        {
                            // A hidden live sprite reappears: after animation 5 it takes animation
                            // 0 or 1 with a second argument of 1 to 4, otherwise animation 5 with
                            // 5 to 54.
                            if (_pnjs[i].isAnimedBy(5))
                                _pnjs[i].setAnimation(Math.abs(_rnd.nextInt() % 2), Math.abs(_rnd.nextInt() % 4) + 1, true);
                            else
                                _pnjs[i].setAnimation(5, Math.abs(_rnd.nextInt() % 50) + 5, true);

                            _pnjs[i].restartAnimation(true);
                            _pnjs[i].setHide(false);
                        }

                        // From animation 0 or 5, seeing a visible player on the left starts
                        // animation 2; from 1 or 5, seeing one on the right starts 6.
                        if ((_pnjs[i].isAnimedBy(0) || _pnjs[i].isAnimedBy(5)) && seeOnLeft && !hidden)
                            _pnjs[i].setAnimation(2, 1, false);
                        else if (_pnjs[i].isAnimedBy(1) || _pnjs[i].isAnimedBy(5))
                        {
                            if (seeOnRight && !hidden)
                                _pnjs[i].setAnimation(6, 1, false);
                        }

                        if (_pnjs[i].isAnimedBy(2))
                        {
                            // Cell of the next position one step to the left, from the world
                            // position: row posWorldY / tile, column (posWorldX - speed) / tile.
                            index = (_pnjs[i]._posWorldY / _tileSize) * _mapWdth + (_pnjs[i]._posWorldX - _pnjs[i].getSpeedX()) / _tileSize;

                            // le sol est t il vide et un mur est il a gauche
                            floorTile = (byte) (_map[index + _mapWdth] >> 8);
                            // Collision type of the cell left of that one; floorTile is the cell
                            // below it.
                            nextTile = (byte) (_map[index - 1] >> 8);

                            // In reach of a visible player it switches to attack; otherwise it
                            // walks only over floor types 1 or 17 and goes back to animation 5 at
                            // a wall (types 1 to 63) or a gap.
                            if (needWalkTo && !hidden)
                                _pnjs[i].setAnimation(3, 1, false);
                            else if ((floorTile == 1) || (floorTile == 17))
                            {
                                if ((nextTile > 0) && (nextTile < 64))
                                    // rebondir a droite
                                    _pnjs[i].setAnimation(5, Math.abs(_rnd.nextInt() % 50) + 5, true);
                                else
                                    // continue vers la gauche
                                    xPos -= _pnjs[i].getSpeedX();
                            }
                            else
                            {
                                // rebondir a droite
                                _pnjs[i].setAnimation(5, Math.abs(_rnd.nextInt() % 50) + 5, true);
                            }
                        }
                        else if (_pnjs[i].isAnimedBy(6))
                        {
                            // Mirror of the left walk: the cell one step right, its floor below
                            // and the cell to its right.
                            index = (_pnjs[i]._posWorldY / _tileSize) * _mapWdth + (_pnjs[i]._posWorldX + _pnjs[i].getSpeedX()) / _tileSize;

                            // le sol est t il vide
                            floorTile = (byte) (_map[index + _mapWdth] >> 8);

                            // y a t il un mur a droite
                            nextTile = (byte) (_map[index + 1] >> 8);

                            if (needWalkTo && !hidden)
                                _pnjs[i].setAnimation(7, 1, false);
                            else if ((floorTile == 1) || (floorTile == 17))
                            {
                                if ((nextTile > 0) && (nextTile < 64))
                                    // rebondir a gauche
                                    _pnjs[i].setAnimation(5, Math.abs(_rnd.nextInt() % 50) + 5, true);
                                else
                                    // continue vers la droite
                                    xPos += _pnjs[i].getSpeedX();
                            }
                            else
                            {
                                // rebondir a gauche
                                _pnjs[i].setAnimation(5, Math.abs(_rnd.nextInt() % 50) + 5, true);
                            }
                        }

                        // Attacking adds 1 to ACT_HIT every frame the player stays visible and in
                        // reach, facing left if seen on the left; otherwise it falls back to
                        // animation 5.
                        if (_pnjs[i].isAnimedBy(3) || _pnjs[i].isAnimedBy(7))
                        {
                            if (!hidden && needWalkTo)
                            {
                                _actions[ACT_HIT]++;

                                if (seeOnLeft)
                                    _pnjs[i].setAnimation(3, 1, false);
                                else
                                    _pnjs[i].setAnimation(7, 1, false);
                            }
                            else
                                _pnjs[i].setAnimation(5, Math.abs(_rnd.nextInt() % 50) + 5, true);
                        }
                        break;

                    // Type 1 only takes damage: animation 1 plays at zero health, and once hidden
                    // the slot is freed with health reset to 20.
                    case 1:

                        if ((_pnjs[i]._pdv > 0) && (playerY <= endy) && (playerY >= y))
                        {
                            if ((facingLeft && (playerX > endx)) || (!facingLeft && (playerX < endx)))
                                _pnjs[i]._pdv -= beamPower;
                        }

                        if (_pnjs[i]._pdv <= 0)
                        {
                            if (_pnjs[i].isHide())
                            {
                                _pnjs[i]._pdv = 20;
                                _pnjs[i].setAnimation(0, 0, false);
                                _pnjCount[type]--;
                                _pnjActive[i] = false;
                            }
                            else
                            {
                                if (!_pnjs[i].isAnimedBy(1))
                                    _pnjs[i].setAnimation(1, 0, true);
                            }
                            continue;
                        }
                        break;

                    // Type 2 turns toward a visible player within 5 tiles and hits on frame 1 of
                    // its facing animations.
                    case 2:

                        viewDist = 5 * _tileSize;

                        seeOnLeft = RectTouchPoint(x - viewDist, y, endx, endy, playerX, playerY);
                        seeOnRight = RectTouchPoint(x, y, endx + viewDist, endy, playerX, playerY);

                        if ((_pnjs[i]._pdv > 0) && (playerY <= endy) && (playerY >= y))
                        {
                            if ((facingLeft && (playerX > endx)) || (!facingLeft && (playerX < endx)))
                                _pnjs[i]._pdv -= beamPower;
                        }

                        if (_pnjs[i]._pdv <= 0)
                        {
                            if (_pnjs[i].isHide())
                            {
                                Recorder.saveRecord(9, (byte) (Recorder.getRecord(9) + 1));

                                if (Recorder.getRecord(9) > 15)
                                {
                                    if (Recorder.getRecord(1) == 0)
                                    {
                                        Recorder.saveRecord(1, (byte) 1);
                                        _actions[ACT_DIA] = 68;
                                    }
                                }

                                _pnjCount[type]--;
                                _pnjActive[i] = false;
                                // Freed with 400 health and animation 0; the kill counts toward
                                // record 9 as for type 0, but raises dialogue 68.
                                _pnjs[i]._pdv = 400;
                                _pnjs[i].setAnimation(0, 2, false);
                            }
                            else
                            {
                                // At zero health, animation 4 starts once and the sprite is
                                // shifted 30 px right through Sprite.move.
                                if (!_pnjs[i].isAnimedBy(4))
                                {
                                    _pnjs[i].setAnimation(4, 0, true);
                                    _pnjs[i].move(30, 0);
                                }
                            }
                            continue;
                        }

                        // Left sight wins when both sides see the player.
                        if (seeOnLeft && !hidden)
                            _pnjs[i].setAnimation(2, 1, false);
                        else if (seeOnRight && !hidden)
                            _pnjs[i].setAnimation(3, 1, false);

                        if (_pnjs[i].isAnimedBy(2) || _pnjs[i].isAnimedBy(3))
                        {
                            // Losing sight returns animation 2 to 0 and animation 3 to 1.
                            if (hidden || (!seeOnLeft && !seeOnRight))
                            {
                                if (_pnjs[i].isAnimedBy(2))
                                    _pnjs[i].setAnimation(0, 2, false);
                                else if (_pnjs[i].isAnimedBy(3))
                                    _pnjs[i].setAnimation(1, 2, false);
                            }

                            // ACT_HIT is set to 1 when _curFrame is 1 at this point.
                            if (_pnjs[i]._curFrame == 1)
                                _actions[ACT_HIT] = 1;
                        }
                        break;

                    // Type 3 waits in animation 0 or 1, steps along cells whose upper neighbour is
                    // type 4, drops as animation 4 or 5 when a grounded player is beneath it, and
                    // lands as animation 2 or 3.
                    case 3:

                        if (_pnjs[i].isAnimedBy(0) || _pnjs[i].isAnimedBy(1))
                        {
                            viewDist = 4 * _tileSize;
                            walkDist = 3 * _tileSize;

                            // Its sight boxes also reach walkDist below it, and needWalkTo is a
                            // column only 3 px wider than its box on each side.
                            seeOnLeft = RectTouchPoint(x - viewDist, y, endx, endy + walkDist, playerX, playerY);
                            seeOnRight = RectTouchPoint(x, y, endx + viewDist, endy + walkDist, playerX, playerY);
                            needWalkTo = RectTouchPoint(x - 3, y, endx + 3, endy + walkDist, playerX, playerY);

                            // Drop condition: the player is not in the air, not inside the box,
                            // but within that column.
                            if (!inAir && !RectTouchPoint(x, y, endx, endy, playerX, playerY) && needWalkTo)
                            {
                                if (_pnjs[i].isAnimedBy(0))
                                    _pnjs[i].setAnimation(4, 0, false);
                                else if (_pnjs[i].isAnimedBy(1))
                                    _pnjs[i].setAnimation(5, 0, false);
                            }
                            else if (seeOnLeft && !hidden && !inAir)
                            {
                                index = (_pnjs[i]._posWorldY / _tileSize) * _mapWdth + (_pnjs[i]._posWorldX - _pnjs[i].getSpeedX()) / _tileSize;
                                // Steps left only when the cell above its next position is type 4,
                                // a type that spiderWebUp also anchors to.
                                if ((byte) (_map[index - _mapWdth] >> 8) == 4)
                                    xPos = -_pnjs[i].getSpeedX();
                                _pnjs[i].setAnimation(0, 2, false);
                            }
                            else if (seeOnRight && !hidden && !inAir)
                            {
                                index = (_pnjs[i]._posWorldY / _tileSize) * _mapWdth + (_pnjs[i]._posWorldX + _pnjs[i].getSpeedX()) / _tileSize;
                                if ((byte) (_map[index - _mapWdth] >> 8) == 4)
                                    xPos = _pnjs[i].getSpeedX();
                                _pnjs[i].setAnimation(1, 2, false);
                            }
                        }

                        // Outside the fall animations, a hidden sprite is freed; animations 0 and
                        // 1 reach the shared move, which applies any xPos set above, while 2 and 3
                        // move by their own step and skip the recycle.
                        if (!_pnjs[i].isAnimedBy(4) && !_pnjs[i].isAnimedBy(5))
                        {
                            if (_pnjs[i].isHide())
                            {
                                _pnjCount[type]--;
                                _pnjActive[i] = false;
                                _pnjs[i].setAnimation(0, 2, false);
                                continue;
                            }

                            if (!_pnjs[i].isAnimedBy(2) && !_pnjs[i].isAnimedBy(3))
                                break;

                            _pnjs[i]._posWorldX += xPos;
                            _pnjs[i]._posWorldY += yPos;
                            _pnjs[i].setPosition(getScreenPtX(_pnjs[i]._posWorldX), getScreenPtY(_pnjs[i]._posWorldY) + 10);
                            continue;
                        }

                        // chute jusqu'a une tuile pleine
                        speedY = _pnjs[i].getSpeedY();
                        // Falls by getSpeedY, checking the map cell at the next world y; any
                        // non-zero type there ends the fall.
                        index = ((_pnjs[i]._posWorldY + speedY) / _tileSize) * _mapWdth + _pnjs[i]._posWorldX / _tileSize;
                        if ((byte) (_map[index] >> 8) != 0)
                        {
                            if (_pnjs[i].isAnimedBy(4))
                                _pnjs[i].setAnimation(2, 0, true);
                            else if (_pnjs[i].isAnimedBy(5))
                                _pnjs[i].setAnimation(3, 0, true);

                            // Landing with the player point within 5 px beside its box adds 15
                            // damage.
                            if (RectTouchPoint(x - 5, y, endx + 5, endy, playerX, playerY))
                                _actions[ACT_DAM] += 15;
                        }

                        // The fall step is applied even on the landing frame.
                        _pnjs[i]._posWorldX += xPos;
                        _pnjs[i]._posWorldY += speedY;
                        _pnjs[i].setPosition(getScreenPtX(_pnjs[i]._posWorldX), getScreenPtY(_pnjs[i]._posWorldY) + 10);
                        continue;

                    // Type 5 reacts to a non-zero collected count: animation 2 restarts as 0 and a
                    // hidden sprite reappears in animation 1; nothing changes while animation 1
                    // plays.
                    case 5:
                        if (collected != 0)
                        {
                            if (!_pnjs[i].isAnimedBy(1))
                            {
                                if (_pnjs[i].isAnimedBy(2))
                                    _pnjs[i].setAnimation(0, 1, true);
                                else if (_pnjs[i].isHide())
                                {
                                    _pnjs[i].setHide(false);
                                    _pnjs[i].setAnimation(1, 0, false);
                                }
                            }
                        }
                        break;

                    // Type 6 moves in world px with its own speed and air physics and drives the
                    // three following slots as followers; its tile checks read _map directly, so
                    // they work beyond the buffer, and it is never recycled.
                    case 6:

                        if (_pnjs[i].isHide())
                        {
                            // When hidden, it and its three followers are deactivated and hidden
                            // together.
                            for (int k = 0; k < 4; k++)
                            {
                                _pnjActive[i + k] = false;
                                _pnjs[i + k].setHide(true);
                            }
                            break;
                        }

                        // During animation 4 only the animations of the four slots advance.
                        if (_pnjs[i].isAnimedBy(4))
                        {
                            for (int k = 0; k < 4; k++)
                                _pnjs[i + k].updateAnime();
                            break;
                        }

                        // On the ground, and with ACT_TRE at 0, it speeds up by 1 per frame, up to
                        // 6.
                        if (!_pnjs[i]._airMod && _actions[ACT_TRE] == 0 && _pnjs[i]._speedX < 6)
                            _pnjs[i]._speedX++;

                        // test de collision avec la balle
                        x = _pnjs[i]._posWorldX + _pnjs[i].getSpeedX() + _pnjs[i].iBoxXpos;
                        // Boxes here are in world px and taken at the next position, position plus
                        // speed.
                        y = _pnjs[i]._posWorldY + _pnjs[i].getSpeedY() + _pnjs[i].iBoxYpos;
                        endx = x + _pnjs[i].iBoxWidth;
                        endy = y + _pnjs[i].iBoxHeight;

                        // Slot 0's box is widened by 20 px on each side for the contact test.
                        x2 = _pnjs[0]._posWorldX + _pnjs[0].getSpeedX() + _pnjs[0].iBoxXpos - 20;
                        y2 = _pnjs[0]._posWorldY + _pnjs[0].getSpeedY() + _pnjs[0].iBoxYpos;
                        endx2 = x2 + _pnjs[0].iBoxWidth + 40;
                        endy2 = y2 + _pnjs[0].iBoxHeight;

                        // Meeting an active slot 0 sets ACT_TRE to 5 and drops slot 0's health to
                        // 0.
                        if (_pnjActive[0])
                        {
                            if (RectTouchRect(x, y, endx, endy, x2, y2, endx2, endy2))
                            {
                                _actions[ACT_TRE] = 5;
                                // detruire la balle
                                _pnjs[0]._pdv = 0;
                            }
                        }

                        begX = x / _tileSize;
                        begY = y / _tileSize;
                        endX = endx / _tileSize;
                        endY = endy / _tileSize;

                        for (int j = begY; j <= endY; j++)
                        {
                            for (int k = begX; k <= endX; k++)
                            {
                                // Cells outside the map are skipped.
                                if ((k < 0) || (j < 0) || (k >= _mapWdth) || (j >= _mapHeight))
                                    continue;

                                index = j * _mapWdth + k;
                                tile = (byte) (_map[index] >> 8);

                                if (tile == 0)
                                    continue;

                                beginX2 = (short) (k * _tileSize);
                                beginY2 = (short) (j * _tileSize);

                                // Touching a type 1 tile while in the air lands it: air mode ends,
                                // ACT_TRE becomes 5, and _speedY is set to close the gap to the
                                // tile top plus 5.
                                if ((tile == 1) && RectTouchRect(x, y, endx, endy, beginX2, beginY2, beginX2 + _tileSize, beginY2 + _tileSize))
                                {
                                    if (_pnjs[i]._airMod)
                                    {
                                        _actions[ACT_TRE] = 5;
                                        _pnjs[i]._airMod = false;
                                        _pnjs[i]._airSpeed = 0;
                                        // Example: tile top 160, world y 140, box offset 0 and
                                        // height 18 give 160 - 158 + 5 = 7.
                                        _pnjs[i]._speedY = beginY2;
                                        _pnjs[i]._speedY -= _pnjs[i]._posWorldY + _pnjs[i].iBoxYpos + _pnjs[i].iBoxHeight;
                                        _pnjs[i]._speedY += 5;
                                        // Slot 1 switches to animation 5 here, and to animation 3
                                        // at the air-mode check below; in map 2 slot 1 is this
                                        // type 6 sprite.
                                        _pnjs[1].setAnimation(5, 2, false);
                                    }

                                    // Moving right on the ground plays animation 0.
                                    if (_pnjs[i]._speedX > 0)
                                        _pnjs[i].setAnimation(0, 3, false);
                                }
                                else if ((tile == 11) && RectTouchPoint(x, y, endx, endy, beginX2, beginY2))
                                {
                                    // A type 11 tile whose top-left corner lies in the box
                                    // launches it upward: air mode at speed -12, which then climbs
                                    // by 1 per frame, so it rises until the speed reaches 0.
                                    _pnjs[i]._airMod = true;
                                    _pnjs[i]._airSpeed = -12;
                                }
                                else if ((tile == 13) && RectTouchRect(x, y, endx, endy, beginX2, beginY2, beginX2 + _tileSize, beginY2 + _tileSize))
                                {
                                    // afficher les explosions
                                    _pnjs[i + 1].setHide(false);
                                    // A type 13 tile shows the three followers at the left, centre
                                    // and right of its box in screen px, and stops it in animation
                                    // 4.
                                    _pnjs[i + 1].setPosition(_pnjs[i].getPosX() + _pnjs[i].iBoxXpos, _pnjs[i].getPosY());
                                    _pnjs[i + 2].setHide(false);
                                    _pnjs[i + 2].setPosition(_pnjs[i].getPosX(), _pnjs[i].getPosY());
                                    _pnjs[i + 3].setHide(false);
                                    _pnjs[i + 3].setPosition(_pnjs[i].getPosX() + _pnjs[i].iBoxXpos + _pnjs[i].iBoxWidth, _pnjs[i].getPosY());

                                    _pnjs[i].setAnimation(4, 4, true);
                                    _pnjs[i]._speedX = 0;
                                    _pnjs[i]._airMod = false;
                                    _pnjs[i]._airSpeed = 0;
                                }
                            }
                        }

                        // In air mode the speed grows by 1 per frame up to _airMaxSp and becomes
                        // the vertical step.
                        if (_pnjs[i]._airMod)
                        {
                            if (_pnjs[i]._airSpeed == 0)
                                _pnjs[1].setAnimation(3, 100, false);

                            if (_pnjs[i]._airSpeed < _pnjs[i]._airMaxSp)
                                _pnjs[i]._airSpeed++;

                            _pnjs[i]._speedY = _pnjs[i]._airSpeed;
                        }
                        else
                            _pnjs[i]._airSpeed = 0;

                        // The world position advances by both speeds; the vertical step is used up
                        // each frame.
                        _pnjs[i]._posWorldX += _pnjs[i]._speedX;
                        _pnjs[i]._posWorldY += _pnjs[i]._speedY;
                        _pnjs[i].setPosition(getScreenPtX(_pnjs[i]._posWorldX), getScreenPtY(_pnjs[i]._posWorldY));

                        _pnjs[i]._speedY = 0;

                        _pnjs[i].updateAnime();

                        break;

                    // Type 8 starts animation 1 once _pdv falls below 0, which testCollision
                    // lowers by 1 per contact frame; when hidden in animation 1 the slot is freed
                    // with 50 health and animation 0.
                    case 8:
                        if ((_pnjs[i]._pdv < 0) && !_pnjs[i].isAnimedBy(1))
                        {
                            _pnjs[i].setAnimation(1, 1, true);
                            break;
                        }

                        if (_pnjs[i].isHide() && _pnjs[i].isAnimedBy(1))
                        {
                            _pnjCount[type]--;
                            _pnjActive[i] = false;
                            _pnjs[i]._pdv = 50;
                            _pnjs[i].setAnimation(0, 0, false);
                            continue;
                        }
                        break;

                    // Type 10 starts animation 0 when collected equals 4.
                    case 10:
                        if ((collected == 4) && !_pnjs[i].isAnimedBy(0))
                            _pnjs[i].setAnimation(0, 1, true);
                        break;

                    // Type 11 is freed once hidden; dialogue 69 is raised once, when records 11 to
                    // 14 are all set and record 6 is still 0.
                    case 11:
                        if (_pnjs[i].isHide())
                        {
                            _pnjCount[type]--;
                            _pnjActive[i] = false;
                            _pnjs[i].setAnimation(0, 0, false);

                            if ((Recorder.getRecord(6) == 0) && (Recorder.getRecord(11) != 0) && (Recorder.getRecord(12) != 0)
                                    && (Recorder.getRecord(13) != 0) && (Recorder.getRecord(14) != 0))
                            {
                                _actions[ACT_DIA] = 69;
                                Recorder.saveRecord(6, (byte) 1);
                            }
                        }
                        break;
                }

                // Bouger la pnj
                _pnjs[i]._posWorldX += xPos;
                // Shared move for paths that break: applies xPos and yPos, which stay 0 unless the
                // type set them, and places the sprite 10 px lower on screen than its world point.
                _pnjs[i]._posWorldY += yPos;
                _pnjs[i].setPosition(getScreenPtX(_pnjs[i]._posWorldX), getScreenPtY(_pnjs[i]._posWorldY) + 10);

                // Box recomputed from the new screen position for the off-screen test.
                x = _pnjs[i].getPosX() + _pnjs[i].iBoxXpos;
                y = _pnjs[i].getPosY() + _pnjs[i].iBoxYpos;
                endx = x + _pnjs[i].iBoxWidth;
                endy = y + _pnjs[i].iBoxHeight;

                // hors de l'ecran : remettre le pnj dans la carte
                if ((type != 6) && !RectTouchRect(-40, -40, _scrollWidthPx + 40, _scrollHeightPx + 40, x, y, endx, endy))
                {
                    // The sprite's current world cell gets its spawn marker back, high byte 0x80
                    // plus type, keeping the frame byte, so move spawns it again when that cell is
                    // refilled; type 3 writes 0x83.
                    index = (_pnjs[i]._posWorldY / _tileSize) * _mapWdth + _pnjs[i]._posWorldX / _tileSize;
                    _map[index] &= 0xFF;
                    _map[index] |= (((type + 128) << 8) & 0xFF00);

                    // The count drops so spawnPnj can reuse the slot.
                    _pnjCount[type]--;
                    _pnjs[i].setHide(true);
                    _pnjActive[i] = false;
                }
            }
        }
    }
}

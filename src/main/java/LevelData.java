/*
 * Loads three binary resources into flat, parallel static arrays and draws from them. The /x
 * resource holds sprite parts, piece groups and animation frames. The /m resource holds level
 * maps, and the /u resource holds timed scripts made of tracks, segments, commands, motions, text
 * and shapes. Variable-length lists are packed one after another, and each has a start array whose
 * entry i+1 marks where entry i ends. loadSprites and loadGraphicsData have to run before any
 * drawing, and loadMapData has to run before selectLevel; selectLevel copies one level's sizes and
 * layer ids into the runtime statics and fills a StageScene with Monster objects. runScript
 * positions each active command through the shared drawOffsetX/drawOffsetY, then draws it or
 * reports stop markers.
 */
import java.io.DataInputStream;

// Loads and draws the sprite, map and script data read from the /x, /m and /u resources.
public final class LevelData {
    // =============================================================================
    // main sprite descriptors, part descriptors, groups, and frames.
    // =============================================================================

    public static final short[] spriteWidths = new short[118];
    /**
     * Read from /x right after the frame data, one height per sprite id, in the same id order as
     * spriteWidths.
     */
    public static final short[] spriteHeights = new short[118];
    /**
     * Tile group tables, read as the last four blocks of /x, each in array order.
     */
    public static final byte[] tileGroupKinds = new byte[13];
    public static final byte[] tileGroupSubkinds = new byte[13];
    public static final short[] tileGroupOffsets = new short[13];
    /**
     * One entry longer than the other tile group tables; loadSprites reads all 14 bytes from the
     * stream, so the file layout depends on this length.
     */
    public static final byte[] tileGroupCounts = new byte[14];
    /**
     * Part descriptors, one per part id (478 in all): the sheet to cut from, a flip XORed with the
     * caller's flip in drawPart, and the region size.
     */
    public static final byte[] partSheetIds = new byte[478];
    public static final byte[] partFlips = new byte[478];
    public static final short[] partWidths = new short[478];
    public static final short[] partHeights = new short[478];
    /**
     * Passed to drawRegion as the source offset inside the sheet. The mirrored branches of
     * drawParts and drawFramePieces also subtract partOriginX from the mirror edge.
     */
    public static final byte[] partOriginX = new byte[478];
    public static final byte[] partOriginY = new byte[478];
    /**
     * Per piece group; drawParts adds groupShiftX to x to get the axis that flipped pieces are
     * mirrored around.
     */
    public static final short[] groupShiftX = new short[13];
    public static final short[] groupShiftY = new short[13];
    /**
     * Start of each group's pieces in the piece arrays. Entry 13 holds the total, so group g spans
     * groupPieceStart[g] up to, but not including, groupPieceStart[g+1].
     */
    public static final short[] groupPieceStart = new short[14];
    /**
     * Piece entries: pieceOps 0 draws pieceSprites as a whole image id, op 1 draws it as a part id
     * through drawPart, and any other op draws nothing.
     */
    public static final byte[] pieceOps = new byte[108];
    public static final short[] pieceSprites = new short[108];
    public static final short[] pieceDx = new short[108];
    public static final short[] pieceDy = new short[108];
    public static final byte[] pieceFlips = new byte[108];
    /**
     * Animation length of each frame in time units. drawFrame reduces time modulo this value, so
     * it must not be zero for a frame that is drawn.
     */
    public static final short[] frameModulus = new short[134];
    public static final short[] frameSpanX = new short[134];
    public static final short[] frameSpanY = new short[134];
    /**
     * Start of each frame's cells in the cell arrays; entry 134 holds the total cell count and
     * closes the last frame's range.
     */
    public static final short[] framePartStart = new short[135];
    /**
     * Per cell: partSubStart is the start of its draw commands in the sub arrays, and partSubIndex
     * is the start of its outline boxes. Index 837 of each holds the running total.
     */
    public static final short[] partSubStart = new short[838];
    public static final short[] partSubIndex = new short[838];
    /**
     * Duration of each cell. drawFrame subtracts these one by one from the frame time to find the
     * current cell.
     */
    public static final byte[] framePartCellWidths = new byte[837];
    /**
     * Outline boxes of the cells, read with the frames but not used by the drawing code here.
     */
    public static final short[] outlineX = new short[594];
    public static final short[] outlineY = new short[594];
    public static final short[] outlineW = new short[594];
    public static final short[] outlineH = new short[594];
    /**
     * Anchor of each frame. drawFramePieces subtracts it from x and y so that the frame is drawn
     * around the given point, and mirrors around x + frameCenterX.
     */
    public static final short[] frameCenterX = new short[134];
    public static final short[] frameCenterY = new short[134];
    /**
     * When true, resolveFrameTime passes time through unclamped, so the modulo in drawFrame loops
     * the animation instead of holding the last cell.
     */
    public static final boolean[] frameWrap = new boolean[134];
    /**
     * Draw commands of every cell, with the same layout and op meanings as the piece arrays.
     */
    public static final byte[] subOps = new byte[8159];
    public static final short[] subSprites = new short[8159];
    public static final short[] subDx = new short[8159];
    public static final short[] subDy = new short[8159];
    public static final byte[] subFlips = new byte[8159];
    public static final boolean[] frameFlagA = new boolean[134];

    static {
        // Sets every entry to false, which is also the default value Java gives a new boolean
        // array.
        for (int i = 0; i < frameFlagA.length; i++) {
            frameFlagA[i] = false;
        }
    }

    // =============================================================================
    // level tile maps and tile lookup tables.
    // =============================================================================

    public static final byte[][][] layerTable = new byte[0][][];
    /**
     * loadMapData writes entry 32 as the fixed value 21, the length of the tile block entry arrays
     * below.
     */
    public static final short[] tileBlockStart = new short[33]; // start of each block's entries
    /**
     * Entry arrays shared by all 32 tile blocks. drawTileLayer's type 9 case indexes
     * tileBlockSprites, tileBlockDx and tileBlockDy directly by the tile value, without going
     * through tileBlockStart.
     */
    public static final byte[] tileBlockOps = new byte[21];
    public static final short[] tileBlockSprites = new short[21];
    public static final byte[] tileBlockDx = new byte[21];
    public static final byte[] tileBlockDy = new byte[21];
    public static final byte[] tileBlockWidths = new byte[32]; // width in tiles, also used as collision span
    public static final byte[] tileBlockHeights = new byte[32];
    public static final byte[] tileBlockFlags = new byte[32];
    /**
     * Offsets into the layer arrays, filled as a running sum of each loaded level's layer count.
     */
    public static final short[] layerStart = new short[6]; // first layer entry of each level
    public static final byte[] layerCounts = new byte[6];
    public static final byte[] layerTypes = new byte[24]; // 2 = collision map, 0 = tile map
    public static final boolean[] layerFlags = new boolean[24];
    public static final short[] layerIds = new short[24];
    /**
     * Indexed by the layer id of a type 2 layer. isWalkable and setTile choose the map through
     * levelMapIndex, so collision layers use ids 0 to 5.
     */
    public static final byte[][] collisionMaps = new byte[6][];
    public static final byte[][] tileValues = new byte[18][]; // sprite key or object op per tile key
    public static final byte[][] tileTypes = new byte[18][]; // draw mode per tile key
    public static final byte[][] tileIndexMaps = new byte[18][]; // tile key per map cell, -1 = empty
    /**
     * Per-level header fields, in the order loadMapData reads them from each level section of /m.
     */
    public static final byte[] levelKinds = new byte[6];
    public static final short[] levelColumns = new short[6];
    public static final short[] levelRowCounts = new short[6];
    public static final short[] levelOffsetX = new short[6];
    public static final short[] levelOffsetY = new short[6];
    public static final byte[] levelModes = new byte[6];
    public static final short[] levelParams = new short[6];
    /**
     * Filled by indexLevelObjects: objectCounts counts op 4 to 14 and 16 to 24 cells, and
     * hazardCounts counts the op 4 cells among them.
     */
    public static final byte[] objectCounts = new byte[6];
    public static final byte[] barrierCounts = new byte[6]; // op 15 cells plus one for the map end
    public static final byte[] hazardCounts = new byte[6]; // op 4 cells
    public static final int[][] barrierX = new int[6][]; // sorted x positions of op 15 cells
    /**
     * Per level, the op of each object cell and the pixel centre of that cell, in row-major scan
     * order.
     */
    public static final int[][] objectTypes = new int[6][];
    public static final int[][] objectX = new int[6][];
    public static final int[][] objectY = new int[6][];

    // =============================================================================
    // runtime level state (current map size, bg, and scroll limits).
    // =============================================================================

    public static int scrollMaxX;
    public static int scrollMaxY;
    public static int levelCols;
    public static int levelRows;
    /**
     * Background sprite id; getBackgroundSprite gives -1 for levels 3 to 5.
     */
    public static int levelBgId;
    public static int levelTileLayer;
    public static int levelForegroundLayer;
    /**
     * Chooses which collisionMaps entry isWalkable and setTile use. It is set by applyLevelState,
     * so a level has to be selected before collision tests.
     */
    public static int levelMapIndex;
    public static byte levelActorCount;  // map objects plus 5 spawn-pool slots
    public static byte levelTrapCount;  // number of op 4 objects
    public static byte levelBarrierCount;  // number of entries in levelBarrierX
    /**
     * The same array object as barrierX for the selected level, not a copy, so writes through
     * either name are seen by both.
     */
    public static int[] levelBarrierX;

    // =============================================================================
    // dialogue, font metrics, path chains, text slots, and objects.
    // =============================================================================

    public static final String[] messages = {
            "I  never killed\nmy brothers.",
            "I must avenge\nthis accusation!",
            "I must avenge \nthis accusation!",
            "Kid, you can \nnever imagine \nhow strong I am.",
            "Warriors,\nget rid of him!",
            "Warriors, \nget rid of him!",
            "By passing through \nthis corridor, \nI can reach Rome.",
            "Young Agrippa,",
            "you will never have\na chance to get back.",
            "you will never\nhave a chance\nto get back.",
            "Claudia,\nknock him down.",
            "You will never be\nthe hero of Rome!",
            "I believe you are innocent \nabout the assassination.",
            "I believe you are innocent\nabout the assassination.",
            "I believe you are\ninnocent about\nthe assassination.",
            "You can go now\nbut I won't let\nyou go next time.",
            "Hypocritical!",
            "I have my own \nstrength to get the \nthrone, I'll prove it.",
            "You are the \nunorthodox warrior.",
            "We will turn you\ninto an oblivion\nof the Holy Family.",
            "I will take away\nall the blockades\nagainst my return.",
            "The Coliseum can \nbe accessed by the\ndrainage over there.",
            "But I think you will\nhave no chance.",
            "What happened?\nEarthquake?",
            "It's your last time\nto experience \nthe earthquake!",
            "...",
            ". . .",
            "I used to join Augustus\nCaesar's troop.",
            "I don't want to see\nRome collapses\none day.",
            "I used to join \nAugustus Caesar's\ntroop.",
            "Kid,\nColiseum is over there.",
            "Welcome back, kid!",
            "The reign under\nTiberius Era wil\n be splendid.",
            "The reign under\nTiberius Era will\nbe splendid.",
            "No rebels.\nI'll show you\nmy might.",
            "No rebels. I'll \nshow you my might.",
            "What a cunning\nand ruthless ruler.",
            "I will show your\nsins to all Romans.",
            ". . .Agrippa. . .\nyou are \nbrave and strong.",
            "Please read Caesar's will.",
            "Please read \nCaesar's will.",
            "He had some \nwords for you.",
            "What?",
            "We will turn you\ninto an oblivion of\nthe Holy Family.",
    };

    // font glyph characters and width table for the in-game bitmap font
    public static final char[] fontChars = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"#$%&'()*+,-./:;<=>[\\]^_{|}~? ")
            .toCharArray();
    /**
     * decodeDigits turns each character of this string into its offset from '0', giving one width
     * value per character in the same order as fontChars. The declaration must stay above
     * defaultFont, because static fields are initialised in text order.
     */
    public static final byte[] fontWidths = decodeDigits("977777784777:987877899<887776765784474<867756488:67764666666662698<83448635252345435356424764");
    /**
     * Built from fontWidths and fontChars, so its declaration has to stay after both of them.
     */
    public static final BitmapFont defaultFont = new BitmapFont((short) 10, fontWidths, (byte) 11, fontChars);
    /**
     * textFonts entries index this array, so with a single font every text entry needs font index
     * 0.
     */
    public static final BitmapFont[] fonts = new BitmapFont[] { defaultFont };

    /**
     * Entry s+1 is the end of script s's tracks, accumulated from the byte counts in /u. Entry 0
     * stays 0.
     */
    public static final byte[] trackStart = new byte[8];
    /**
     * Per track, the start of its segments; entry t+1 ends track t. It is filled the same way as
     * trackStart.
     */
    public static final short[] trackSegmentStart = new short[85];
    /**
     * Per segment, the start of its commands; entry s+1 ends segment s.
     */
    public static final short[] segmentCommandStart = new short[420];
    /**
     * Start offsets into frameMap for each positive motion frame mode, read by resolveFrameTime.
     */
    public static final byte[] frameMapStart = new byte[1];
    /**
     * Per path, the start of its points in pathX/pathY; entry p+1 ends path p, and entry 0 stays
     * 0.
     */
    public static final short[] pathStart = new short[113];
    /**
     * Per script values read from /u. scriptLength is the period that runScript and hasStopMarker
     * wrap time into.
     */
    public static final short[] scriptParamX = new short[7];
    public static final short[] scriptParamY = new short[7];
    public static final short[] scriptLength = new short[7];
    /**
     * A segment covers times segmentStart up to segmentStart + segmentLength - 1. findSegment
     * searches these windows within one track.
     */
    public static final short[] segmentStart = new short[419];
    public static final short[] segmentLength = new short[419];
    /**
     * Per command: base position, flip, draw type, the id of what to draw, and a motion index
     * where a negative value means no motion.
     */
    public static final short[] commandX = new short[951];
    public static final short[] commandY = new short[951];
    public static final byte[] commandFlip = new byte[951];
    public static final byte[] commandType = new byte[951];
    public static final short[] commandId = new short[951];
    public static final byte[] commandMotion = new byte[951];
    /**
     * Per motion: motionFrameMode chooses how resolveFrameTime maps segment time to frame time,
     * motionPath picks a path, motionMode chooses stepping or interpolation in setOffset, and the
     * offsets are added to the path point.
     */
    public static final byte[] motionFrameMode = new byte[96];
    public static final byte[] motionPath = new byte[96];
    public static final byte[] motionMode = new byte[96];
    public static final short[] motionOffsetX = new short[96];
    public static final short[] motionOffsetY = new short[96];

    public static final byte[] frameMap = new byte[0];
    /**
     * Per text id: colour, wrap width (0 means no wrap), line step (0 means font height), message
     * index and font index.
     */
    public static final int[] textColors = new int[33];
    public static final byte[] textWrapWidths = new byte[33];
    public static final byte[] textLineSteps = new byte[33];
    public static final byte[] textMessages = new byte[33];
    public static final byte[] textFonts = new byte[33];

    /**
     * Per shape id: colour, the path that supplies its points, and the kind that drawShape
     * switches on.
     */
    public static final int[] shapeColors = new int[33];
    public static final byte[] shapePaths = new byte[33];
    public static final byte[] shapeKinds = new byte[33];

    /**
     * Points of all paths, packed one path after another in the order loadGraphicsData reads them.
     */
    public static final short[] pathX = new short[224];
    public static final short[] pathY = new short[224];
    /**
     * Wrapped and trimmed lines per text id, built on first use by drawText and reused on later
     * draws.
     */
    private static final String[][] wrappedLines = new String[33][];

    // polygon scan-fill state
    private static int edgeDy;
    /**
     * Horizontal change of the edge being built; it stays live between the field writes and the
     * slope computation in buildEdgeTable.
     */
    private static int edgeDx;
    private static final int[] edgeSwap = new int[4];
    private static int edgeIndex;
    private static int edgeLimit;
    /**
     * Largest y among the polygon's edges; the scan fill starts at this row and works upwards.
     */
    private static int maxY;
    private static int insertPos;
    private static int spanStartX;
    private static int scanY;
    private static int pendingEdges;
    private static int activeCount;
    /**
     * 1 before the first edge of a row; it flips at each edge crossed, and a span is drawn each
     * time it is 0 on reaching an edge.
     */
    private static int spanParity;
    private static int activeIndex;
    private static int edgeCount;
    /**
     * Four ints per polygon edge: low y, high y, x at the high-y end, and slope in 10-bit fixed
     * point, or 0x7fffffff for a vertical edge.
     */
    private static int[] edges;
    /**
     * Change in x, in 10-bit fixed point, for each one-row step towards smaller y.
     */
    private static int[] inverseSlopes;
    /**
     * Edges with horizontal ones removed, sorted by high y descending and then by x. Field 3 holds
     * the inverse slope, and field 2 is shifted into fixed point once sorting is done.
     */
    private static int[] sortedEdges;
    /**
     * Edges crossing the current scanline, in the same four-int layout, kept in x order between
     * rows.
     */
    private static int[] activeEdges;
    /**
     * Drawing offset, stored by fillPolygon because scanFill draws from the shared state alone.
     */
    private static int polyOffsetX;
    private static int polyOffsetY;
    // offset computed by setOffset for the current script command
    private static int drawOffsetX = 0;
    private static int drawOffsetY = 0;

    public static void loadSprites() {
        // Reads /x in one fixed order: parts, then piece groups, then frames with their nested
        // cells, boxes and draw commands, then sprite sizes and tile group tables. An exception is
        // caught and discarded, so arrays after the failure point keep their earlier contents.
        DataInputStream stream = SaveStore.openResource("/x");
        try {
            int i;
            for (i = 0; i < 478; i++) { // 478 = number of part descriptors
                partSheetIds[i] = stream.readByte();
                partFlips[i] = stream.readByte();
                partWidths[i] = stream.readShort();
                partHeights[i] = stream.readShort();
                partOriginX[i] = stream.readByte();
                partOriginY[i] = stream.readByte();
            }
            // Running total of pieces. It makes each group's pieces follow straight on from the
            // previous group's.
            short pieceIndex = 0;
            for (i = 0; i < 13; i++) { // 13 = number of piece groups
                groupShiftX[i] = stream.readShort();
                groupShiftY[i] = stream.readShort();
                // The start is recorded before the count is read, so the group's range begins
                // exactly where the previous one ended.
                groupPieceStart[i] = pieceIndex;
                int pieceCount = stream.readShort();
                for (int j = 0; j < pieceCount; j++) {
                    pieceOps[pieceIndex + j] = stream.readByte();
                    pieceSprites[pieceIndex + j] = stream.readShort();
                    pieceDx[pieceIndex + j] = stream.readShort();
                    pieceDy[pieceIndex + j] = stream.readShort();
                    pieceFlips[pieceIndex + j] = stream.readByte();
                }
                pieceIndex += pieceCount;
            }
            // Sentinel entry that closes the range of the last group.
            groupPieceStart[13] = pieceIndex;
            // Running totals of cells, outline boxes and draw commands across all frames.
            short cellIndex = 0, boxIndex = 0, subIndex = 0;
            for (int j = 0; j < 134; j++) { // 134 = number of animation frames
                frameModulus[j] = stream.readShort();
                frameSpanX[j] = stream.readShort();
                frameSpanY[j] = stream.readShort();
                frameCenterX[j] = stream.readShort();
                frameCenterY[j] = stream.readShort();
                // Only a stored byte of 1 makes the frame loop; any other value clamps it.
                frameWrap[j] = stream.readByte() == 1;
                int cellCount = stream.readShort();
                framePartStart[j] = cellIndex;
                for (int k = 0; k < cellCount; k++) {
                    framePartCellWidths[cellIndex + k] = stream.readByte();
                    // Holds the start of this cell's outline boxes, recorded before the box count
                    // is read.
                    partSubIndex[cellIndex + k] = boxIndex;
                    int boxCount = stream.readShort();
                    for (int b = 0; b < boxCount; b++) {
                        outlineX[boxIndex + b] = stream.readShort();
                        outlineY[boxIndex + b] = stream.readShort();
                        outlineW[boxIndex + b] = stream.readShort();
                        outlineH[boxIndex + b] = stream.readShort();
                    }
                    boxIndex += boxCount;
                    int subCount = stream.readShort();
                    // Holds the start of this cell's draw commands in the sub arrays.
                    partSubStart[cellIndex + k] = subIndex;
                    for (int p = 0; p < subCount; p++) {
                        subOps[subIndex + p] = stream.readByte();
                        subSprites[subIndex + p] = stream.readShort();
                        subDx[subIndex + p] = stream.readShort();
                        subDy[subIndex + p] = stream.readShort();
                        subFlips[subIndex + p] = stream.readByte();
                    }
                    subIndex += subCount;
                }
                cellIndex += cellCount;
            }
            // Sentinels: the frame table gets the total cell count, and index 837 of both per-cell
            // tables gets the totals that close the last cell's ranges.
            framePartStart[134] = cellIndex;
            partSubStart[837] = subIndex;
            partSubIndex[837] = boxIndex;
            // Sprite widths are read as one block, followed by all heights.
            for (i = 0; i < 118; i++)
                spriteWidths[i] = stream.readShort();
            for (i = 0; i < 118; i++)
                spriteHeights[i] = stream.readShort();
            for (i = 0; i < tileGroupKinds.length; i++)
                tileGroupKinds[i] = stream.readByte();
            for (i = 0; i < tileGroupSubkinds.length; i++)
                tileGroupSubkinds[i] = stream.readByte();
            for (i = 0; i < tileGroupOffsets.length; i++)
                tileGroupOffsets[i] = stream.readShort();
            for (i = 0; i < tileGroupCounts.length; i++)
                tileGroupCounts[i] = stream.readByte();
            stream.close();
        } catch (Exception e2) {
        }
    }

    /**
     * Chooses a cell by time and draws it. The time is reduced modulo frameModulus, and cell
     * widths are subtracted until the remainder goes negative. For example, with widths 3, 3, 3
     * and time 4: 4-3=1 counts one cell, then 1-3 is negative and the loop stops, so cell index 1
     * is drawn.
     */
    public static void drawFrame(Renderer g2d, int frameNo, int time, int x, int y, int flip) {
        int partsToDraw = 0;
        // A negative time gives a negative remainder here, which stops the loop at once and
        // selects cell 0.
        int cellTime = time % frameModulus[frameNo];
        short cellStart = framePartStart[frameNo];
        short cellEnd = framePartStart[frameNo + 1];
        // If the time outlasts all cells, partsToDraw equals the cell count, which indexes the
        // next frame's first cell.
        for (int idx = cellStart; idx < cellEnd; idx++) {
            cellTime -= framePartCellWidths[idx];
            if (cellTime < 0) {
                break;
            }
            partsToDraw++;
        }
        // partsToDraw is passed as the cell index within the frame, not as a count of cells to
        // draw.
        drawFramePieces(g2d, frameNo, partsToDraw, x, y, flip);
    }

    private static void drawPart(Renderer g2d, int partId, int x, int y, int flip) {
        // Cuts the part's region from its sheet at x, y. The stored flip is XORed with the
        // caller's flip, so a part stored flipped is shown unflipped when the caller flips it.
        g2d.drawRegion(partSheetIds[partId],
                x,
                y,
                partOriginX[partId],
                partOriginY[partId],
                partWidths[partId],
                partHeights[partId],
                partFlips[partId] ^ flip);
    }

    /**
     * Draws every piece of a group at x, y. With flip 1, each piece is mirrored around x +
     * groupShiftX. For example, x=100, shift 20, dx 5 and a 30 px wide sprite give 100+20-5-30 =
     * 85. Flip values other than 0 and 1 draw nothing.
     */
    public static void drawParts(Renderer g2d, int spriteIdx, int x, int y, int flip) {
        int endIdx = groupPieceStart[spriteIdx + 1];
        int mirrorX = x + groupShiftX[spriteIdx];
        // The group's pieces run from its start entry up to the next group's start, which is why
        // the sentinel at index 13 is needed.
        for (int i = groupPieceStart[spriteIdx]; i < endIdx; i++)
            switch (pieceOps[i]) {
                case 0:
                    switch (flip) {
                        case 0:
                            g2d.drawImageTransformed(pieceSprites[i],
                                    x + pieceDx[i],
                                    y + pieceDy[i],
                                    flip ^ pieceFlips[i]);
                            break;
                        case 1:
                            g2d.drawImageTransformed(pieceSprites[i],
                                    mirrorX - pieceDx[i] - spriteWidths[pieceSprites[i]],
                                    y + pieceDy[i],
                                    flip ^ pieceFlips[i]);
                            break;
                    }
                    break;

                case 1:
                    switch (flip) {
                        case 0:
                            drawPart(g2d,
                                    pieceSprites[i],
                                    x + pieceDx[i],
                                    y + pieceDy[i],
                                    flip ^ pieceFlips[i]);
                            break;
                        case 1:
                            drawPart(g2d,
                                    pieceSprites[i],
                                    mirrorX - pieceDx[i] - partOriginX[pieceSprites[i]],
                                    y + pieceDy[i],
                                    flip ^ pieceFlips[i]);
                            break;
                    }
                    // The clip is reset after each part, before the next piece is drawn.
                    g2d.resetClip();
                    break;
            }
    }

    public static int getFramePartCount(int frame) {
        // Number of cells in the frame, taken from two neighbouring start entries.
        return framePartStart[frame + 1] - framePartStart[frame];
    }

    public static int getFramePartWidth(int frame, int partIndex) {
        // partIndex is relative to the frame's first cell and must be less than getFramePartCount.
        return framePartCellWidths[framePartStart[frame] + partIndex];
    }

    public static void drawFramePieces(Renderer g2d, int frameNo, int partIndex, int x, int y, int flip) {
        // Draws the commands of one cell around the anchor (x, y). Unflipped pieces start at x -
        // frameCenterX. Flipped ones mirror around x + frameCenterX: for x=50, centre 10, width 20
        // and dx 3, that is 60-20-3 = 37.
        int partId = framePartStart[frameNo] + partIndex;
        short endIdx = partSubStart[partId + 1];
        int rightX = x + frameCenterX[frameNo];
        int leftX = x - frameCenterX[frameNo];
        // y always uses the anchor subtraction, because flipping is horizontal only.
        int topY = y - frameCenterY[frameNo];
        for (int i = partSubStart[partId]; i < endIdx; i++)
            switch (subOps[i]) {
                case 0:
                    switch (flip) {
                        case 0:
                            g2d.drawImageTransformed(subSprites[i],
                                    leftX + subDx[i],
                                    topY + subDy[i],
                                    flip ^ subFlips[i]);
                            break;
                        case 1:
                            g2d.drawImageTransformed(subSprites[i],
                                    rightX - spriteWidths[subSprites[i]] - subDx[i],
                                    topY + subDy[i],
                                    flip ^ subFlips[i]);
                            break;
                    }
                    break;

                case 1:
                    switch (flip) {
                        case 0:
                            drawPart(g2d,
                                    subSprites[i],
                                    leftX + subDx[i],
                                    topY + subDy[i],
                                    flip ^ subFlips[i]);
                            break;
                        case 1:
                            drawPart(g2d,
                                    subSprites[i],
                                    rightX - partOriginX[subSprites[i]] - subDx[i],
                                    topY + subDy[i],
                                    flip ^ subFlips[i]);
                            break;
                    }
                    // The clip is reset after each part, as in drawParts.
                    g2d.resetClip();
                    break;
            }
    }

    /**
     * Reads /m: two section sizes, six per-level byte lengths, then an optional compact section,
     * an optional dense tile block section, and the level sections. Passing levelIdx -1 reads
     * every level; any other index skips earlier levels and stops after that one. Exceptions are
     * caught and discarded.
     */
    public static void loadMapData(int levelIdx, boolean loadCompact, boolean loadDense) {
        DataInputStream stream = SaveStore.openResource("/m");
        try {
            int compactSize = stream.readInt();
            int denseSize = stream.readInt();
            // Byte length of each level section, used to skip levels that are not requested.
            int[] nextSection = new int[6];
            for (int i = 0; i < 6; i++)
                nextSection[i] = stream.readInt();
            // When loadCompact is true, nothing here reads the compact section.
            if (!loadCompact) {
                stream.skip(compactSize);
            }
            if (!loadDense) {
                stream.skip(denseSize);
            } else {
                // Dense section: 32 tile blocks, each with a size, flags and a variable number of
                // entries packed into the shared tileBlock arrays.
                short accum = 0;
                for (int i = 0; i < 32; i++) {
                    tileBlockWidths[i] = stream.readByte();
                    tileBlockHeights[i] = stream.readByte();
                    tileBlockFlags[i] = stream.readByte();
                    tileBlockStart[i] = accum;
                    short dSubCount = stream.readShort();
                    for (int j = 0; j < dSubCount; j++) {
                        tileBlockOps[accum + j] = stream.readByte();
                        tileBlockSprites[accum + j] = stream.readShort();
                        tileBlockDx[accum + j] = stream.readByte();
                        tileBlockDy[accum + j] = stream.readByte();
                    }
                    accum += dSubCount;
                }
                // Closes the last block's range with the fixed entry array length.
                tileBlockStart[32] = 21;
            }
            // Running start of each loaded level's layers in the layer arrays.
            short accum = 0;
            for (int i = 0; i < 6; i++) {
                // Reads the level if all levels are requested or it is the requested one;
                // otherwise its whole section is skipped using its stored length.
                if (levelIdx == -1 || levelIdx == i) {
                    levelKinds[i] = stream.readByte();
                    levelColumns[i] = stream.readShort();
                    levelRowCounts[i] = stream.readShort();
                    levelOffsetX[i] = stream.readShort();
                    levelOffsetY[i] = stream.readShort();
                    levelModes[i] = stream.readByte();
                    levelParams[i] = stream.readShort();
                    // Both the collision and tile index maps hold one byte per cell in row-major
                    // order, columns varying fastest.
                    int mapCellCount = levelColumns[i] * levelRowCounts[i];
                    layerStart[i] = accum;
                    short count = stream.readShort();
                    layerCounts[i] = (byte) count;
                    for (int l = 0; l < count; l++) {
                        byte layerType = stream.readByte();
                        layerTypes[accum + l] = layerType;
                        boolean layerFlag = stream.readByte() == 1;
                        layerFlags[accum + l] = layerFlag;
                        short layerId = stream.readShort();
                        layerIds[accum + l] = layerId;
                        if (layerType == 2) { // collision map: run-length encoded, sign selects the value
                            collisionMaps[layerId] = new byte[mapCellCount];
                            byte[] collision = collisionMaps[layerId];
                            int cellIdx = 0;
                            byte run;
                            int blocked, runLength;
                            do {
                                run = stream.readByte();
                                // A run byte of 0 or more writes that many cells of value 1, and a
                                // negative byte writes its absolute value of cells of 0. For
                                // example, 5 gives five 1s and -3 gives three 0s, and a byte of 0
                                // writes nothing.
                                blocked = (run >= 0) ? 1 : 0;
                                runLength = blocked == 1 ? run : (-run);
                                for (int c = 0; c < runLength; c++) {
                                    collision[cellIdx] = (byte) blocked;
                                    cellIdx++;
                                }
                            } while (cellIdx < mapCellCount);
                        }
                        // Tile maps carry a key table (draw type and value per key) followed by an
                        // encoded cell map.
                        if (layerType == 0 && layerFlag) {
                            short tileSpriteKeyCount = stream.readShort();
                            tileTypes[layerId] = new byte[tileSpriteKeyCount];
                            tileValues[layerId] = new byte[tileSpriteKeyCount];
                            for (int tileSpriteIndex = 0; tileSpriteIndex < tileSpriteKeyCount; tileSpriteIndex++) {
                                tileTypes[layerId][tileSpriteIndex] = stream.readByte();
                                tileValues[layerId][tileSpriteIndex] = stream.readByte();
                            }
                            int cellIdx = 0;
                            tileIndexMaps[layerId] = new byte[mapCellCount];
                            do {
                                byte code;
                                // A negative code n marks -n empty cells (-1). A positive code k
                                // writes one cell with key k-1. A zero is followed by a count byte
                                // and a key byte: for example 0, 4, 3 writes four cells of key 2.
                                if ((code = stream.readByte()) < 0) {
                                    int runLength = code * -1;
                                    for (int c = 0; c < runLength; c++) {
                                        tileIndexMaps[layerId][cellIdx] = -1;
                                        cellIdx++;
                                    }
                                } else if (code > 0) {
                                    tileIndexMaps[layerId][cellIdx] = (byte) (code - 1);
                                    cellIdx++;
                                } else {
                                    byte runLength = stream.readByte();
                                    byte tileKey = (byte) (stream.readByte() - 1);
                                    for (int c = 0; c < runLength; c++) {
                                        tileIndexMaps[layerId][cellIdx] = tileKey;
                                        cellIdx++;
                                    }
                                }
                            } while (cellIdx < mapCellCount);
                        }
                    }
                    accum += count;
                    // After the requested level the loop stops, so later sections are never read.
                    if (i == levelIdx)
                        break;
                } else {
                    stream.skip(nextSection[i]);
                }
            }
            stream.close();
            // Indexes objects for all six levels, so their object layers must already have been
            // loaded.
            indexLevelObjects();
        } catch (Exception _ex) {
        }
    }

    // Collects the object cells and x barriers of every level map.
    private static final void indexLevelObjects() {
        // Two passes over each level's object layer: the first counts objects, hazards and
        // barriers so that the arrays can be sized exactly, and the second fills them.
        for (int i = 0; i < 6; i++) { // 6 = number of levels
            short w = levelColumns[i];
            short h = levelRowCounts[i];
            int layer = getObjectLayer(i);
            byte[] tileIdx = tileIndexMaps[layer];
            byte[] tileOps = tileValues[layer];
            byte objCount = 0;
            byte hazardCount = 0;
            byte barrierCount = 1; // one extra slot for the right edge of the map
            for (int j = 0; j < h; j++) {
                int tileRowOffset = j * w;
                for (int k = 0; k < w; k++) {
                    byte tIdx = -1;
                    if ((tIdx = tileIdx[k + tileRowOffset]) != -1) {
                        // Cells whose op is not listed, such as 0 to 3, are neither objects nor
                        // barriers.
                        switch (tileOps[tIdx]) {
                            // Case 4 falls through, so a hazard is counted both in hazardCount and
                            // in objCount.
                            case 4:
                                hazardCount++;
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                                objCount++;
                                break;

                            // Op 15 cells are not objects; they only add an x barrier.
                            case 15:
                                barrierCount++;
                                break;
                        }
                    }
                }
            }
            objectCounts[i] = objCount;
            barrierCounts[i] = barrierCount;
            hazardCounts[i] = hazardCount;
            objectTypes[i] = new int[objCount];
            objectX[i] = new int[objCount];
            objectY[i] = new int[objCount];
            barrierX[i] = new int[barrierCount];
            // objIdx and bIdx advance in the same order as the counts of the first pass, so they
            // end exactly at objCount and barrierCount - 1.
            int objIdx = 0, bIdx = 0;
            for (int j = 0; j < h; j++) {
                int tileRowOffset = j * w;
                for (int k = 0; k < w; k++) {
                    byte tIdx = -1;
                    if ((tIdx = tileIdx[k + tileRowOffset]) != -1) {
                        byte op;
                        switch (op = tileOps[tIdx]) {
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                                objectTypes[i][objIdx] = op;
                                // Objects sit at the centre of their 24 px cell: column 3, row 2
                                // gives (84, 60).
                                objectX[i][objIdx] = (k * 24) + 12;
                                objectY[i][objIdx++] = (j * 24) + 12;
                                break;

                            case 15:
                                // Barriers use the cell's left edge: column 10 gives 240.
                                barrierX[i][bIdx++] = k * 24;
                                break;
                        }
                    }
                }
            }
            // The slot reserved by the initial barrierCount of 1 gets the map's right edge.
            barrierX[i][bIdx] = w * 24;
            // The scan is row by row, so barrier x values come out in row order, not x order. This
            // bubble sort puts them in ascending order: for example 480, 240, 960 becomes 240,
            // 480, 960.
            for (int k = 0; k < barrierCount - 1; k++) {
                for (int o2 = 0; o2 < barrierCount - 1; o2++) {
                    if (barrierX[i][o2] > barrierX[i][o2 + 1]) {
                        int swap = barrierX[i][o2];
                        barrierX[i][o2] = barrierX[i][o2 + 1];
                        barrierX[i][o2 + 1] = swap;
                    }
                }
            }
        }
    }

    /**
     * Layer ids come three per level: 3i is the foreground layer, 3i+1 the object layer and 3i+2
     * the tile layer. Levels outside 0 to 5 give -1.
     */
    private static final int getTileLayer(int level) {
        switch (level) {
            case 0:
                return 2;
            case 1:
                return 5;
            case 2:
                return 8;
            case 3:
                return 11;
            case 4:
                return 14;
            case 5:
                return 17;
            default:
                break;
        }
        return -1;
    }

    /**
     * Sprites 115 to 117 are the same ids that drawRepeatedSprites places.
     */
    private static final int getBackgroundSprite(int level) {
        switch (level) {
            case 0:
                return 115;
            case 1:
                return 116;
            case 2:
                return 117;
            default:
                break;
        }
        return -1;
    }

    private static final int getForegroundLayer(int level) {
        switch (level) {
            case 0:
                return 0;
            case 1:
                return 3;
            case 2:
                return 6;
            case 3:
                return 9;
            case 4:
                return 12;
            case 5:
                return 15;
            default:
                break;
        }
        return -1;
    }

    // level -> layer id of its object map
    private static final int getObjectLayer(int level) {
        switch (level) {
            case 0:
                return 1;
            case 1:
                return 4;
            case 2:
                return 7;
            case 3:
                return 10;
            case 4:
                return 13;
            case 5:
                return 16;
            default:
                break;
        }
        return -1;
    }

    private static final int toLocalIndex(int level) {
        // Maps 0 to 5 to themselves and anything else to -1. The result picks the collision map.
        switch (level) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            default:
                break;
        }
        return -1;
    }

    /**
     * Ids outside 0 to 5 leave all state unchanged. Otherwise the runtime statics are set before
     * objects are placed, because loadLevelObjects reads them and calls setTile.
     */
    public static final void selectLevel(int levelId, StageScene stageScene) {
        int levelIdx = -1;
        switch (levelId) {
            case 0:
                levelIdx = 0;
                break;
            case 1:
                levelIdx = 1;
                break;
            case 2:
                levelIdx = 2;
                break;
            case 3:
                levelIdx = 3;
                break;
            case 4:
                levelIdx = 4;
                break;
            case 5:
                levelIdx = 5;
                break;
        }
        if (levelIdx != -1) {
            applyLevelState(levelIdx);
            loadLevelObjects(levelIdx, stageScene);
        }
    }

    private static final void applyLevelState(int levelIdx) {
        // Byte arithmetic: the object count plus 5 has to stay below 128.
        levelActorCount = (byte) (objectCounts[levelIdx] + 5); // +5 = spawn-pool slots
        levelTrapCount = hazardCounts[levelIdx];
        levelBarrierCount = barrierCounts[levelIdx];
        levelBarrierX = barrierX[levelIdx];
        levelCols = levelColumns[levelIdx];
        levelRows = levelRowCounts[levelIdx];
        // Horizontal scroll limit. For a 40-column map this is 960 - 176 - 50 = 734.
        scrollMaxX = (levelCols * 24) - 176 - 50; // 24 px tiles
        // For a 10-row map this is 240 - 153 = 87.
        scrollMaxY = (levelRows * 24) - 153;
        levelBgId = getBackgroundSprite(levelIdx);
        levelTileLayer = getTileLayer(levelIdx);
        levelForegroundLayer = getForegroundLayer(levelIdx);
        levelMapIndex = toLocalIndex(levelIdx);
    }

    /**
     * Builds the level's actor array as the map objects in scan order followed by 5 pooled spawn
     * slots. Op 4 traps are also collected into a separate array, and the player and boss statics
     * are set. Op 5 and op 15 cells create no Monster here.
     */
    private static final void loadLevelObjects(int levelIdx, StageScene stageScene) {
        int[] tileObjectOps = objectTypes[levelIdx];
        int[] tileObjectX = objectX[levelIdx];
        int[] tileObjectY = objectY[levelIdx];
        // Equal to objectCounts for the level, since levelActorCount added 5 to it.
        int objectCount = levelActorCount - 5; // minus spawn-pool slots
        stageScene.trapCount = levelTrapCount;
        stageScene.actorCount = levelActorCount;
        Monster[] levelActors = new Monster[levelActorCount];
        Monster[] traps;
        if (levelTrapCount > 0) {
            traps = new Monster[levelTrapCount];
        } else {
            traps = null;
        }
        StageScene.boss = null;
        int trapIndex = 0;
        for (int i = 0; i < objectCount; i++) {
            Monster m = null;
            switch (tileObjectOps[i]) {
                case 4:
                    // Each trap is stored both in traps and in the actor list at the same index as
                    // its object.
                    m = new Monster((byte) 12, 4);
                    traps[trapIndex++] = m;
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    m = new Monster((byte) 9, tileObjectOps[i]);
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    m = new Monster((byte) 10, tileObjectOps[i]);
                    // Marks the object's collision cell as value 2, which isWalkable blocks only
                    // for pixel rows 8 to 14 of the cell.
                    setTile(tileObjectX[i], tileObjectY[i], (byte) 2);
                    break;
                case 16:
                    // A player of the selected character kind carries over between levels;
                    // otherwise a new one is made for character 0 or 6.
                    if (StageScene.player != null && StageScene.player.kind == GameWorld.characterId) {
                        m = StageScene.player;
                    } else {
                        switch (GameWorld.characterId) {
                            case 0:
                                m = new Monster((byte) 0, 16);
                                m.hitPoints = Monster.maxHealth[0];
                                break;
                            case 6:
                                m = new Monster((byte) 6, 22);
                                m.hitPoints = Monster.maxHealth[0];
                                break;
                            default:
                                break;
                        }
                        StageScene.player = m;
                    }
                    m.setFacing((byte) 4);
                    break;
                case 17:
                    m = new Monster((byte) 1, 17);
                    break;
                case 18:
                    m = new Monster((byte) 2, 18);
                    break;
                case 19:
                    m = new Monster((byte) 3, 19);
                    break;
                case 20:
                    m = new Monster((byte) 4, 20);
                    break;
                case 21:
                    m = new Monster((byte) 5, 21);
                    break;
                case 22:
                    m = new Monster((byte) 6, 22);
                    // Among ops 22 to 24, the boss is the one with the highest kind found, so a
                    // later object of lower kind does not replace it.
                    if (StageScene.boss == null || StageScene.boss.kind < 6)
                        StageScene.boss = m;
                    break;
                case 23:
                    m = new Monster((byte) 7, 23);
                    if (StageScene.boss == null || StageScene.boss.kind < 7)
                        StageScene.boss = m;
                    break;
                case 24:
                    m = new Monster((byte) 8, 24);
                    if (StageScene.boss == null || StageScene.boss.kind < 8)
                        StageScene.boss = m;
                    break;
            }
            if (m != null) {
                m.x = tileObjectX[i];
                m.y = tileObjectY[i];
                // rank counts the barriers left of the actor. With barriers 240, 480, 960 and x =
                // 300 the rank is 1.
                m.rank = 0;
                for (int j = 0; j < levelBarrierCount; j++) {
                    if (m.x > levelBarrierX[j])
                        m.rank++;
                }
            }
            levelActors[i] = m;
        }
        // StageScene.player must be non-null at this point, either from an op 16 cell or kept from
        // an earlier level.
        StageScene.player.rank = -1;
        // The spawn pool is created once and reused across levels; only empty slots get a new
        // Monster.
        if (stageScene.spawnPool == null)
            stageScene.spawnPool = new Monster[5];
        for (int i = objectCount; i < levelActorCount; i++) {
            if (stageScene.spawnPool[i - objectCount] == null) {
                stageScene.spawnPool[i - objectCount] =
                    new Monster((byte) 11, 5);
            }
            levelActors[i] = stageScene.spawnPool[i - objectCount];
            // Pooled actors start removed and are parked outside the map until they are used.
            levelActors[i].removed = true;
            levelActors[i].x = -10;
            levelActors[i].y = 1000;
        }
        stageScene.traps = traps;
        stageScene.actors = levelActors;
    }

    public static final void drawRepeatedRow(Renderer g2d, int spriteIndex, int scroll, int scrollOffset) {
        // Tiles one sprite across the 176 px width with parallax: scroll and the vertical offset
        // are divided by 10. For a 64 px sprite and scroll 1000, 100 % 64 = 36, so drawing starts
        // at x = -36.
        short step = spriteWidths[spriteIndex];
        int mod = scroll / 10 % step;
        int offset = scrollOffset / 10;
        for (int x = -mod; x < 176; x += step)
            g2d.drawImage(spriteIndex, x, -offset);
    }

    public static final void drawRepeatedSprites(int count, Renderer g2d, int scroll, int scrollOffset) {
        // One repeat unit is sprite 115, then 117, then count copies of 116, and its width sets
        // both the modulo and the loop step.
        int step = spriteWidths[115] + spriteWidths[117] + spriteWidths[116] * count;
        int mod = scroll / 10 % step;
        int offset = scrollOffset / 10;
        for (int x = -mod; x < 176; x += step) {
            g2d.drawImage(115, x, -offset);
            g2d.drawImage(117, x + spriteWidths[115], -offset);
            for (int k = 0; k < count; k++)
                g2d.drawImage(116, x + spriteWidths[115] + spriteWidths[117] + spriteWidths[116] * k, -offset);

        }

    }

    // Draws the visible 24 px tiles of a tile map, starting at the given cell.
    public static final void drawTileLayer(Renderer g2d, int layer, int startCol, int startRow, int offsetX, int offsetY, int liftY) {
        // Each cell is drawn by its key's type: type 0 draws the key's value as a sprite id, and
        // type 9 uses the value as an index into the tileBlock entry arrays. Other types are
        // skipped. The loops stop on pixel position (176 by 188), not on column count, so the
        // caller must keep startCol and startRow within the map for the visible area.
        byte[] indexedTileKey = tileIndexMaps[layer];
        byte[] tileKey = tileValues[layer];
        byte[] tileType = tileTypes[layer];
        int y = -offsetY;
        int row = startRow;
        for (; y < 188; row++) {
            int x = -offsetX;
            int rowStart = levelCols * row;
            for (int col = startCol; x < 176; col++) {
                byte sp = -1;
                if ((sp = indexedTileKey[col + rowStart]) != -1) {
                    switch (tileType[sp]) {
                        case 0:
                            // Shake is added to every tile, and liftY raises the whole layer.
                            g2d.drawImage(tileKey[sp],
                                    x + StageScene.shakeX,
                                    y + StageScene.shakeY - liftY);
                            break;

                        case 9:
                            g2d.drawImage(tileBlockSprites[tileKey[sp]],
                                    x + tileBlockDx[tileKey[sp]]
                                            + StageScene.shakeX,
                                    y + tileBlockDy[tileKey[sp]]
                                            - liftY
                                            + StageScene.shakeY);
                            break;
                    }
                }
                x += 24;
            }

            y += 24;
        }

    }

    // *** MATH & COLLISION HELPERS ***

    public static int min(int i, int i1) {
        // On a tie the first argument is returned.
        return i <= i1 ? i : i1;
    }

    public static int max(int i, int i1) {
        return i <= i1 ? i1 : i;
    }

    public static int abs(int i) {
        if (i < 0)
            i = -i;
        return i;
    }

    public static boolean canMoveTo(int block, int px, int py, StageScene stageScene, boolean isPlayer) {
        // Once the boss is defeated every position counts as free.
        if (stageScene.bossDefeated)
            return true;
        byte tiles = tileBlockWidths[block];
        // Tests a grid of points: tiles+1 columns 24 px apart starting half the block width left
        // of px, in two rows at py-4 and py+4. For example, tiles 2 and px 100 test x = 76, 100,
        // 124. The first blocked point returns false.
        int left = px - (tiles * 24) / 2;
        int sensorX = left;
        int sensorY = py - 4, minX, maxX;
        // The player is limited to the scene's left and right bounds, and other actors to the
        // spawn range.
        if (isPlayer) {
            minX = stageScene.leftBound;
            maxX = stageScene.rightBound;
        } else {
            minX = stageScene.minSpawnX;
            maxX = stageScene.maxSpawnX;
        }
        boolean free = true;
        for (int row = 0; row < 2; row++) { // 2 sensor rows, 8 px apart
            for (int col = 0; col <= tiles; col++) {
                if (!(free = isWalkable(sensorX, sensorY, minX, maxX)))
                    return false;
                sensorX += 24;
            }

            sensorX = left;
            sensorY += 8;
        }

        return free;
    }

    // Checks whether a pixel position is walkable on the current collision map.
    private static boolean isWalkable(int px, int py, int minX, int maxX) {
        // Negative positions and positions outside the given x range count as blocked before the
        // map is consulted.
        if (px < 0 || py < 0 || px < minX || px > maxX)
            return false;
        int tcX = px / 24;
        int tcY = py / 24;
        // Cells past the map's right or bottom edge count as blocked.
        if (tcX >= levelCols || tcY >= levelRows)
            return false;
        // Value 0 is open and 1 is solid. Any other value blocks only pixel rows 8 to 14 within
        // the cell: py = 56 gives offset 8 and is blocked, while py = 50 gives offset 2 and is
        // free.
        switch (collisionMaps[levelMapIndex][tcX + tcY * levelCols]) {
            case 0:
                return true;

            case 1:
                return false;

            default:
                int offsetY = py % 24;
                if (offsetY >= 8 && offsetY < 15)
                    return false;
                break;
        }
        return true;
    }

    public static void setTile(int px, int py, byte tile) {
        // Overwrites the collision cell under the pixel position on the current map. It relies on
        // levelMapIndex and levelCols already being set by applyLevelState.
        int tcX = px / 24;
        int tcY = py / 24;
        collisionMaps[levelMapIndex][tcX + tcY * levelCols] = tile;
    }

    private static byte[] decodeDigits(String s1) {
        // Each character becomes its code minus '0', so '7' gives 7. Characters above '9' give
        // values above 9.
        int s1Len;
        byte[] s1Bytes = new byte[s1Len = s1.length()];
        int i = s1Len;
        while (--i >= 0) {
            s1Bytes[i] = (byte) (s1.charAt(i) - '0');
        }
        return s1Bytes;
    }

    public static final void loadGraphicsData() {
        // Reads /u in one fixed order: 7 scripts, 84 track segment counts, 419 segments with
        // command counts, 951 commands, 96 motions, 33 text entries, 33 shape entries and 112
        // paths. Exceptions are caught and discarded.
        DataInputStream stream = SaveStore.openResource("/u");
        try {
            int trackEnd = 0;
            for (int j = 0; j < 7; j++) {
                scriptParamX[j] = stream.readShort();
                scriptParamY[j] = stream.readShort();
                scriptLength[j] = stream.readShort();
                // Each script stores its track count as one byte, and the running sum becomes the
                // next start entry.
                trackEnd += stream.readByte();
                trackStart[j + 1] = (byte) trackEnd;
            }
            int segmentEnd = 0;
            for (int k2 = 0; k2 < 84; k2++) {
                segmentEnd += stream.readByte();
                trackSegmentStart[k2 + 1] = (short) segmentEnd;
            }
            int commandEnd = 0;
            for (int l1 = 0; l1 < 419; l1++) {
                segmentStart[l1] = stream.readShort();
                segmentLength[l1] = stream.readShort();
                // Command counts are bytes and are summed into the segment command starts.
                int commandCount = stream.readByte();
                commandEnd += commandCount;
                segmentCommandStart[l1 + 1] = (short) commandEnd;
            }
            for (int l4 = 0; l4 < 951; l4++) {
                commandX[l4] = stream.readShort();
                commandY[l4] = stream.readShort();
                commandFlip[l4] = stream.readByte();
                commandType[l4] = stream.readByte();
                commandId[l4] = stream.readShort();
                commandMotion[l4] = stream.readByte();
            }
            for (int j5 = 0; j5 < 96; j5++) {
                motionFrameMode[j5] = stream.readByte();
                motionPath[j5] = stream.readByte();
                motionMode[j5] = stream.readByte();
                motionOffsetX[j5] = stream.readShort();
                motionOffsetY[j5] = stream.readShort();
            }
            for (int k5 = 0; k5 < 33; k5++) {
                textColors[k5] = stream.readInt();
                textWrapWidths[k5] = stream.readByte();
                textLineSteps[k5] = stream.readByte();
                textMessages[k5] = stream.readByte();
                textFonts[k5] = stream.readByte();
            }
            for (int l5 = 0; l5 < 33; l5++) {
                shapeColors[l5] = stream.readInt();
                shapePaths[l5] = stream.readByte();
                shapeKinds[l5] = stream.readByte();
            }
            int pathEnd = 0;
            for (int j6 = 0; j6 < 112; j6++) {
                // Each path stores its point count as a byte followed by that many x, y pairs.
                int pointCount = stream.readByte();
                for (int k6 = 0; k6 < pointCount; k6++) {
                    pathX[k6 + pathEnd] = stream.readShort();
                    pathY[k6 + pathEnd] = stream.readShort();
                }
                pathEnd += pointCount;
                pathStart[j6 + 1] = (short) pathEnd;
            }
            stream.close();
        } catch (Exception _ex) {
        }
    }

    // Returns true when a script command of type 3 with id 132 is active at the given time.
    private static boolean hasStopMarker(int script, int time, int baseX, int baseY, boolean wrap) {
        // Walks the same tracks and commands as runScript without drawing anything. It still calls
        // setOffset, so drawOffsetX/drawOffsetY end up set by the last command visited.
        boolean found = false;
        if (wrap)
            time %= scriptLength[script];
        byte firstTrack = trackStart[script];
        byte endTrack = trackStart[script + 1];
        int track = endTrack;
        // Tracks are walked from last to first, with at most one active segment per track.
        while (--track >= firstTrack) {
            int segment;
            if ((segment = findSegment(time, trackSegmentStart[track], trackSegmentStart[track + 1])) >= 0) {
                short firstCommand = segmentCommandStart[segment];
                short endCommand = segmentCommandStart[segment + 1];
                int segmentTime = time - segmentStart[segment];
                short length = segmentLength[segment];
                int command = endCommand;
                while (--command >= firstCommand) {
                    short x = commandX[command];
                    short y = commandY[command];
                    byte type = commandType[command];
                    short id = commandId[command];
                    setOffset(x, y, commandMotion[command], segmentTime, length);
                    if (type == 3 && id == 132)
                        found = true;
                }
            }
        }
        return found;
    }

    public static byte runScript(Renderer g2d, int script, int time, int baseX, int baseY, boolean wrap) {
        // Returns -1 when no marker is active, 0 when a command with type 3 and id 132 is active,
        // or, for id 133, the number of time steps until a 132 marker is active. When several
        // markers are active, the one visited last decides the result.
        byte stopIn = -1;
        if (wrap)
            time %= scriptLength[script];
        byte firstTrack = trackStart[script];
        byte endTrack = trackStart[script + 1];
        int track = endTrack;
        // Tracks run backwards and commands within a segment run backwards too, so the first track
        // and first command are drawn last and end up on top.
        while (--track >= firstTrack) {
            int segment;
            if ((segment = findSegment(time, trackSegmentStart[track], trackSegmentStart[track + 1])) >= 0) {
                short firstCommand = segmentCommandStart[segment];
                short endCommand = segmentCommandStart[segment + 1];
                // Motions and frames get time relative to the start of the segment, not the script
                // time.
                int segmentTime = time - segmentStart[segment];
                short length = segmentLength[segment];
                int command = endCommand;
                while (--command >= firstCommand) {
                    short commandBaseX = commandX[command];
                    short commandBaseY = commandY[command];
                    byte flip = commandFlip[command];
                    byte type = commandType[command];
                    short id = commandId[command];
                    byte motion = commandMotion[command];
                    // setOffset writes the shared drawOffsetX/drawOffsetY, which are read right
                    // after for this command.
                    setOffset(commandBaseX, commandBaseY, motion, segmentTime, length);
                    int x = drawOffsetX + baseX;
                    int y = drawOffsetY + baseY;
                    switch (type) {
                        case 0:
                            g2d.resetClip();
                            g2d.drawImageTransformed(id, x, y, flip);
                            break;
                        case 1:
                            drawPart(g2d, id, x, y, flip);
                            break;
                        case 2:
                            drawParts(g2d, id, x, y, flip);
                            break;
                        case 3:
                            if (id == 133) {
                                // find how far ahead the next stop marker is
                                stopIn = 0;
                                // Counts forward from the next time step, using the same wrap
                                // setting, until hasStopMarker finds a 132 marker.
                                do {
                                    stopIn++;
                                } while (!hasStopMarker(script, time + stopIn, baseX, baseY, wrap));
                                break;
                            }
                            if (id == 132) {
                                stopIn = 0;
                                break;
                            }
                            // Other type 3 ids are frame numbers, drawn animated using the time
                            // from resolveFrameTime.
                            g2d.resetClip();
                            drawFrame(g2d, id, resolveFrameTime(motion, segmentTime, id), x, y,
                                    flip);
                            break;
                        case 15:
                            drawText(g2d, id, x, y, flip);
                            break;
                        case 16:
                            g2d.resetClip();
                            drawShape(g2d, id, x, y);
                            break;
                    }
                }
            }
        }
        return stopIn;
    }

    // Resolves the animation time to use for a frame, clamped unless the frame wraps.
    private static int resolveFrameTime(int motion, int time, int frame) {
        // Without a motion, or with frame mode 0, a looping frame keeps its time and any other
        // frame is held at its last time. For example, modulus 12 and time 20 give 11.
        if (motion < 0) {
            if (frameWrap[frame])
                return time;
            if (time >= frameModulus[frame])
                return frameModulus[frame] - 1;
            else
                return time;
        }
        int mode;
        if ((mode = motionFrameMode[motion]) == 0) {
            if (frameWrap[frame])
                return time;
            if (time >= frameModulus[frame])
                return frameModulus[frame] - 1;
            else
                return time;
        }
        // A negative mode pins the frame time: mode -3 always gives 2.
        if (mode < 0)
            return -mode - 1;
        // Positive modes index frameMap through frameMapStart. Times past the end of the map's
        // range pass through unchanged.
        mode--;
        byte mapStart = frameMapStart[mode];
        if (time >= frameMapStart[mode + 1] - mapStart)
            return time;
        else
            return frameMap[mapStart + time];
    }

    private static void drawShape(Renderer g2d, int shapeId, int x, int y) {
        // Takes its points from the shape's path: kinds 0 and 1 use the first two points as
        // opposite corners, kind 2 joins all points, kind 3 fills the polygon, and kind 4 draws
        // the first segment only.
        int color = shapeColors[shapeId];
        byte path = shapePaths[shapeId];
        byte kind = shapeKinds[shapeId];
        short first = pathStart[path];
        int end = pathStart[path + 1];
        g2d.setColor(color);
        switch (kind) {
            case 0: {
                short x1 = pathX[first];
                short y1 = pathY[first];
                short x2 = pathX[first + 1];
                short y2 = pathY[first + 1];
                // The corners are ordered with min and abs. Points (10,5) and (4,9) give x 4, y 5,
                // width 6, height 4; the outline is passed width-1 and height-1.
                g2d.drawRect(min(x1, x2) + x, min(y1, y2) + y, abs(x1
                        - x2) - 1, abs(y1 - y2) - 1);
                return;
            }

            case 1: {
                short x1 = pathX[first];
                short y1 = pathY[first];
                short x2 = pathX[first + 1];
                short y2 = pathY[first + 1];
                g2d.fillRect(min(x1, x2) + x, min(y1, y2) + y, abs(x1
                        - x2), abs(y1 - y2));
                return;
            }

            case 2: // polyline
                // The end is reduced by one so that j+1 stays inside the path.
                end--;
                for (int j = first; j < end; j++)
                    g2d.drawLine(pathX[j] + x, pathY[j] + y, pathX[j + 1] + x, pathY[j + 1] + y);

                return;

            case 3: // filled polygon
                fillPolygon(g2d, pathX, pathY, first, end - first, x, y);
                break;

            case 4:
                g2d.drawLine(pathX[first] + x, pathY[first] + y, pathX[first + 1] + x, pathY[first + 1] + y);
                return;
        }
    }

    private static void drawText(Renderer g2d, int textId, int x, int y, int flip) {
        // Wrapping and trimming happen once per text id, and the result is cached in wrappedLines.
        if (wrappedLines[textId] == null) {
            String msg = messages[textMessages[textId]];
            int wrapWidth = textWrapWidths[textId];
            if (wrapWidth == 0) {
                // A wrap width of 0 means no limit.
                wrapWidth = 0x7fffffff;
            }
            BitmapFont font = fonts[textFonts[textId]];
            wrappedLines[textId] = font.wrapText(msg.toCharArray(), wrapWidth);
            String[] assignedLines = wrappedLines[textId];
            for (int j = 0; j < assignedLines.length; j++) {
                String line = assignedLines[j];
                int length = line.length();
                // Trailing spaces and newlines are removed from each wrapped line.
                while (length > 0
                        && (line.charAt(length - 1) == ' ' || line
                                .charAt(length - 1) == '\n'))
                    length--;
                if (length != line.length())
                    assignedLines[j] = line.substring(0, length);
            }
        }
        String lines[] = wrappedLines[textId];
        int lineStep = textLineSteps[textId];
        BitmapFont font = fonts[textFonts[textId]];
        if (lineStep == 0)
            lineStep = font.getHeight();
        for (int k1 = 0; k1 < lines.length; k1++) {
            // The command's flip value is passed to drawAligned as a byte.
            font.drawAligned(g2d, x, y, lines[k1], (byte) flip);
            y += lineStep;
        }

    }

    private static void fillPolygon(Renderer g2d, short xs[], short ys[], int start, int count, int offsetX, int offsetY) {
        // The offset is stored in shared statics, and building and filling use shared buffers, so
        // only one polygon can be in progress at a time.
        polyOffsetX = offsetX;
        polyOffsetY = offsetY;
        buildEdgeTable(start, count, xs, ys);
        scanFill(g2d);
    }

    // Builds the edge table ([minY, maxY, x, slope] per edge) sorted for the scan fill.
    private static void buildEdgeTable(int start, int count, short xs[], short ys[]) {
        // The buffers grow only when a polygon has more edges than any before it; otherwise they
        // are reused.
        if (edges == null || edges.length < count << 2) {
            edges = new int[count << 2];
            inverseSlopes = new int[count];
            sortedEdges = new int[count << 2];
            activeEdges = new int[count << 2];
        }
        // Resets all scan state left over from the previous polygon.
        edgeIndex = 0;
        maxY = 0;
        insertPos = 0;
        spanStartX = 0;
        scanY = 0;
        pendingEdges = 0;
        activeCount = 0;
        spanParity = 1;
        activeIndex = -1;
        edgeCount = count;
        edgeLimit = edgeCount;
        edgeIndex = 0;
        while (edgeIndex < edgeLimit) {
            int edge = edgeIndex << 2;
            int from = edgeIndex + start;
            // Each vertex joins the next one, and the last vertex joins back to the first, closing
            // the polygon.
            if (edgeIndex < edgeLimit - 1) {
                int to = edgeIndex + 1 + start;
                // The end with the larger y becomes the edge's high end, and its x is stored.
                if (ys[edgeIndex + start] <= ys[to]) {
                    edges[edge] = ys[from];
                    edges[edge + 1] = ys[to];
                    edges[edge + 2] = xs[to];
                    edgeDx = xs[to] - xs[from];
                } else {
                    edges[edge] = ys[to];
                    edges[edge + 1] = ys[from];
                    edges[edge + 2] = xs[from];
                    edgeDx = xs[from] - xs[to];
                }
            } else if (ys[from] <= ys[start]) {
                edges[edge] = ys[from];
                edges[edge + 1] = ys[start];
                edges[edge + 2] = xs[start];
                edgeDx = xs[start] - xs[from];
            } else {
                edges[edge] = ys[start];
                edges[edge + 1] = ys[from];
                edges[edge + 2] = xs[from];
                edgeDx = xs[from] - xs[start];
            }
            edgeDy = edges[edge + 1] - edges[edge];
            // Vertical edges get the largest int as slope so that they are not mistaken for
            // horizontal ones.
            if (edgeDx == 0)
                edges[edge + 3] = 0x7fffffff;
            else
                edges[edge + 3] = (edgeDy << 10) / edgeDx; // 10-bit fixed point
            // The inverse slope is the x step per row. For dx 5 and dy 10 it is -(5120)/10 = -512,
            // half a pixel leftwards for each row upwards.
            if (edgeDy != 0)
                inverseSlopes[edgeIndex] = -(edgeDx << 10) / edgeDy;
            edgeIndex++;
        }
        int inserted = 0;
        // Inserts each non-horizontal edge into sortedEdges, ordered by high y from largest down,
        // and by x ascending among equal high y.
        for (int e = 0; e < count; e++) {
            insertPos = 0;
            int edge = e << 2;
            // Slope 0 arises when dy is 0 and dx is not, which is a horizontal edge; those add
            // nothing to the fill.
            if (edges[edge + 3] == 0) { // horizontal edge, dropped
                edgeCount--;
            } else {
                if (inserted == 0) {
                    sortedEdges[0] = edges[edge];
                    sortedEdges[1] = edges[edge + 1];
                    sortedEdges[2] = edges[edge + 2];
                    sortedEdges[3] = inverseSlopes[e];
                } else {
                    int endY = edges[edge + 1];
                    // Skips entries whose high y is larger than this edge's.
                    for (int sorted = (insertPos << 2) + 1; endY < sortedEdges[sorted] && insertPos < inserted; sorted += 4)
                        insertPos++;

                    int topX = edges[edge + 2];
                    // Among entries with the same high y, skips those whose x is smaller.
                    for (int sorted = (insertPos << 2) + 1; topX > sortedEdges[sorted + 1] && endY <= sortedEdges[sorted]
                            && insertPos < inserted; sorted += 4)
                        insertPos++;
                    // Shifts entries down one slot, from the end of the buffer to insertPos, to
                    // open a gap for the new edge.
                    edgeLimit = count - 1;
                    while (edgeLimit > insertPos) {
                        int target = edgeLimit << 2;
                        int source = edgeLimit - 1 << 2;
                        System.arraycopy(sortedEdges, source, sortedEdges, target, 4);
                        edgeLimit--;
                    }
                    int slot = insertPos << 2;
                    System.arraycopy(edges, edge, sortedEdges, slot, 3);
                    sortedEdges[slot + 3] = inverseSlopes[e];
                }
                inserted++;
            }
        }

        int remaining = edgeCount;
        pendingEdges = inserted;
        // maxY is the largest high y. The loop checks field 1 of every remaining edge at offsets
        // 5, 9 and so on.
        maxY = sortedEdges[1];
        int endField = 5;
        int k = 1;
        while (k < remaining) {
            if (maxY < sortedEdges[endField])
                maxY = sortedEdges[endField];
            k++;
            endField += 4;
        }
        scanY = maxY;
        pendingEdges = remaining;
        activeCount = 0;
        int xField = 2;
        for (int n = 0; n < remaining; n++) {
            // Converts the stored x values to 10-bit fixed point, so that inverse slopes can be
            // added directly.
            sortedEdges[xField] <<= 10;
            xField += 4;
        }
        edgeLimit = 0;
        // Edges whose high end lies on the starting row become active first.
        while (edgeLimit < remaining) {
            int edge = edgeLimit << 2;
            if (sortedEdges[edge + 1] == scanY) {
                int slot = activeCount << 2;
                System.arraycopy(sortedEdges, edge, activeEdges, slot, 4);
                activeCount++;
                pendingEdges--;
            }
            edgeLimit++;
        }
    }

    // Fills the polygon one scanline at a time, moving upwards from the lowest point.
    private static void scanFill(Renderer g2d) {
        // Repeats row by row from maxY upwards. The active edges are walked in x order, and a line
        // is drawn between each pair (first to second, third to fourth). Then scanY moves up one
        // row, x values advance, finished edges are dropped, new edges are added, and the list is
        // re-sorted by x.
        if (activeCount == 0) {
            return;
        }
        while (activeCount != 0) {
            int xField = (activeIndex + 1 << 2) + 2;
            while (activeIndex < activeCount - 1) {
                // Fixed-point x is truncated back to pixels before drawing.
                int x = activeEdges[xField] >> 10;
                if (spanParity == 0)
                    g2d.drawLine(spanStartX + polyOffsetX, scanY + polyOffsetY,
                            x + polyOffsetX, scanY + polyOffsetY);
                spanStartX = x;
                activeIndex++;
                xField += 4;
                spanParity = 1 - spanParity;
            }
            // Reached once every active edge of this row has been crossed; the per-row state is
            // then reset for the next row.
            if (activeIndex == activeCount - 1) {
                activeIndex = -1;
                spanParity = 1;
                spanStartX = 0;
                scanY--;
                edgeLimit = 0;
                while (edgeLimit < activeCount) { // advance the x of each active edge
                    int edge = edgeLimit << 2;
                    activeEdges[edge + 2] = activeEdges[edge + 2] + activeEdges[edge + 3];
                    edgeLimit++;
                }
                edgeLimit = activeCount - 1;
                while (edgeLimit >= 0) { // drop edges that have ended
                    // An edge ends once the scanline reaches its low y. The last entry is copied
                    // into its slot, and the backward walk keeps this safe.
                    if (scanY <= activeEdges[edgeLimit << 2]) {
                        int last = activeCount - 1 << 2;
                        int edge = edgeLimit << 2;
                        if (last != edge)
                            System.arraycopy(activeEdges, last, activeEdges, edge, 4);
                        activeCount--;
                    }
                    edgeLimit--;
                }
                edgeLimit = 0;
                // Edges whose high end is on the new row join the active list.
                while (edgeLimit < edgeCount) { // add edges starting on this scanline
                    int edge = edgeLimit << 2;
                    if (sortedEdges[edge + 1] == scanY) {
                        int slot = activeCount << 2;
                        System.arraycopy(sortedEdges, edge, activeEdges, slot, 4);
                        activeCount++;
                        pendingEdges--;
                    }
                    edgeLimit++;
                }
                edgeLimit = 0;
                // Insertion sort: each edge is moved before the first earlier edge with a larger
                // x.
                while (edgeLimit <= activeCount - 1) { // keep active edges sorted by x
                    int edge = edgeLimit << 2;
                    int x = activeEdges[edge + 2];
                    int field = 2;
                    edgeIndex = 0;
                    for (; x >= activeEdges[field] && edgeIndex < edgeLimit; field += 4)
                        edgeIndex++;
                    if (edgeIndex != edgeLimit) {
                        System.arraycopy(activeEdges, edge, edgeSwap, 0, 4);
                        System.arraycopy(activeEdges, edgeIndex << 2, activeEdges, edgeIndex + 1 << 2,
                                edgeLimit - edgeIndex << 2);
                        int slot = edgeIndex << 2;
                        System.arraycopy(edgeSwap, 0, activeEdges, slot, 4);
                    }
                    edgeLimit++;
                }
            }
        }
    }

    // Binary search for the segment in [from, to) that covers the given time.
    private static int findSegment(int time, int from, int to) {
        // The segments in the track must be sorted by start and must not overlap. A segment with
        // start 10 and length 5 matches times 10 to 14. If no segment covers the time, -1 is
        // returned.
        int low = from;
        int high = to - 1;
        while (low <= high) {
            // Shift binds more loosely than addition, so this is (low + high) / 2.
            int mid = low + high >> 1;
            short start = segmentStart[mid];
            if (start + segmentLength[mid] - 1 < time)
                low = mid + 1;
            else if (start <= time)
                return mid;
            else
                high = mid - 1;
        }
        return -1;
    }

    private static void setOffset(int baseX, int baseY, int motion, int time, int length) {
        // With no motion the command sits at its base position.
        if (motion < 0) {
            drawOffsetX = baseX;
            drawOffsetY = baseY;
            return;
        }
        byte mode;
        // Mode 0 steps one path point per time unit and adds the motion offset. Outside the path's
        // length the base is used without the offset.
        if ((mode = motionMode[motion]) == 0) {
            byte path = motionPath[motion];
            int first = pathStart[path];
            if (time >= 0 && time < pathStart[path + 1] - first) {
                int point = first + time;
                drawOffsetY = baseY + motionOffsetY[motion] + pathY[point];
                drawOffsetX = baseX + motionOffsetX[motion] + pathX[point];
                return;
            }
            drawOffsetX = baseX;
            drawOffsetY = baseY;
            return;
        }
        byte path = motionPath[motion];
        int first = pathStart[path];
        int end = pathStart[path + 1];
        // An empty path leaves the base position.
        if (first == end) {
            drawOffsetX = baseX;
            drawOffsetY = baseY;
            return;
        }
        if (first != end - 1 && length > 1) {
            // interpolate along the path in 10-bit fixed point
            int points = end - first;
            // Spreads the segment's length over the path in 10-bit fixed point. With 3 points,
            // length 5 and time 1, position is 1024*1*2/4 = 512: point 0 with fraction 512,
            // halfway to point 1.
            int position = (time << 10) * (points - 1) / (length - 1);
            int point = position >> 10;
            int fraction = position - (point << 10);
            int from = point + first;
            // At the last point there is no next point, so the position holds there.
            int to = from == ((first + points) - 1) ? from : from + 1;
            short fromX = pathX[from];
            short toX = pathX[to];
            short fromY = pathY[from];
            short toY = pathY[to];
            drawOffsetX = baseX + ((fromX * (1024 - fraction) + toX * fraction) >> 10) + motionOffsetX[motion];
            drawOffsetY = baseY + ((fromY * (1024 - fraction) + toY * fraction) >> 10) + motionOffsetY[motion];
            return;
        }
        // A single-point path, or a segment of length 1 or less, uses the first point plus the
        // motion offset.
        drawOffsetX = baseX + pathX[first] + motionOffsetX[motion];
        drawOffsetY = baseY + pathY[first] + motionOffsetY[motion];
    }
}

/*
 * Runs a tile-pair matching board: a grid sized to the screen is filled with pairs of tile types
 * and shuffled. The player picks two equal tiles with the cursor. tryMatch accepts a pair joined
 * by a path with at most two turns, which may run just outside the board edge, and empties both
 * cells. Each frame, the caller then draws the path once with drawPath and runs animateRemoval
 * until it ends; that method slides neighbouring tiles in by pointLevel and reshuffles when no
 * pair is left. The pick, match, path and moveType fields are shared state between these steps,
 * and picks made during the animation are held in a second set until it ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * All board state lives in one instance; the host screen supplies the random numbers, the sprite
 * drawing and the slide direction.
 */
public final class PairBoard {

    /**
     * Host screen: gives the screen size, randomInt, drawSpriteFrame, softKeySprite and
     * pointLevel.
     */
    private mtime.game.GameScreen canvas = null;
    /**
     * Sprite holder: iconSprite for tiles, selectFrame with its current frame, cleanIcon, the two
     * line images and the bottom-bar sprites used for sizing.
     */
    private GameScreen assets = null;
    /**
     * 0 means nothing picked, 1 means a first tile at (pickRow, pickCol), and 2 means an equal
     * second tile at (matchRow, matchCol) waiting for tryMatch.
     */
    private int pickCount = 0;
    private int pickRow = 0;
    private int pickCol = 0;
    private int matchRow = 0;
    private int matchCol = 0;
    /**
     * Same meaning as pickCount, but for picks made while a removal animates.
     */
    private int pick2Count = 0;
    private int pick2Row = 0;
    private int pick2Col = 0;
    private int match2Row = 0;
    private int match2Col = 0;
    /**
     * Public so input code can move it; select reads the tile under it.
     */
    public int cursorRow = 0;
    public int cursorCol = 0;
    /**
     * Set once in the constructor from the screen size; the grid array has these sizes.
     */
    public int rows = 0;
    public int cols = 0;
    /**
     * Indexed grid[row][col]; 0 is an empty cell, and a tile value v is drawn with iconSprite
     * frame v - 1.
     */
    private int[][] grid = null;
    public int cellWidth;
    public int cellHeight;
    /**
     * Pixel position of the top-left corner of cell (0, 0); every cell is drawn at origin plus
     * index times cell size.
     */
    public int originX;
    public int originY;
    /**
     * Kind of the last found connection: 0 none, 1 straight along a row, 2 straight along a
     * column, 3 one turn at (pickRow, matchCol), 4 one turn at (matchRow, pickCol), 5 two turns
     * through path.
     */
    private int moveType;
    /**
     * Two turn cells as row, col, row, col for moveType 5. A value of -1, rows or cols marks a
     * cell just outside the board.
     */
    private int[] path = new int[4];
    /**
     * Set by drawPath and cleared by animateRemoval; while true, select writes to the pick2
     * fields.
     */
    private boolean animating = false;
    /**
     * Frame counter of the removal animation; it counts 1 to 9 and then resets.
     */
    private int frame;
    private int[] fallRows = null;  // next row to drop in each column
    private int[][][] fallSprites = null; // stores falling tile positions
    /**
     * Column launched on the previous animateFall call; the next call avoids it when it can.
     */
    private int lastFallCol = 0;

    public PairBoard(mtime.game.GameScreen gameScreen, GameScreen gameAssets)
    {
        cellWidth = -1;
        cellHeight = -1;
        originX = 0;
        originY = 0;
        canvas = gameScreen;
        assets = gameAssets;
        // Cell size equals the tile sprite size, so tiles sit edge to edge.
        cellWidth = assets.iconSprite.size[0];
        cellHeight = assets.iconSprite.size[1];
        // Known screen widths get fixed board sizes; any other width falls through to 10 columns
        // by 13 rows.
        if (gameScreen.screenWidth == 240)
        {
            cols = 10;
            rows = 10;
        } else
        if (gameScreen.screenWidth == 176)
        {
            cols = 8;
            if (gameScreen.screenHeight == 220)
                rows = 9;
            else
                rows = 8;
        } else
        if (gameScreen.screenWidth == 320)
        {
            cols = 8;
            rows = 9;
        } else
        if (gameScreen.screenWidth == 128)
        {
            // Keeps one cell's width free, then rounds down to an even count. For example, width
            // 128 and cellWidth 14 give (128 - 28) / 14 = 7, which becomes 6.
            cols = (gameScreen.screenWidth - (cellWidth << 1)) / cellWidth;
            if (cols % 2 != 0)
                cols--;
            // Starts the bottom-area height from toolSprite; the chain below may raise it.
            int bottomHeight = assets.toolSprite.size[1];
            if (assets.numSprite.size[1] > bottomHeight)
                bottomHeight = assets.numSprite.size[1];
            else
            if (assets.keySprite.size[1] > bottomHeight)
                bottomHeight = assets.keySprite.size[1];
            // Height left for rows is the screen height minus one cell, half the softKeySprite
            // height, and the tallest bottom sprite that the if/else chain picked. Because of the
            // else, keySprite is checked only when numSprite is not taller than toolSprite.
            rows = (gameScreen.screenHeight - cellHeight - (gameScreen.softKeySprite.size[1] >> 1) - bottomHeight) / cellHeight;
        } else
        {
            cols = 10;
            rows = 13;
        }
        grid = null;
        // Allocated only after rows and cols are final, so every branch above sizes it.
        grid = new int[rows][cols];
        // Shift binds looser than subtraction, so this is (screenWidth - cols * cellWidth) / 2,
        // which centres the board. For example, 240 wide with 10 cells of 22 gives 10.
        originX = gameScreen.screenWidth - cols * cellWidth >> 1;
        // Centres the board vertically, then moves it up by half a tile height.
        originY = (gameScreen.screenHeight - rows * cellHeight >> 1) - (assets.iconSprite.size[1] >> 1);
        // Fills and shuffles the new grid, so the board is playable as soon as it is built.
        reset();
    }

    /**
     * Refills every cell and reshuffles. The main pick, the cursor and the animation frame go back
     * to zero, while the pick2 fields, moveType and animating keep their values.
     */
    public final void reset()
    {
        pickCount = 0;
        pickRow = 0;
        pickCol = 0;
        matchRow = 0;
        matchCol = 0;
        cursorRow = 0;
        cursorCol = 0;
        frame = 0;
        // Starts at 0 so the first increment, at cell 0, yields type 1.
        int tileType = 0;
        // Tile types are written in pairs, so every type appears an even number of times. With 8x8
        // = 64 cells and a frameCount of 16, types 1..16 each appear twice, then the cycle repeats
        // and each type appears four times. An odd cols*rows leaves the last type once, unpaired.
        for (int cell = 0; cell < cols * rows; cell++)
        {
            if (cell % 2 == 0)
            {
                tileType++;
                // iconSprite's frameCount is the number of tile types. Grid values run from 1 to
                // frameCount, and 0 means an empty cell.
                if (tileType > assets.iconSprite.frameCount)
                    tileType = 1;
            }
            // Cells are walked in row-major order. With cols = 8, cell 10 lands at row 1, column
            // 2, and cells 10 and 11 share a type.
            grid[cell / cols][cell % cols] = tileType;
        }

        // Without this the equal pairs would sit side by side.
        shuffle();
    }

    /**
     * Plays one frame of a drop-in animation and returns true once every tile has landed. Each
     * call launches one new tile from the top of a random column, filling that column from the
     * bottom row upward, and moves all tiles already in flight. Call it each frame until it
     * returns true.
     */
    public final boolean animateFall(Graphics graphics)
    {
        boolean done = true;
        // Tiles fall one and a half cells per frame; for example, cellHeight 20 gives 30 pixels.
        int fallStep = cellHeight + (cellHeight >> 1);
        // Initialize fall positions if needed
        if (fallRows == null) {
            fallRows = new int[cols];
            fallSprites = new int[rows][cols][3]; // x, y, landed flag
            for (int col = 0; col < cols; col++) {
                fallRows[col] = rows - 1; // start from the bottom row
            }
            // Seed lastFallCol with a random column
            lastFallCol = canvas.randomInt(cols);
        }

        // Pick a random column that hasn't completed its fall and isn't the last column we used
        int validColsCount = 0;
        // Collects the columns whose fallRows is still 0 or more, meaning they still have a tile
        // to launch.
        int[] validCols = new int[cols];
        int chosenCol = 0;
        
        for (int col = 0; col < cols; col++) {
            if (fallRows[col] >= 0) {  // column still has tiles to fall
                validCols[validColsCount++] = col;
            }
        }

        if (validColsCount > 0) {
            // Randomly select one column that isn't the last selected column
            int randomIndex = canvas.randomInt(validColsCount);
            chosenCol = validCols[randomIndex];
            
            // When the random column repeats the last one and another exists, the next entry is
            // taken, wrapping to the start. For example, validCols {2, 5, 7}, index 2 and
            // lastFallCol 7 give index 0, which is column 2.
            if (chosenCol == lastFallCol && validColsCount > 1) {
                int randomIndex2 = randomIndex < validColsCount-1 ? randomIndex + 1 : 0;
                chosenCol = validCols[randomIndex2];
            }
            int col = chosenCol;
            
            // The new tile is placed at its column's x and one cell above the screen top, and
            // marked not landed.
            fallSprites[fallRows[col]][col][0] = originX + col * cellWidth;
            fallSprites[fallRows[col]][col][1] = -1 * cellHeight;
            fallSprites[fallRows[col]][col][2] = 0;
            // A launch on this call keeps the animation going for at least one more frame.
            done = false;

        }

        // Draw and animate all falling sprites
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Only rows below fallRows[col] have been launched. The tile set up on this call
                // is drawn from the next call on, because fallRows moves only after this loop.
                if (row > fallRows[col]) {
                    if (fallSprites[row][col][2] == 0) {
                        // Drawn at its current y first and moved afterwards, so the tile is seen
                        // at its start position.
                        canvas.drawSpriteFrame(graphics, assets.iconSprite, 
                                (byte)(grid[row][col] - 1), 
                                fallSprites[row][col][0],
                                fallSprites[row][col][1],
                                true, 0);
                        
                        fallSprites[row][col][1] += fallStep;
                        // A tile counts as landed once it reaches or passes its target row.
                        if (fallSprites[row][col][1] >= originY + row * cellHeight) {
                            fallSprites[row][col][2] = 1; // mark as landed
                        }
                        done = false;
                    } else {
                        // Landed tiles are drawn at the exact row position, so an overshoot from
                        // the last step is not shown.
                        canvas.drawSpriteFrame(graphics, assets.iconSprite, 
                                (byte)(grid[row][col] - 1), 
                                fallSprites[row][col][0],
                                originY + row * cellHeight,
                                true, 0);
                    }
                }
            }
        }

        // Update fall positions if we have valid column
        if (validColsCount > 0) {
            // This advances the chosen column to the next row up; at -1 the column is finished.
            fallRows[chosenCol]--;
        }
        // When no column was left, chosenCol stays 0 and that is stored.
        lastFallCol = chosenCol;

        // True only when no column had a tile left and no tile was in flight on this call.
        if (done) {
            fallRows = null;
            fallSprites = null;
        }

        return done;
    }

    /**
     * Draws every non-empty cell at its grid position, using the tile value minus one as the
     * sprite frame.
     */
    public final void drawGrid(Graphics graphics)
    {
        for (int row = 0; row < grid.length; row++)
        {
            for (int col = 0; col < grid[row].length; col++)
                if (grid[row][col] != 0)
                    canvas.drawSpriteFrame(graphics, assets.iconSprite, (byte)(grid[row][col] - 1), originX + col * cellWidth, originY + row * cellHeight, false, 0);

        }

    }

    /**
     * Frames the main picks and then the queued picks, using the shared animated frame of
     * selectFrame. A count of 2 frames both tiles of the pair.
     */
    public final void drawSelection(Graphics graphics)
    {
        switch (pickCount)
        {
        case 1: // '\001'
            canvas.drawSpriteFrame(graphics, assets.selectFrame, (byte)assets.frame, originX + pickCol * cellWidth, originY + pickRow * cellHeight, false, 0);
            break;

        case 2: // '\002'
            canvas.drawSpriteFrame(graphics, assets.selectFrame, (byte)assets.frame, originX + pickCol * cellWidth, originY + pickRow * cellHeight, false, 0);
            canvas.drawSpriteFrame(graphics, assets.selectFrame, (byte)assets.frame, originX + matchCol * cellWidth, originY + matchRow * cellHeight, false, 0);
            break;
        }
        switch (pick2Count)
        {
        case 1: // '\001'
            canvas.drawSpriteFrame(graphics, assets.selectFrame, (byte)assets.frame, originX + pick2Col * cellWidth, originY + pick2Row * cellHeight, false, 0);
            break;

        case 2: // '\002'
            canvas.drawSpriteFrame(graphics, assets.selectFrame, (byte)assets.frame, originX + pick2Col * cellWidth, originY + pick2Row * cellHeight, false, 0);
            canvas.drawSpriteFrame(graphics, assets.selectFrame, (byte)assets.frame, originX + match2Col * cellWidth, originY + match2Row * cellHeight, false, 0);
            break;
        }

    }

    /**
     * Draws the connection found by tryMatch or findMatch as one to three straight segments. It
     * does so only on the first call after the match, and that call also starts the removal
     * animation.
     */
    public final void drawPath(Graphics graphics)
    {
        if (moveType == 0)
            return;
        // The animating flag set here blocks new first picks. select() then routes input to the
        // pick2 fields until animateRemoval clears the flag.
        animating = true;
        switch (moveType)
        {
        case 1: // '\001'
        case 2: // '\002'
            // Types 1 and 2 are a straight segment, which drawLine handles in either direction.
            drawLine(graphics, pickRow, pickCol, matchRow, matchCol);
            break;

        case 3: // '\003'
            // The turn cell (pickRow, matchCol) matches the corner that connectType tests first.
            drawLine(graphics, pickRow, pickCol, pickRow, matchCol);
            drawLine(graphics, pickRow, matchCol, matchRow, matchCol);
            break;

        case 4: // '\004'
            // The turn cell (matchRow, pickCol) matches the corner that connectType tests second.
            drawLine(graphics, pickRow, pickCol, matchRow, pickCol);
            drawLine(graphics, matchRow, pickCol, matchRow, matchCol);
            break;

        case 5: // '\005'
            // Three segments: first tile to the first turn, the first turn to the second, and the
            // second turn to the matched tile.
            drawLine(graphics, pickRow, pickCol, path[0], path[1]);
            drawLine(graphics, path[0], path[1], path[2], path[3]);
            drawLine(graphics, path[2], path[3], matchRow, matchCol);
            break;
        }
        // Cleared so later calls return at once; the line shows for a single frame, while
        // animating stays set.
        moveType = 0;
    }

    /**
     * Draws a straight segment between two cell centres as one line image per cell step, anchored
     * at the centres. Equal rows give a horizontal segment; otherwise a vertical one is drawn in
     * col1. For example, col1 5 and col2 2 give length 3, with images at the centres of columns 2,
     * 3 and 4. Rows or columns of -1 or rows/cols draw just outside the board.
     */
    private void drawLine(Graphics graphics, int row1, int col1, int row2, int col2)
    {
        boolean vertical = true;
        if (row1 == row2)
            vertical = false;
        if (!vertical)
        {
            int length = Math.abs(col2 - col1);
            // Starts from the smaller column so the loop always steps rightward.
            if (col2 < col1)
                col1 = col2;
            for (int step = 0; step < length; step++)
                graphics.drawImage(assets.horizontalLine, originX + (col1 + step) * cellWidth + cellWidth / 2, originY + row1 * cellHeight + cellHeight / 2, Graphics.TOP | Graphics.LEFT);

        } else
        {
            int length = Math.abs(row2 - row1);
            // Starts from the smaller row so the loop always steps downward.
            if (row2 < row1)
                row1 = row2;
            for (int step = 0; step < length; step++)
                graphics.drawImage(assets.verticalLine, originX + col1 * cellWidth + cellWidth / 2, originY + (row1 + step) * cellHeight + cellHeight / 2, Graphics.TOP | Graphics.LEFT);

        }
    }

    /**
     * Handles a press on the cursor cell; empty cells are ignored. The count is raised first and
     * then switched on. Going from 0 to 1 records the first tile. Going from 1 to 2 does one of
     * three things: the same cell deselects, an equal tile becomes the match, and any other tile
     * becomes the new first pick. A press while a pair is waiting (2 to 3) starts over from the
     * cursor.
     */
    public final void select()
    {
        if (grid[cursorRow][cursorCol] == 0)
            return;
        if (!animating)
        {
            pickCount++;
            switch (pickCount)
            {
            default:
                pickCount = 1;
                pickRow = cursorRow;
                pickCol = cursorCol;
                break;

            case 2: // '\002'
                // Picking the same cell twice cancels the selection.
                if (pickRow == cursorRow && pickCol == cursorCol)
                {
                    pickCount = 0;
                    return;
                }
                // The pair is only recorded here; whether a path joins it is decided later in
                // tryMatch.
                if (grid[cursorRow][cursorCol] == grid[pickRow][pickCol])
                {
                    matchRow = cursorRow;
                    matchCol = cursorCol;
                    return;
                } else
                {
                    // A tile of another type replaces the first pick rather than clearing it.
                    pickCount = 1;
                    pickRow = cursorRow;
                    pickCol = cursorCol;
                    return;
                }

            case 1: // '\001'
                pickRow = cursorRow;
                pickCol = cursorCol;
                break;
            }
            return;
        }
        // While a match animates, picks go to this separate set. animateRemoval copies it into
        // the main set when the animation ends.
        pick2Count++;
        switch (pick2Count)
        {
        default:
            pick2Count = 1;
            pick2Row = cursorRow;
            pick2Col = cursorCol;
            break;

        case 2: // '\002'
            // Mirrors the main case: a repeated cell cancels the queued pick.
            if (pick2Row == cursorRow && pick2Col == cursorCol)
            {
                pick2Count = 0;
                return;
            }
            if (grid[cursorRow][cursorCol] == grid[pick2Row][pick2Col])
            {
                match2Row = cursorRow;
                match2Col = cursorCol;
                return;
            } else
            {
                pick2Count = 1;
                pick2Row = cursorRow;
                pick2Col = cursorCol;
                return;
            }

        case 1: // '\001'
            pick2Row = cursorRow;
            pick2Col = cursorCol;
            break;
        }
    }

    /**
     * A cell with value 0 counts as empty.
     */
    private boolean isEmpty(int row, int col)
    {
        return grid[row][col] == 0;
    }

    /**
     * True when both cells share a row and every cell strictly between them is empty; the end
     * cells are not checked. Adjacent cells have nothing between them and pass. An end column of
     * -1 or cols scans up to the board edge. For example, col1 3 and col2 -1 check columns 2, 1
     * and 0.
     */
    private boolean isClearHorizontal(int row1, int col1, int row2, int col2)
    {
        if (row1 != row2)
            return false;
        if (col1 > col2)
        {
            // Scans from col1 - 1 down to col2 + 1; the other branch does the same with the ends
            // swapped.
            for (int col = col1 - 1; col > col2; col--)
                if (grid[row1][col] != 0)
                    return false;

        } else
        {
            for (int col = col2 - 1; col > col1; col--)
                if (grid[row1][col] != 0)
                    return false;

        }
        return true;
    }

    /**
     * Column form of isClearHorizontal: true when both cells share a column and every cell
     * strictly between them is empty. An end row of -1 scans rows 0 to row1 - 1, and an end row of
     * rows scans from row1 + 1 to the bottom.
     */
    private boolean isClearVertical(int row1, int col1, int row2, int col2)
    {
        if (col1 != col2)
            return false;
        if (row2 > row1)
        {
            for (int row = row1 + 1; row < row2; row++)
                if (grid[row][col1] != 0)
                    return false;

        } else
        {
            for (int row = row2 + 1; row < row1; row++)
                if (grid[row][col1] != 0)
                    return false;

        }
        return true;
    }

    // One-corner route: 3 turns at (row1, col2), 4 turns at (row2, col1), 0 if neither is clear
    private int connectType(int row1, int col1, int row2, int col2)
    {
        // The turn cell must be empty because the path passes through it. For example, (2, 1) to
        // (5, 4) returns 3 when (2, 4), (2, 2), (2, 3), (3, 4) and (4, 4) are all empty. The plain
        // & runs both scans; they only read the grid, so the result is the same.
        if (isEmpty(row1, col2) && isClearHorizontal(row1, col1, row1, col2) & isClearVertical(row1, col2, row2, col2))
        {
            return 3;
        }
        if (isEmpty(row2, col1) && isClearVertical(row1, col1, row2, col1) & isClearHorizontal(row2, col1, row2, col2))
        {
            return 4;
        } else
        {
            return 0;
        }
    }

    /**
     * Looks for a two-turn path and writes its turn cells to path. It walks out from the first
     * tile in each direction (up, down, left, right) over empty cells, stopping at the first tile
     * or the edge. For each empty cell it tries a one-turn path to the second tile and returns at
     * the first success. If that fails, it tries paths that leave the board over the top, left,
     * bottom and right edges.
     */
    private boolean hasRoute(int row1, int col1, int row2, int col2)
    {
        for (int row = row1 - 1; row >= 0 && grid[row][col1] == 0; row--)
        {
            // The first turn is written before testing, so path holds the last tried cell even
            // when the test fails; callers read it only after a true result.
            path[0] = row;
            path[1] = col1;
            int corner;
            if ((corner = connectType(row, col1, row2, col2)) != 0)
            {
                switch (corner)
                {
                default:
                    break;

                // From (row, col1), type 3 turns at (row, col2) and type 4 at (row2, col1), so the
                // second turn is recorded to match.
                case 3: // '\003'
                    path[2] = row;
                    path[3] = col2;
                    break;

                case 4: // '\004'
                    path[2] = row2;
                    path[3] = col1;
                    break;
                }
                return true;
            }
        }

        for (int row = row1 + 1; row < rows && grid[row][col1] == 0; row++)
        {
            path[0] = row;
            path[1] = col1;
            int corner;
            if ((corner = connectType(row, col1, row2, col2)) != 0)
            {
                switch (corner)
                {
                default:
                    break;

                case 3: // '\003'
                    path[2] = row;
                    path[3] = col2;
                    break;

                case 4: // '\004'
                    path[2] = row2;
                    path[3] = col1;
                    break;
                }
                return true;
            }
        }

        for (int col = col1 - 1; col >= 0 && grid[row1][col] == 0; col--)
        {
            path[0] = row1;
            path[1] = col;
            int corner;
            if ((corner = connectType(row1, col, row2, col2)) != 0)
            {
                switch (corner)
                {
                default:
                    break;

                case 3: // '\003'
                    path[2] = row1;
                    path[3] = col2;
                    break;

                // From (row1, col), type 4 turns at (row2, col), the same rule with the column
                // moving instead of the row.
                case 4: // '\004'
                    path[2] = row2;
                    path[3] = col;
                    break;
                }
                return true;
            }
        }

        for (int col = col1 + 1; col < cols && grid[row1][col] == 0; col++)
        {
            path[0] = row1;
            path[1] = col;
            int corner;
            if ((corner = connectType(row1, col, row2, col2)) != 0)
            {
                switch (corner)
                {
                default:
                    break;

                case 3: // '\003'
                    path[2] = row1;
                    path[3] = col2;
                    break;

                case 4: // '\004'
                    path[2] = row2;
                    path[3] = col;
                    break;
                }
                return true;
            }
        }

        // Routes around the outside of the board
        if (isClearVertical(row1, col1, -1, col1) & isClearVertical(row2, col2, -1, col2))
        {
            path[0] = -1;
            path[1] = col1;
            path[2] = -1;
            path[3] = col2;
            return true;
        }
        // Same test through virtual column -1 on the left; the next two use row rows and column
        // cols.
        if (isClearHorizontal(row1, col1, row1, -1) & isClearHorizontal(row2, col2, row2, -1))
        {
            path[0] = row1;
            path[1] = -1;
            path[2] = row2;
            path[3] = -1;
            return true;
        }
        if (isClearVertical(row1, col1, rows, col1) & isClearVertical(row2, col2, rows, col2))
        {
            path[0] = rows;
            path[1] = col1;
            path[2] = rows;
            path[3] = col2;
            return true;
        }
        if (isClearHorizontal(row1, col1, row1, cols) & isClearHorizontal(row2, col2, row2, cols))
        {
            path[0] = row1;
            path[1] = cols;
            path[2] = row2;
            path[3] = cols;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Resolves a waiting pair (pickCount 2) and returns true if it was removed. It tries, in
     * order, a straight row, a straight column, one turn, then two turns, and keeps the first kind
     * that works in moveType for drawPath. On success both cells are emptied and the pick count
     * resets; on failure the cursor cell becomes a new first pick.
     */
    public final boolean tryMatch()
    {
        if (pickCount != 2)
            return false;
        boolean matched = false;
        PairBoard puzzleGrid = this;
        if (grid[puzzleGrid.pickRow][puzzleGrid.pickCol] == puzzleGrid.grid[puzzleGrid.matchRow][puzzleGrid.matchCol])
        {
            // isClearHorizontal already returns false for different rows, so no separate row check
            // is needed here.
            if (puzzleGrid.isClearHorizontal(puzzleGrid.pickRow, puzzleGrid.pickCol, puzzleGrid.matchRow, puzzleGrid.matchCol))
                moveType = 1;
            else
            if (puzzleGrid.isClearVertical(puzzleGrid.pickRow, puzzleGrid.pickCol, puzzleGrid.matchRow, puzzleGrid.matchCol))
                moveType = 2;
            else
            if ((moveType = puzzleGrid.connectType(puzzleGrid.pickRow, puzzleGrid.pickCol, puzzleGrid.matchRow, puzzleGrid.matchCol)) != 0)
                ;
            else
            if (puzzleGrid.hasRoute(puzzleGrid.pickRow, puzzleGrid.pickCol, puzzleGrid.matchRow, puzzleGrid.matchCol))
                moveType = 5;
            else
                moveType = 0;
        } else
        {
            moveType = 0;
        }
        if (moveType != 0)
        {
            // Cells are emptied right away, while animateRemoval still reads pickRow/matchRow to
            // place the clear effect and slide tiles.
            grid[pickRow][pickCol] = 0;
            grid[matchRow][matchCol] = 0;
            matched = true;
            pickCount = 0;
        } else
        {
            // A failed pair keeps the cursor tile selected as the first pick.
            pickCount = 1;
            pickRow = cursorRow;
            pickCol = cursorCol;
        }
        return matched;
    }

    /**
     * Returns false at the first non-empty cell and true only for an all-empty grid.
     */
    public final boolean isCleared()
    {
        boolean cleared = true;
        for (int row = 0; row < grid.length; row++)
        {
            for (int col = 0; col < grid[row].length; col++)
                if (grid[row][col] != 0)
                    return false;

        }

        return cleared;
    }

    // Looks for any removable pair; a non-zero argument also removes the pair found
    public final boolean findMatch(int remove)
    {
        // Tests every non-empty cell against every other cell of the same type, in row-major
        // order, using the same checks as tryMatch. It returns true at the first joinable pair.
        // These checks overwrite moveType and, through hasRoute, path.
        boolean found = false;
        for (int row = 0; row < grid.length; row++)
        {
            for (int col = 0; col < grid[row].length; col++)
            {
                if (grid[row][col] == 0)
                    continue;
                for (int otherRow = 0; otherRow < grid.length; otherRow++)
                {
                    for (int otherCol = 0; otherCol < grid[otherRow].length; otherCol++)
                    {
                        // Skips the cell itself and empty cells; only equal types are tried.
                        if ((row != otherRow || col != otherCol) && grid[row][col] == grid[otherRow][otherCol] && grid[otherRow][otherCol] != 0)
                        {
                            int col2 = otherCol;
                            int row2 = otherRow;
                            int col1 = col;
                            int row1 = row;
                            PairBoard board = this;
                            if (board.grid[row1][col1] == board.grid[row2][col2])
                            {
                                if (board.isClearHorizontal(row1, col1, row2, col2))
                                    moveType = 1;
                                else
                                if (board.isClearVertical(row1, col1, row2, col2))
                                    moveType = 2;
                                else
                                if ((moveType = board.connectType(row1, col1, row2, col2)) != 0)
                                    ;
                                else
                                if (board.hasRoute(row1, col1, row2, col2))
                                    moveType = 5;
                                else
                                    moveType = 0;
                            } else
                            {
                                moveType = 0;
                            }
                            if (moveType != 0)
                            {
                                // With remove equal to 0 this is only a check: moveType is cleared
                                // so drawPath draws nothing. Otherwise the pair is removed and
                                // stored in the pick and match fields so animateRemoval can act
                                // on it.
                                if (remove == 0)
                                {
                                    moveType = 0;
                                } else
                                {
                                    // Stored in the main pick fields so that drawPath and
                                    // animateRemoval show and slide this pair.
                                    pickRow = row;
                                    matchRow = otherRow;
                                    pickCol = col;
                                    matchCol = otherCol;
                                    grid[pickRow][pickCol] = 0;
                                    grid[matchRow][matchCol] = 0;
                                }
                                return true;
                            }
                        }
                    }

                }

            }

        }

        return found;
    }

    /**
     * Mixes tiles over ten passes: each cell swaps with a cell picked by randomInt(rows) and
     * randomInt(cols). Swaps only between two non-empty cells, so empty cells stay in place and
     * the count of each type is kept.
     */
    public final void shuffle()
    {
        for (int pass = 0; pass < 10; pass++)
        {
            for (int row = 0; row < grid.length; row++)
            {
                for (int col = 0; col < grid[row].length; col++)
                {
                    int otherRow = canvas.randomInt(rows);
                    int otherCol = canvas.randomInt(cols);
                    // Skipping empty cells keeps the cleared layout unchanged, so only the
                    // remaining tiles move.
                    if (otherRow == row && otherCol == col || grid[row][col] == 0 || grid[otherRow][otherCol] == 0)
                        continue;
                    int swap = grid[row][col];
                    grid[row][col] = grid[otherRow][otherCol];
                    grid[otherRow][otherCol] = swap;
                }

            }

        }

    }

    /**
     * Moves the cursor to the first non-empty cell in row-major order; on an empty board it stays
     * where it was.
     */
    public final void moveToFirstTile()
    {
        for (int row = 0; row < grid.length; row++)
        {
            for (int col = 0; col < grid[row].length; col++)
            {
                if (grid[row][col] == 0)
                    continue;
                cursorCol = col;
                cursorRow = row;
                return;
            }

        }

    }

    /**
     * After a removal, tiles are pulled into the emptied cell along the direction chosen by
     * pointLevel.
     * The pull stops at the first gap, so only the contiguous run next to the cell moves. Cases 1
     * and 5 behave the same.
     */
    private void slideTile(int row, int col)
    {
        // 1 and 5 pull from above, 2 from the right, 3 from the left and 4 from below; any other
        // pointLevel leaves the grid as it is. For example, in case 1 with rows 0 to 2 holding A,
        // B, C and row 3 emptied, the column becomes empty, A, B, C.
        switch (canvas.pointLevel)
        {
        case 1: // '\001'
            // Row 0 has nothing above it, so nothing moves.
            if (row > 0)
            {
                for (int next = row - 1; next >= 0; next--)
                {
                    if (grid[next][col] == 0)
                        return;
                    grid[next + 1][col] = grid[next][col];
                    grid[next][col] = 0;
                }

            }
            break;

        case 2: // '\002'
            if (col < cols - 1)
            {
                for (int next = col + 1; next < cols; next++)
                {
                    if (grid[row][next] == 0)
                        return;
                    grid[row][next - 1] = grid[row][next];
                    grid[row][next] = 0;
                }

            }
            break;

        case 3: // '\003'
            if (col > 0)
            {
                for (int next = col - 1; next >= 0; next--)
                {
                    if (grid[row][next] == 0)
                        return;
                    grid[row][next + 1] = grid[row][next];
                    grid[row][next] = 0;
                }

            }
            break;

        case 4: // '\004'
            if (row < rows - 1)
            {
                for (int next = row + 1; next < rows; next++)
                {
                    if (grid[next][col] == 0)
                        return;
                    grid[next - 1][col] = grid[next][col];
                    grid[next][col] = 0;
                }

            }
            break;

        case 5: // '\005'
            if (row > 0)
            {
                for (int next = row - 1; next >= 0; next--)
                {
                    if (grid[next][col] == 0)
                        return;
                    grid[next + 1][col] = grid[next][col];
                    grid[next][col] = 0;
                }

            }
            break;
        }
    }

    /**
     * Runs once per frame while animating. Frames 1 to 6 show cleanIcon frames 1, 2, 0, 1, 2, 0 on
     * both removed cells. Frames 7 and 8 do nothing. Frame 9 slides tiles, ends the animation,
     * reshuffles if needed and moves queued picks into the main set.
     */
    public final void animateRemoval(Graphics graphics)
    {
        if (!animating)
            return;
        if (++frame < 7)
        {
            canvas.drawSpriteFrame(graphics, assets.cleanIcon, (byte)(frame % 3), originX + pickCol * cellWidth, originY + pickRow * cellHeight, false, 0);
            canvas.drawSpriteFrame(graphics, assets.cleanIcon, (byte)(frame % 3), originX + matchCol * cellWidth, originY + matchRow * cellHeight, false, 0);
            return;
        }
        if (frame != 9)
            return;
        PairBoard board = this;
        // When both cells lie on the same line as the pull, the one nearer the pull source slides
        // first. Case 1 example: rows 0 to 4 of a column hold A, B, gap, C, gap. Sliding the upper
        // gap first gives empty, empty, A, B, C. Sliding the lower gap first stops at the upper
        // gap and leaves a hole. Cells on different lines do not affect each other.
        switch (canvas.pointLevel)
        {
        case 1: // '\001'
            if (board.pickCol == board.matchCol)
                if (board.pickRow > board.matchRow)
                {
                    board.slideTile(board.matchRow, board.matchCol);
                    board.slideTile(board.pickRow, board.pickCol);
                } else
                {
                    board.slideTile(board.pickRow, board.pickCol);
                    board.slideTile(board.matchRow, board.matchCol);
                }
            else
            {
                board.slideTile(board.pickRow, board.pickCol);
                board.slideTile(board.matchRow, board.matchCol);
            }
            break;

        case 2: // '\002'
            if (board.pickRow == board.matchRow)
                if (board.pickCol < board.matchCol)
                {
                    board.slideTile(board.matchRow, board.matchCol);
                    board.slideTile(board.pickRow, board.pickCol);
                } else
                {
                    board.slideTile(board.pickRow, board.pickCol);
                    board.slideTile(board.matchRow, board.matchCol);
                }
            else
            {
                board.slideTile(board.pickRow, board.pickCol);
                board.slideTile(board.matchRow, board.matchCol);
            }
            break;

        case 3: // '\003'
            if (board.pickRow == board.matchRow)
                if (board.pickCol > board.matchCol)
                {
                    board.slideTile(board.matchRow, board.matchCol);
                    board.slideTile(board.pickRow, board.pickCol);
                } else
                {
                    board.slideTile(board.pickRow, board.pickCol);
                    board.slideTile(board.matchRow, board.matchCol);
                }
            else
            {
                board.slideTile(board.pickRow, board.pickCol);
                board.slideTile(board.matchRow, board.matchCol);
            }
            break;

        case 4: // '\004'
            if (board.pickCol == board.matchCol)
                if (board.pickRow < board.matchRow)
                {
                    board.slideTile(board.matchRow, board.matchCol);
                    board.slideTile(board.pickRow, board.pickCol);
                } else
                {
                    board.slideTile(board.pickRow, board.pickCol);
                    board.slideTile(board.matchRow, board.matchCol);
                }
            else
            {
                board.slideTile(board.pickRow, board.pickCol);
                board.slideTile(board.matchRow, board.matchCol);
            }
            break;

        case 5: // '\005'
            if (board.pickCol == board.matchCol)
                if (board.pickRow > board.matchRow)
                {
                    board.slideTile(board.matchRow, board.matchCol);
                    board.slideTile(board.pickRow, board.pickCol);
                } else
                {
                    board.slideTile(board.pickRow, board.pickCol);
                    board.slideTile(board.matchRow, board.matchCol);
                }
            else
            {
                board.slideTile(board.pickRow, board.pickCol);
                board.slideTile(board.matchRow, board.matchCol);
            }
            break;
        }
        // From here select goes back to the main pick fields.
        animating = false;
        frame = 0;
        // Reshuffle up to three times while no pair can be removed
        for (int attempts = 0; !findMatch(0) && attempts < 3; attempts++)
        {
            shuffle();
            // Queued picks are dropped because a shuffle moves the tiles they pointed at.
            pick2Count = 0;
        }

        if (pick2Count > 0)
        {
            // The queued selection becomes the main one; a count of 2 means a pair is ready for
            // tryMatch.
            pickCount = pick2Count;
            pickRow = pick2Row;
            pickCol = pick2Col;
            matchRow = match2Row;
            matchCol = match2Col;
            pick2Count = 0;
        }
    }

    /**
     * Drops the references; any later call that touches grid, canvas or assets throws
     * NullPointerException.
     */
    public final void release()
    {
        path = null;
        grid = null;
        canvas = null;
        assets = null;
    }
}

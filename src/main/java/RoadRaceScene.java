/*
 * Runs a three-lane driving minigame on a 176×220 screen: the car keeps a fixed screen row while
 * the road scrolls, obstacles climb each lane at their own speed, and roadside items are picked up
 * from the outer lanes. startGame loads graphics, prebuilds tiled images and opens the intro, and
 * setState then moves stateCodes[0] through intro dialog (1), level dialog (2), start animation
 * (3), driving (4), result dialog (5) and exit (6), settling the old state in leaveState first.
 * The host calls update with the time, paint, and onKey/clearKey. update integrates scroll and
 * speed from the snapshot rebaseMotion last took, recycles obstacles and resolves collisions,
 * while keys switch drive modes through setDriveMode. All state is static and shared, and release
 * drops it when the game ends.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadRaceScene implements Scene {

    /**
     * Time of the latest update, startGame or setState input; every timer and animation start in
     * the scene reads it as "now".
     */
    private static long currentTime = 0L;
    private static int level = 0;
    /**
     * Lane index 0–2 under the car's centre, recomputed from carX by setDriveMode; during a lane
     * change targetLane is the neighbour being entered.
     */
    private static int lane = -1;
    /**
     * Last key given to onKey, zeroed by clearKey; update reads it to see whether 4 or 6 is still
     * held when a lane change arrives.
     */
    private static int lastKey = 0;
    private static int targetLane = -1;
    /**
     * stateCodes[0] is the main phase and stateCodes[1] the step inside the intro dialog;
     * stateTimes holds when each was entered and is set to -1 when it is left.
     */
    private static int[] stateCodes;
    private static long[] stateTimes;
    /**
     * Set by paint from the result of a one-shot drawAnimation; update and onKey act on it to
     * leave the start animation.
     */
    private static boolean animationDone = false;
    private static GameCanvas owner;
    /**
     * Cleared when the round time runs out or the last target item is collected; update then opens
     * the result dialog.
     */
    private static boolean roadRunning;
    /**
     * Lets the first driving update restart startTime, so the round clock starts from that frame.
     */
    private static boolean roundStarted;
    private static long startTime;
    /**
     * Raised by 45 per collected item and lowered by 22 per crash, then replaced by the settled
     * result in leaveState.
     */
    private static int score;
    private static int crashes;
    private static int collected;
    private static int targetCount;
    /**
     * Round length, first in seconds in setDifficulty and in milliseconds afterwards.
     */
    private static int roundDuration;
    /**
     * True only when collected reached targetCount; an unfinished round settles to score 0.
     */
    private static boolean finished;
    /**
     * heartsVisible stays true while either the car heart or the bottom-left animation is still
     * playing.
     */
    private static boolean heartsVisible;
    private static boolean carHeartVisible;
    private static boolean vizVisible;
    /**
     * Index 0 holds the three-lane road tile, 1 the left strip, 2 the right strip and 3 the lane
     * stripe column.
     */
    private static Image[] tileImages;
    /**
     * Animation names taken in pairs: names[2k] for an uncollected item with label index k and
     * names[2k+1] once it is collected.
     */
    private static String[] leftLabels;
    private static String[] rightLabels;
    private static int[] bonusIds;
    private static SpriteSheet sprites;
    /**
     * Two ints per sign: type 1–6, or 0 for an empty slot that buildSigns fills, and the world y
     * of the sign's top edge, ascending along the array.
     */
    private static int[] leftSigns;
    private static int[] rightSigns;
    /**
     * Highest sign index already scrolled below the screen; drawSigns skips indices up to it, and
     * resetRoad sets -1.
     */
    private static int leftSignIndex;
    private static int rightSignIndex;
    // Obstacles of all three lanes, 4 ints each: type, base y, current y, half height
    private static int[] obstacles;
    // Roadside items, 3 ints each: y, collected flag, label index
    private static int[] leftItems;
    /**
     * Items are sorted by ascending world y; leftItemTimes and rightItemTimes hold, per item, the
     * start time of its current animation.
     */
    private static int[] rightItems;
    private static long[] leftItemTimes;
    private static long[] rightItemTimes;
    /**
     * World y of the car's centre; world y grows upward, so the car moving forward raises it.
     */
    private static int scrollY;
    /**
     * World y beyond which obstacles are recycled; generateRoad sets it to the distance a full
     * round covers at maxSpeed plus one screen.
     */
    private static int scrollLimit;
    /**
     * Forward speed in px/s; maxSpeed, minSpeed, laneSpeedBase and accelerationRate are all
     * percentages of the car sprite height, so they scale with the graphics.
     */
    private static int speed;
    private static int maxSpeed;
    private static int minSpeed;
    private static int laneSpeedBase;
    /**
     * Upward speed of obstacles in each lane, in px/s, chosen per level by generateRoad.
     */
    private static int[] laneSpeeds;
    private static int roadWidth;
    /**
     * Height of the road tile image, rounded up to whole lane tiles that cover 220 pixels.
     */
    private static int roadTileHeight;
    // First and last visible obstacle index per lane
    private static int[] obstacleRange;
    private static int roadLeft;
    private static int laneWidth;
    private static int stripeHeight;
    private static int rowHeight;
    /**
     * Screen x where the right side strip starts.
     */
    private static int rightEdge;
    private static int carX;
    private static int carWidth;
    private static int carHeight;
    private static int carHalfWidth;
    private static int carHalfHeight;
    /**
     * Snapshot taken by rebaseMotion; each update derives carX, scrollY and speed from these
     * values and the time elapsed since motionBaseTime.
     */
    private static long motionBaseTime;
    private static int baseSpeed;
    private static int horizontalSpeed;
    /**
     * Sideways nudge of 25% of the car width applied the moment a lane change begins.
     */
    private static int laneStep;
    private static int baseX;
    private static int baseScrollY;
    /**
     * 75% of the speed at the last rebase; a lane change moves sideways at this rate.
     */
    private static int laneChangeSpeed;
    private static int acceleration;
    private static int accelerationRate;
    /**
     * 0 steady, 1 accelerating, 2 braking, 3 changing lane left, 4 right, 5 crash ahead, 6 and 7
     * crash while changing left or right.
     */
    private static int driveMode;
    private static long driveModeTime;
    /**
     * Needle length of the speed gauge, one pixel shorter than the gauge frame height.
     */
    private static int needleLength;
    /**
     * Road area above the bottom panel; its left and right edges are the x anchors of roadside
     * items.
     */
    private static Rect roadRect;
    /**
     * Collision box of the car in world coordinates, rebuilt by updateCarRect after each move.
     */
    private static Rect carRect;

    /**
     * Settles the state being left before setState records the new one. Leaving the intro, level
     * or result dialog hides it and resets the scroll, and leaving driving turns the raw points
     * into the final score. Every path marks stateTimes[state] as -1.
     */
    private static void leaveState(int state) {
        switch (state) {
            case 0:
                switch (stateCodes[0]) {
                    case 1:
                    case 2:
                    case 5:
                        GameCanvas.hideDialog();
                        resetRoad();
                        stateTimes[state] = -1L;
                        return;

                    case 4:
                        int finalScore;
                        if(finished) {
                            // Gives the time bonus only to a finished round, measured from when
                            // driving began.
                            int targetInterval = roundDuration / targetCount;
                            // Shift binds looser than division, so this is
                            // (elapsed / targetInterval) >> 1: one point per two target
                            // intervals. On level 0, targetInterval = 40000 / 4 = 10000, so
                            // 30000 ms elapsed adds 1.
                            score += (int)((currentTime - stateTimes[0]) / targetInterval >> 1);
                            // crashes counts setDriveMode 5–7. It is tripled and capped at 50
                            // before being taken from the 100 passed to percent, so a run without
                            // crashes passes 100.
                            crashes *= 3;
                            if(crashes > 50)
                                crashes = 50;
                            finalScore = Resources.percent(score, 100 - crashes);
                        } else {
                            // A round ended by the clock scores 0 whatever points were gathered.
                            finalScore = 0;
                        }
                        score = finalScore;
                        stateTimes[state] = -1L;
                        return;
                }
                break;
        }
        stateTimes[state] = -1L;
    }

    /**
     * Does nothing until startGame has allocated the state arrays, and again after release.
     * Entering a value runs its setup, then stores the value and entry time.
     */
    private static void setState(int state, int value) {
        if(stateCodes == null)
            return;
        // Must stay before the switch: case 5 shows the score that leaveState has just
        // settled.
        leaveState(state);
        switch (state) {
            case 0:
                switch (value) {
                    case 1:
                        // Places the car at the middle lane's centre: with roadLeft 13 and
                        // laneWidth 50, carX = 13 + 50 + 25 = 88 and lane = 75 / 50 = 1.
                        carX = baseX = roadLeft + laneWidth + laneWidth / 2;
                        baseScrollY = scrollY;
                        lane = targetLane = (carX - roadLeft) / laneWidth;
                        setDriveMode(0);
                        // The intro dialog starts at step 1; a confirm key moves it to step 2
                        // through setState(1, 2).
                        stateCodes[1] = 1;
                        GameCanvas.showDialog(0, getMaxDialogHeight(), Resources.getText(29), Resources.getText(GameCanvas.introTextId()), currentTime, true, true, 0, 0);
                        resetRoad();
                        break;

                    case 2:
                        carX = baseX = roadLeft + laneWidth + laneWidth / 2;
                        lane = targetLane = (carX - roadLeft) / laneWidth;
                        setDriveMode(0);
                        GameCanvas.setSoftKeys(2, 0);
                        // Rebuilds the obstacles, items and lane speeds for the level, then
                        // extends the sign rows to the new scrollLimit, keeping the signs already
                        // placed.
                        setDifficulty(level);
                        buildSigns(scrollLimit);
                        GameCanvas.showDialog(0, getMaxDialogHeight(), Resources.getText(26), Resources.getText(GameCanvas.levelTextId()), currentTime, false, true, 0, 0);
                        break;

                    case 3:
                        animationDone = false;
                        // Starts the start animation; paint reports its end through animationDone.
                        Resources.startAnimation("10", "pre.anm2", currentTime);
                        break;

                    case 4:
                        // Driving starts at the obstacle speed of the car's lane and with zeroed
                        // counters; update restarts startTime on its first driving frame.
                        speed = laneSpeeds[getLane()];
                        score = crashes = 0;
                        roadRunning = true;
                        roundStarted = false;
                        collected = 0;
                        finished = false;
                        setDriveMode(0);
                        heartsVisible = false;
                        roadRunning = true;
                        startTime = currentTime;
                        break;

                    case 5:
                        // A finished round shows the formatted score; otherwise a prompt with two
                        // soft keys lets onKey toggle retrySelected.
                        if(finished) {
                            GameCanvas.setSoftKeys(2, 0);
                            GameCanvas.showDialog(0, 0, "", owner.formatScore(score), currentTime, false, true, 0, 0);
                        } else {
                            GameCanvas.setSoftKeys(3, 4);
                            GameCanvas.showDialog(0, 0, "", Resources.getText(35), currentTime, false, true, 3, 4);
                        }
                        break;

                    case 6:
                        GameCanvas.finishGame();
                        break;
                }
                break;

            case 1:
                switch (value) {
                    case 2:
                        animationDone = false;
                        Resources.startAnimation("viz_big", "anim_interface.anm2", currentTime);
                        // Sizes a square dialog to fit a font line, two frame rows with padding
                        // and one item frame.
                        int size = Resources.fontHeights[0] + 2 * (2 + GameCanvas.interfaceFrames[26].height)
                                + (GameCanvas.interfaceFrames[80].height + 2 * (2 + GameCanvas.interfaceFrames[26].height))
                                + Resources.getSheet("gfx_picup.obj", "interface_detali.png").frames[19].height + 4;
                        GameCanvas.showDialog(size, size, Resources.getText(29), "", currentTime, true, false, 0, 0);
                        break;
                }
                break;

            default:
                break;
        }
        // Recorded after the setup above, so stateTimes[0] for driving is the instant obstacles
        // start moving from their base y.
        stateCodes[state] = value;
        stateTimes[state] = currentTime;
    }

    /**
     * Also used when leaving a dialog state, so each new round starts from the bottom of the track
     * with sign scanning restarted.
     */
    private static void resetRoad() {
        // Makes yOffset equal 220, so world y 0 sits at the bottom screen edge. obstacleRange
        // holds two entries per lane.
        scrollY = 220 - Screen.carScreenY;
        rightSignIndex = leftSignIndex = -1;
        obstacleRange = new int[6];
    }

    private static void buildSigns(int trackLength) {
        // Two signs per 220-pixel screen on each side. trackLength must be at least 220, or count
        // is 0 and trackLength / count throws ArithmeticException. For trackLength = 220 there are
        // 2 signs and the first spacing is (220 / 2) >> 1 = 55.
        int count = (trackLength / 220) * 2;
        int left[] = new int[count * 2];
        // Existing signs are kept, so a longer track only fills the new empty slots beyond them.
        if(leftSigns != null)
            System.arraycopy(leftSigns, 0, left, 0, Math.min(left.length, leftSigns.length));
        leftSigns = left;
        int spacing = (trackLength / count) >> 1;
        int lastY = Resources.random(110);
        int offset = 0;
        // Each new sign is placed spacing above the previous; if its lower edge would not clear
        // lastY, it is moved up to lastY plus its height plus a random part.
        for(int index = 0; offset < leftSigns.length; index++) {
            if(leftSigns[offset + 0] == 0) {
                leftSigns[offset + 0] = 1 + Resources.random(6);
                Rect rect = sprites.frames[getSignSprite(leftSigns[offset + 0], true)];
                leftSigns[offset + 1] = lastY + spacing;
                if(offset == 0 || leftSigns[offset + 1] - rect.height > lastY)
                    lastY += spacing + Resources.random(spacing);
                else
                    lastY = leftSigns[offset + 1] = lastY + rect.height + Resources.random(spacing);
            } else {
                lastY = leftSigns[offset + 1];
            }
            // Spreads the remaining distance over the slots still to fill; index stays below
            // count, so the divisor is at least 1.
            spacing = (trackLength - lastY) / (count - index);
            offset += 2;
        }

        // The right side is built the same way with independent random positions.
        int right[] = new int[count * 2];
        if(rightSigns != null)
            System.arraycopy(rightSigns, 0, right, 0, Math.min(right.length, rightSigns.length));
        rightSigns = right;
        spacing = (trackLength / count) >> 1;
        lastY = Resources.random(110);
        offset = 0;
        for(int index = 0; offset < rightSigns.length; index++) {
            if(rightSigns[offset + 0] == 0) {
                rightSigns[offset + 0] = 1 + Resources.random(6);
                Rect rect1 = sprites.frames[getSignSprite(rightSigns[offset + 0], false)];
                rightSigns[offset + 1] = lastY + spacing;
                if(offset == 0 || rightSigns[offset + 1] - rect1.height > lastY)
                    lastY += spacing + Resources.random(spacing);
                else
                    lastY = rightSigns[offset + 1] = lastY + rect1.height + Resources.random(spacing);
            } else {
                lastY = rightSigns[offset + 1];
            }
            spacing = (trackLength - lastY) / (count - index);
            offset += 2;
        }
    }

    /**
     * Dialog height limit: the screen height minus two interface frames of type 33.
     */
    private static int getMaxDialogHeight() {
        return 220 - 2*GameCanvas.interfaceFrames[33].height;
    }

    /**
     * Per level: round seconds (converted to ms), obstaclesPerLane, itemsPerSide, and
     * targetCount items needed.
     */
    private static void setDifficulty(int level) {
        // These defaults apply only to a level outside 0–4, and roundDuration is then left
        // unchanged.
        int obstaclesPerLane = 10, itemsPerSide = 4;
        switch (level) {
            case 0:
                roundDuration = 40;
                obstaclesPerLane = 14;
                itemsPerSide = 6;
                targetCount = 4;
                break;

            case 1:
                roundDuration = 60;
                obstaclesPerLane = 19;
                itemsPerSide = 5;
                targetCount = 6;
                break;

            case 2:
                roundDuration = 80;
                obstaclesPerLane = 25;
                itemsPerSide = 6;
                targetCount = 8;
                break;

            case 3:
                targetCount = 12;
                obstaclesPerLane = 32;
                itemsPerSide = 11;
                roundDuration = 105;
                break;

            case 4:
                targetCount = 15;
                obstaclesPerLane = 36;
                itemsPerSide = 13;
                roundDuration = 120;
                break;

            default:
                break;
        }
        // Seconds become milliseconds, so level 0 passes 40000 to generateRoad.
        roundDuration *= 1000;
        generateRoad(roundDuration, itemsPerSide, obstaclesPerLane);
    }

    public RoadRaceScene(GameCanvas canvas) {
        owner = canvas;
    }

    /**
     * Loads the graphics, builds the tile images and layout values, and opens the intro dialog; it
     * must run before update, paint or onKey, which index the state arrays. Level 100 is played as
     * level 4.
     */
    static void startGame(long startTime, int level) {
        RoadRaceScene.level = level != 100 ? level : 4;
        stateCodes = new int[3];
        stateTimes = new long[stateCodes.length];
        Resources.openPackage("gfx_picup.obj");
        owner.setLoadingProgress(10);
        Resources.addImage("gfx_picup.obj", "doroga.png", Resources.loadImage("/doroga.png"));
        Resources.addImage("gfx_picup.obj", "interface_detali.png", Resources.loadImage("/interface_detali.png"));
        owner.setLoadingProgress(30);
        Resources.addImage("gfx_picup.obj", "bliki.png", Resources.loadImage("/bliki.png"));
        Resources.addImage("gfx_picup.obj", "girl.png", Resources.loadImage("/girl.png"));
        owner.setLoadingProgress(50);
        sprites = Resources.getSheet("gfx_picup.obj", "doroga.png");
        Resources.loadAnimation("anim_girl2.anm2");
        owner.setLoadingProgress(60);
        Resources.loadAnimation("anim_car2.anm2");
        owner.setLoadingProgress(70);
        Resources.loadAnimation("anim_interface.anm2");
        owner.setLoadingProgress(80);
        Rect[] frames = sprites.frames;
        // One screen of track, so the first buildSigns call fills exactly one screen of signs.
        scrollLimit = 220;
        laneSpeeds = new int[3];
        // Lane width, row height and car size come from sprite frames, so the layout follows the
        // sheet.
        rowHeight = frames[13].height;
        laneWidth = frames[12].width;
        carWidth = frames[1].width;
        carHeight = frames[1].height;
        carHalfWidth = carWidth >> 1;
        carHalfHeight = carHeight >> 1;
        laneStep = Resources.percent(carWidth, 25);
        maxSpeed = Resources.percent(carHeight, 380);
        minSpeed = Resources.percent(carHeight, 90);
        laneSpeedBase = Resources.percent(carHeight, 210);
        accelerationRate = Resources.percent(carHeight, 500);
        needleLength = Resources.getSheet("gfx_picup.obj", "interface_detali.png").frames[31].height - 1;
        tileImages = new Image[4];
        int count = frames[12].height;
        roadWidth = 3 * frames[12].width;
        // Rounds up to whole tiles: a tile 30 high gives 30 * (7 + 1) = 240, enough to cover 220
        // at any scroll.
        roadTileHeight = count * (220 / count + (220 % count != 0 ? 1 : 0));
        // Rounds down to whole rows: rows 30 high give a 210-pixel stripe, repeated by
        // drawBackground.
        stripeHeight = rowHeight * (220 / rowHeight);
        Image image = Resources.createImage(roadWidth, roadTileHeight);
        tileImages[0] = image;
        Graphics graphics = image.getGraphics();
        // Fills every lane column of the road image with frame 12 tiles.
        for(int i = 0; i < roadWidth; i+=laneWidth) {
            for(int y = 0; y < roadTileHeight; y += count)
                Resources.drawFrameClipped(graphics, sprites, 12, i, y, 0, 0, image.getWidth(), image.getHeight());

        }

        count = frames[14].height;
        // The side strips share the rest of the 176-pixel width, and the right strip takes the
        // remainder. roadWidth 151 gives 12 left and 13 right.
        image = Resources.createImage((176 - roadWidth) >> 1, count * (220 / count));
        tileImages[1] = image;
        graphics = image.getGraphics();
        for(int j = 0; j < image.getHeight(); j += count)
            Resources.drawFrameClipped(graphics, sprites, 14, image.getWidth() - frames[14].width, j, 0, 0, image.getWidth(), image.getHeight());

        count = frames[16].height;
        image = Resources.createImage((176 - roadWidth) - tileImages[1].getWidth(), count * (220 / count));
        tileImages[2] = image;
        graphics = image.getGraphics();
        for(int k = 0; k < image.getHeight(); k += count)
            Resources.drawFrameClipped(graphics, sprites, 16, 0, k, 0, 0, image.getWidth(), image.getHeight());

        // The right strip ends at the screen's right edge.
        rightEdge = 176 - tileImages[2].getWidth();
        image = Resources.createImage(frames[13].width, stripeHeight);
        tileImages[3] = image;
        graphics = image.getGraphics();
        // Pre-renders the stripe column drawn between lanes.
        drawRoad(graphics, 0, 0, image.getWidth(), image.getHeight());
        // Centres the road horizontally between the two side strips.
        roadLeft = (176 - roadWidth) >> 1;
        leftLabels = new String[6];
        rightLabels = new String[6];
        leftLabels[0] = "3";
        leftLabels[1] = "3.2";
        leftLabels[2] = "4";
        leftLabels[3] = "4.2";
        leftLabels[4] = "5";
        leftLabels[5] = "5.2";
        rightLabels[0] = "1";
        rightLabels[1] = "1.2";
        rightLabels[2] = "2";
        rightLabels[3] = "2.2";
        rightLabels[4] = "6";
        rightLabels[5] = "6.2";
        // The rect height leaves out the bottom interface panel.
        roadRect = new Rect(roadLeft, 0, laneWidth * 3, 220 - GameCanvas.interfaceSheet.frames[17].height);
        bonusIds = new int[3];
        bonusIds[0] = 18;
        bonusIds[1] = 19;
        bonusIds[2] = 20;
        // Fills the first screen of signs; setState(0, 2) later extends them to the level's track
        // length.
        buildSigns(220);
        currentTime = startTime;
        // currentTime must be set first, because the intro dialog and stateTimes take it as their
        // start.
        setState(0, 1);
        owner.setLoadingProgress(100);
    }

    /**
     * Stacks frame 13 rows from y down to y + height, clipped to that rectangle.
     */
    private static void drawRoad(Graphics g, int x, int y, int width, int height) {
        for(int j = y; j < y + height; j += rowHeight)
            Resources.drawFrameClipped(g, sprites, 13, x, j, x, y, width, height);

    }

    /**
     * Advances the scene to the given time and returns true only in the exit state once exitReady
     * is seen, after the score is submitted and the scene released.
     */
    final boolean update(long time) {
        currentTime = time;
        boolean done = false;
        switch (stateCodes[0]) {
            // paint sets animationDone when the start animation ends.
            case 3:
                if(animationDone)
                    setState(0, 4);
                break;
            case 4:
                if(!roadRunning) {
                    setState(0, 5);
                } else {
                    if(!roundStarted) {
                        startTime = currentTime;
                        roundStarted = true;
                    }
                    // obstacles holds 3 lanes of 4 ints per obstacle, so each lane has length / 12
                    // entries.
                    int count = obstacles.length / 12;
                    boolean crashed = false;
                    int nextMode = -1;
                    switch (driveMode) {
                        case 3:
                        case 4:
                            boolean movingLeft = driveMode == 3;
                            // A lane change first checks the target lane's obstacles near the car;
                            // a hit returns the car to its own lane's centre and starts a crash
                            // mode.
                            if(collides(obstacles, obstacleRange, count)) {
                                baseX = roadLeft + lane * laneWidth + laneWidth / 2;
                                setDriveMode(movingLeft ? 6 : 7);
                                score -= 22;
                                break;
                            }
                            // horizontalSpeed is in px/s and the time in ms. baseX is the x
                            // where rebaseMotion last rebased.
                            carX = (int)(baseX + ((horizontalSpeed * (currentTime - motionBaseTime)) / 1000L));
                            // Keeps the car between the centres of the outer lanes.
                            if(carX < roadLeft + laneWidth / 2) {
                                carX = roadLeft + laneWidth / 2;
                                nextMode = 0;
                            } else if(carX > (roadLeft + laneWidth * 3) - laneWidth / 2) {
                                carX = (roadLeft + laneWidth * 3) - laneWidth / 2;
                                nextMode = 0;
                            }
                            // Arrival means the car is within a pixel of the target centre or has
                            // passed it in its direction of travel.
                            int targetCentre = roadLeft + targetLane * laneWidth + laneWidth / 2;
                            if(Math.abs(targetCentre - carX) < 1 || movingLeft && carX < targetCentre || !movingLeft && carX > targetCentre) {
                                // Holding 4 or 6 on arrival chains into the next lane in the
                                // same direction. At an outer lane the car stops at its centre.
                                if(lastKey == Canvas.KEY_NUM4 || lastKey == Canvas.KEY_NUM6) {
                                    if(!movingLeft) {
                                        if(targetLane != 2) {
                                            lane++;
                                            targetLane++;
                                            nextMode = 4;
                                        } else {
                                            carX = targetCentre;
                                            nextMode = 0;
                                        }
                                    } else if(targetLane > 0) {
                                        lane--;
                                        targetLane--;
                                        nextMode = 3;
                                    } else {
                                        carX = targetCentre;
                                        nextMode = 0;
                                    }
                                    // A chained change into the next lane is checked for obstacles
                                    // too, and a hit turns it into a crash.
                                    if(driveMode != 0 && nextMode != 0) {
                                        if(collides(obstacles, obstacleRange, count)) {
                                            baseX = roadLeft + lane * laneWidth + laneWidth / 2;
                                            nextMode = movingLeft ? 6 : 7;
                                            score -= 22;
                                        }
                                    }
                                } else {
                                    carX = targetCentre;
                                    nextMode = 0;
                                }
                            }
                            break;
                        case 5:
                        case 6:
                        case 7:
                            // A crash lasts one second; after 350 ms the car snaps to its lane
                            // centre while carX still equals the rebased baseX.
                            if(currentTime - driveModeTime > 1000L)
                                setDriveMode(0);
                            if(currentTime - driveModeTime > 350L && carX == baseX)
                                carX = roadLeft + lane * laneWidth + laneWidth / 2;
                            break;
                    }
                    // Elapsed time since the last rebase; it is an int, as is every term of the
                    // scroll formula.
                    int elapsed = (int)(currentTime - motionBaseTime);
                    // Uniform acceleration since the last rebase. baseSpeed is in px/s,
                    // acceleration in px/s², and elapsed is in ms. With speed 100, acceleration
                    // 200 and 500 ms, the car moves 50 + 25 = 75 and its speed becomes 200.
                    scrollY = baseScrollY + ((elapsed * baseSpeed) / 1000) + ((((elapsed * acceleration) / 2) * elapsed) / 1000000);
                    speed = baseSpeed + ((elapsed * acceleration) / 1000);
                    // At maxSpeed or minSpeed the acceleration stops, and motion is rebased at
                    // the current speed.
                    if(speed >= maxSpeed && acceleration > 0 || speed <= minSpeed && acceleration < 0) {
                        acceleration = 0;
                        rebaseMotion();
                    }
                    // Mode changes are applied after the scroll update, so the rebase they trigger
                    // captures the new scrollY.
                    if(nextMode != -1)
                        setDriveMode(nextMode);
                    // The collision box must follow the new scroll position before obstacles are
                    // tested.
                    updateCarRect(scrollY);
                    // World y of the top screen edge; screenTop - 220 is the bottom edge.
                    int screenTop = scrollY + Screen.carScreenY;
                    // During a lane change both the current and target lanes are tested for
                    // collisions.
                    int firstLane = lane != targetLane ? Math.min(lane, targetLane) : lane;
                    int lastLane = lane != targetLane ? Math.max(lane, targetLane) : lane;
                    // Walks each lane from its highest obstacle down to index 0, recording the
                    // visible range and handling recycling and collisions.
                    for(int j = 0; j < 3; j++) {
                        boolean rangeStartFound = false;
                        int index = count - 1;
                        for(int offset = (j + 1) * count * 4 - 4; index >= 0; offset = offset - 4) {
                            // Current y is the base y plus the lane's travel since driving began.
                            obstacles[offset + 2] = (int)(obstacles[offset + 1] + ((currentTime - stateTimes[0]) * laneSpeeds[j]) / 1000L);
                            // The obstacle's rear edge is past the car's front, so it is fully
                            // ahead. obstacleRange[2j+1] ends as the lowest such index, and
                            // obstacleRange[2j] as the highest index not fully ahead.
                            if(obstacles[offset + 2] - obstacles[offset + 3] > scrollY + carHalfHeight) {
                                obstacleRange[j * 2 + 1] = index;
                            } else if(!rangeStartFound) {
                                obstacleRange[j * 2] = index;
                                rangeStartFound = true;
                            }
                            int obstacleHeight = obstacles[offset + 3] * 2;
                            // Obstacles in the last screen before scrollLimit are not
                            // collision-tested; halfGap is half the distance to the obstacle
                            // below.
                            if(obstacles[offset + 2] > scrollLimit - 220) {
                                int halfGap = obstacles[offset + 2] - obstacles[(offset - 4) + 2];
                                halfGap >>= 1;
                                // Obstacle left the road: move it to the front of the lane
                                if(obstacles[offset + 2] - obstacleHeight > scrollLimit) {
                                    int type = obstacles[offset + 0];
                                    int halfHeight = obstacles[offset + 3];
                                    int laneStart = j * count * 4;
                                    // Shifts the lane up one slot and frees index 0. offset,
                                    // index and the lane's range step up too, so the loop
                                    // continues with the same obstacle.
                                    System.arraycopy(obstacles, laneStart, obstacles, laneStart + 4, 4 * (count - 1));
                                    index++;
                                    offset += 4;
                                    obstacleRange[j * 2]++;
                                    obstacleRange[j * 2 + 1]++;
                                    obstacles[laneStart + 0] = type;
                                    obstacles[laneStart + 3] = halfHeight;
                                    // The recycled obstacle goes below the lowest one in the lane,
                                    // at least halfGap plus a random part under its lower edge.
                                    obstacles[laneStart + 1] = obstacles[(laneStart + 4) + 2] - halfHeight;
                                    obstacles[laneStart + 1] -= obstacles[(laneStart + 4) + 3] + halfGap + Resources.random(halfGap);
                                    // It is kept under the bottom screen edge so it never appears
                                    // inside the visible area.
                                    if(obstacles[laneStart + 1] + obstacleHeight > screenTop - 220)
                                        obstacles[laneStart + 1] = screenTop - 220 - obstacleHeight;
                                    // Subtracting the travel so far makes the base y give this
                                    // position at the current time.
                                    obstacles[laneStart + 1] -= ((currentTime - stateTimes[0]) * laneSpeeds[j]) / 1000L;
                                    obstacles[laneStart + 2] = obstacles[laneStart + 1];
                                }
                            } else if(j >= firstLane && j <= lastLane) {
                                Rect rect = new Rect((roadLeft + j * laneWidth) - 1, obstacles[offset + 2] - obstacles[offset + 3], laneWidth + 2, obstacleHeight);
                                if(Resources.intersects(carRect, rect)) {
                                    // An obstacle whose lower edge is at or under the car's lower
                                    // edge caught up from behind. It and the obstacles below it
                                    // still under the car's centre are pushed down by the overlap
                                    // plus 1: car bottom 1000 and obstacle 990–1050 give push 51,
                                    // moving it to 939–999.
                                    if(rect.y <= carRect.y) {
                                        int push = (rect.y + rect.height) - carRect.y + 1;
                                        int behind = (j * count + index) * 4;
                                        for(int back = index; back >= 0 && obstacles[behind + 2] < scrollY; back--) {
                                            obstacles[behind + 1] -= push;
                                            obstacles[behind + 2] -= push;
                                            behind -= 4;
                                        }

                                        // After a push from behind, the remaining obstacles of
                                        // this lane are skipped for this frame.
                                        break;
                                    } else if(firstLane == lastLane) {
                                        crashed = true;
                                        scrollY -= (carRect.y + carRect.height) - rect.y + 1;
                                    }
                                }
                            }
                            index--;
                        }

                    }

                    // Any number of rams in one frame count as one crash.
                    if(crashed) {
                        setDriveMode(5);
                        score -= 22;
                    }
                    // The round ends once roundDuration has passed since startTime, even if items
                    // remain.
                    if(currentTime - startTime > roundDuration)
                        roadRunning = false;
                }
                break;

            case 6:
                // Waits until the canvas signals that the exit can go ahead before submitting the
                // score.
                if(GameCanvas.exitReady) {
                    GameCanvas.submitScore(score);
                    done = true;
                }
                break;

            default:
                break;
        }
        if(done)
            release();
        return done;
    }

    /**
     * Tests only targetLane's obstacles between its two obstacleRange entries. A targetLane
     * outside 0–2 gives false.
     */
    private static boolean collides(int list[], int range[], int perLane) {
        if(targetLane < 0 || targetLane >= 3) {
            return false;
        } else {
            boolean hit = false;
            for(int index = range[targetLane * 2]; index <= range[targetLane * 2 + 1]; index++) {
                int offset = (targetLane * perLane + index) * 4;
                Rect rect = new Rect((roadLeft + targetLane * laneWidth) - 1, list[offset + 2] - list[offset + 3], laneWidth + 2, list[offset + 3] + list[offset + 3]);
                // Only y extents are compared, since x is fixed by the lane: spans overlap when
                // their union is shorter than the sum of heights. Car 100–140 and obstacle 130–170
                // give 70 < 80, a hit; edges touching at 140 give 80, no hit.
                int top = Math.min(carRect.y, rect.y);
                int bottom = Math.max(carRect.y + carRect.height, rect.y + rect.height);
                if(bottom - top < rect.height + carRect.height)
                    hit = true;
            }

            return hit;
        }
    }

    /**
     * Switches the drive mode and rebases motion at the current position and speed. lane and
     * targetLane are first recomputed from carX, so a call during a lane change snaps both to the
     * lane under the car's centre.
     */
    private static void setDriveMode(int mode) {
        lane = targetLane = (carX - roadLeft) / laneWidth;
        switch (mode) {
            case 0:
                horizontalSpeed = acceleration = 0;
                break;

            case 1:
                acceleration = accelerationRate;
                horizontalSpeed = 0;
                break;

            case 2:
                // Braking only decelerates above minSpeed; at or below it the car keeps its speed.
                acceleration = speed > minSpeed ? -accelerationRate : 0;
                horizontalSpeed = 0;
                break;

            case 3:
                // horizontalSpeed uses laneChangeSpeed from the previous rebase, before
                // rebaseMotion below recomputes it.
                horizontalSpeed = -laneChangeSpeed;
                targetLane = lane - 1;
                // The nudge happens before rebaseMotion, so the lane-change motion starts from the
                // nudged x.
                carX -= laneStep;
                acceleration = 0;
                break;

            case 4:
                horizontalSpeed = laneChangeSpeed;
                targetLane = lane + 1;
                carX += laneStep;
                acceleration = 0;
                break;

            case 5:
            case 6:
            case 7:
                // A crash drops speed to this lane's obstacle speed and then decelerates.
                // rebaseMotion keeps speed at least minSpeed.
                speed = laneSpeeds[getLane()];
                horizontalSpeed = 0;
                acceleration = -accelerationRate;
                crashes++;
                Effects.playSound(4);
                SummerHot.vibrate(150);
                break;
        }
        // Any deceleration, from braking or a crash, starts the car's animation "6".
        if(acceleration < 0)
            Resources.startAnimation("6", "anim_car2.anm2", currentTime);
        rebaseMotion();
        driveMode = mode;
        driveModeTime = currentTime;
        // The box is rebuilt after driveMode is set, so a lane change gets its two-lane box at
        // once.
        updateCarRect(scrollY);
    }

    /**
     * Takes a new motion snapshot; speed is first raised to minSpeed if lower, so no rebase starts
     * below it.
     */
    private static void rebaseMotion() {
        if(speed < minSpeed)
            speed = minSpeed;
        baseX = carX;
        baseScrollY = scrollY;
        baseSpeed = speed;
        motionBaseTime = currentTime;
        laneChangeSpeed = Resources.percent(speed, 75);
    }

    /**
     * Steady, braking, accelerating and crash modes use the car sprite's box around carX. A lane
     * change uses a box two lanes wide starting at the lower-index lane of the two, so both lanes
     * are covered. Any other mode keeps the old box.
     */
    private static void updateCarRect(int y) {
        Rect rect;
        switch (driveMode) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
                rect = new Rect(carX - carHalfWidth, y - carHalfHeight, carWidth, carHeight);
                break;

            case 3:
                rect = new Rect(roadLeft + targetLane * laneWidth, y - carHalfHeight, laneWidth * 2, carHeight);
                break;

            case 4:
                rect = new Rect(roadLeft + lane * laneWidth, y - carHalfHeight, laneWidth * 2, carHeight);
                break;

            default:
                return;
        }
        carRect = rect;
    }

    /**
     * Drops the scene's arrays and loaded graphics; update, paint and onKey index stateCodes, so a
     * new startGame is needed before they run again.
     */
    static void release() {
        clearRoad();
        laneSpeeds = null;
        stateCodes = null;
        stateTimes = null;
        Resources.closePackage("gfx_picup.obj");
        Resources.unloadAnimation("anim_girl2.anm2");
        Resources.unloadAnimation("anim_car2.anm2");
        Resources.unloadAnimation("anim_interface.anm2");
        tileImages = null;
        carRect = null;
        rightLabels = leftLabels = null;
        rightItems = leftItems = null;
        bonusIds = null;
        obstacleRange = null;
        roadRect = null;
        sprites = null;
    }

    /**
     * Draws back to front: road, signs and car, then obstacles and items during driving, then the
     * gauge, time bar and dialogs on top. It always returns false.
     */
    final boolean paint(Graphics graphics) {
        int yOffset = scrollY + Screen.carScreenY;
        drawBackground(graphics, yOffset);
        drawSigns(graphics, yOffset);
        drawCar(graphics, yOffset);
        switch (stateCodes[0]) {
            case 3:
                // A false return from drawAnimation is taken as the start animation having ended.
                animationDone = !Resources.drawAnimation(graphics, "10", "pre.anm2", 88, 110, currentTime, -1L, false);
                break;

            case 4:
                if(roadRunning) {
                    drawObstacles(graphics, yOffset);
                    drawItems(graphics, yOffset);
                }
                break;

            default:
                break;
        }
        drawSpeedGauge(graphics);
        drawStatus(graphics, stateCodes[0], stateTimes[0], roundDuration);
        Resources.drawAnimation(graphics, "viz0", "anim_interface.anm2", 0, 207, currentTime, currentTime, true);
        switch (stateCodes[0]) {
            case 1:
                GameCanvas.drawDialog(graphics, 88, 110, currentTime);
                // In the intro's second step the large animation is centred on the dialog's text
                // area.
                if(stateCodes[1] == 2)
                    animationDone = !Resources.drawAnimation(graphics, "viz_big", "anim_interface.anm2", 88, (110 - GameCanvas.dialogHeight / 2) + GameCanvas.textTop + (GameCanvas.textBottom - GameCanvas.textTop) / 2, currentTime, -1L, false);
                break;

            case 4:
                // Shows how many items are still needed.
                Resources.drawString(graphics, 0, 207 - Resources.fontHeights[1], String.valueOf(targetCount - collected), 1);
                if(heartsVisible) {
                    if(carHeartVisible)
                        carHeartVisible = Resources.drawAnimation(graphics, getLane() != 0 ? "hart_right" : "hart_left", "anim_interface.anm2", carX, yOffset - scrollY, currentTime, -1L, false);
                    if(vizVisible)
                        vizVisible = Resources.drawAnimation(graphics, "viz", "anim_interface.anm2", 0, 207, currentTime, -1L, false);
                    // Hearts stop being drawn once both animations have ended.
                    heartsVisible = carHeartVisible || vizVisible;
                }
                break;

            case 2:
            case 5:
                GameCanvas.drawDialog(graphics, 88, 110, currentTime);
                break;
        }
        return false;
    }

    /**
     * Draws the gauge, and during driving a needle pivoting at (176, 193) that swings from
     * horizontal to vertical as speed goes from minSpeed to maxSpeed.
     */
    private static void drawSpeedGauge(Graphics graphics) {
        Resources.drawAnimation(graphics, "speed", "anim_interface.anm2", 176, 193, currentTime, stateTimes[0], false);
        if(stateCodes[0] == 4) {
            // Clamped to 0–100, since speed can briefly fall below minSpeed after a crash.
            int speedPercent = Resources.toPercent(speed - minSpeed, maxSpeed - minSpeed);
            if(speedPercent < 0)
                speedPercent = 0;
            if(speedPercent > 100)
                speedPercent = 100;
            int gaugeAngle = Resources.percent(90, speedPercent);
            int sine = Resources.sin(gaugeAngle);
            if(sine > 1000)
                sine = 1000;
            // Sine and cosine are scaled by 1000: sine 600 with needleLength 20 gives rise 12,
            // cosine sqrt(1000000 - 360000) = 800 and run 16.
            int needleRise = (sine * needleLength) / 1000;
            // The minimum rise and run keep the needle visible at the ends of the range.
            if(needleRise == 0)
                needleRise = 2;
            int cosine = Resources.sqrt(1000000 - sine * sine);
            int needleRun = (cosine * needleLength) / 1000;
            if(needleRun == 0)
                needleRun = 1;
            int gaugeDstX = 176 - needleRun;
            int gaugeDstY = 193 - needleRise;
            // Four lines from neighbouring pivots make a thick needle with edges of colour 128.
            graphics.setColor(128);
            graphics.drawLine(175, 193, gaugeDstX, gaugeDstY);
            graphics.setColor(0xffffff);
            graphics.drawLine(174, 193, gaugeDstX, gaugeDstY);
            graphics.drawLine(173, 193, gaugeDstX, gaugeDstY);
            graphics.setColor(128);
            graphics.drawLine(172, 193, gaugeDstX, gaugeDstY);
        }
    }

    /**
     * Items are drawn while on screen or up to 110 pixels below it. An item above the screen that
     * the car will reach within 2.5 s at the current speed shows a marker at the top of its strip:
     * 200 pixels at 100 px/s takes 2000 ms, so it is marked.
     */
    private static void drawItems(Graphics g, int yOffset) {
        for(int i = 0; i < leftItems.length; i+=3)
            if(leftItems[i + 0] < yOffset && leftItems[i + 0] > (yOffset - 220) - 110) {
                drawItem(g, leftItems, i, yOffset);
            } else if(leftItems[i + 0] > yOffset && ((leftItems[i + 0] - yOffset) * 1000) / speed < 2500) {
                Resources.drawAnimation(g, "znak2", "anim_interface.anm2", sprites.frames[14].width >> 1, 0, currentTime, stateTimes[0], true);
            }

        for(int j = 0; j < rightItems.length; j+=3)
            if(rightItems[j + 0] < yOffset && rightItems[j + 0] > (yOffset - 220) - 110) {
                drawItem(g, rightItems, j, yOffset);
            } else if(rightItems[j + 0] > yOffset && ((rightItems[j + 0] - yOffset) * 1000) / speed < 2500) {
                Resources.drawAnimation(g, "znak2", "anim_interface.anm2", rightEdge + (sprites.frames[14].width >> 1), 0, currentTime, stateTimes[0], true);
            }

    }

    /**
     * Draws obstacles that overlap the screen, and a warning at the top of a lane when the car is
     * closing on an obstacle above the screen that it will reach within 2 s. 300 pixels at speed
     * 250 against lane speed 100 takes 2000 ms, which is not below 2000, so no warning yet. The
     * speed test keeps the divisor positive.
     */
    private static void drawObstacles(Graphics g, int yOffset) {
        int count = obstacles.length / 12;
        for(int laneIndex = 0; laneIndex < 3; laneIndex++) {
            int centreX = roadLeft + laneIndex * laneWidth + laneWidth / 2;
            int index = count - 1;
            for(int offset = (laneIndex + 1) * count * 4 - 4; index >= 0; offset -= 4) {
                int frame = getObstacleSprite(obstacles[offset + 0]);
                Rect rect = sprites.frames[frame];
                int top = obstacles[offset + 2] - obstacles[offset + 3];
                if(top < yOffset && obstacles[offset + 2] + obstacles[offset + 3] / 2 > yOffset - 220)
                    Resources.drawFrame(g, sprites, frame, centreX - rect.width / 2, (yOffset - obstacles[offset + 2]) - rect.height / 2);
                if(speed > laneSpeeds[laneIndex] && top > yOffset && ((top - yOffset) * 1000) / (speed - laneSpeeds[laneIndex]) < 2000) {
                    Resources.drawAnimation(g, "7", "anim_interface.anm2", centreX, 0, currentTime, stateTimes[0], true);
                }
                index--;
            }

        }

    }

    /**
     * Each layer repeats its tile image; the start is the scroll remainder moved one tile up.
     * yOffset 250 with tile 240 leaves 10, so drawing starts at -230 and then 10.
     */
    private static void drawBackground(Graphics g, int yOffset) {
        int tileHeight = tileImages[0].getHeight();
        int tileHeight2 = tileImages[1].getHeight();
        int i = yOffset % tileHeight;
        i = i <= 0 ? 0 : i - tileHeight;
        for(int k = i; k < 220; k += tileHeight)
            g.drawImage(tileImages[0], roadLeft, k, Graphics.TOP | Graphics.LEFT);

        i = yOffset % stripeHeight;
        i = i <= 0 ? 0 : i - stripeHeight;
        for(int j = i; j < 220; j += stripeHeight) {
            g.drawImage(tileImages[3], roadLeft + laneWidth, j, Graphics.TOP | Graphics.LEFT);
            g.drawImage(tileImages[3], roadLeft + 2 * laneWidth, j, Graphics.TOP | Graphics.LEFT);
        }

        i = yOffset % tileHeight2;
        i = i <= 0 ? 0 : i - tileHeight2;
        for(int l = i; l < 220; l += tileHeight2) {
            g.drawImage(tileImages[1], 0, l, Graphics.TOP | Graphics.LEFT);
            g.drawImage(tileImages[2], rightEdge, l, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Walks the signs in ascending y, marking those below the screen as passed and stopping each
     * side at its first sign above the screen; the loop ends once both sides stop. Both arrays
     * have the same length, as buildSigns builds them.
     */
    private static void drawSigns(Graphics graphics, int yOffset) {
        boolean leftOpen = true;
        boolean rightOpen = true;
        int offset = 0;
        for(int index = 0; offset < leftSigns.length && (leftOpen || rightOpen); index++) {
            if(leftSigns[offset + 0] != 0 && index > leftSignIndex) {
                int leftFrame = getSignSprite(leftSigns[offset + 0], true);
                Rect rect = sprites.frames[leftFrame];
                if(leftSigns[offset + 1] < yOffset - 220)
                    leftSignIndex = index;
                else
                if(leftSigns[offset + 1] - rect.height > yOffset)
                    leftOpen = false;
                else
                    Resources.drawFrame(graphics, sprites, leftFrame, 0, yOffset - leftSigns[offset + 1]);
            }
            if(rightSigns[offset + 0] != 0 && index > rightSignIndex) {
                int rightFrame = getSignSprite(rightSigns[offset + 0], false);
                Rect rect1 = sprites.frames[rightFrame];
                if(rightSigns[offset + 1] < yOffset - 220)
                    rightSignIndex = index;
                else
                if(rightSigns[offset + 1] - rect1.height > yOffset)
                    rightOpen = false;
                else
                    Resources.drawFrame(graphics, sprites, rightFrame, 176 - rect1.width, yOffset - rightSigns[offset + 1]);
            }
            offset += 2;
        }

    }

    /**
     * Frame 1 is the straight car, 2 and 3 lean left and right; a crash during a lane change keeps
     * the lean for its first 350 ms.
     */
    private static void drawCar(Graphics g, int yOffset) {
        int frame = 1;
        switch (driveMode) {
            case 3:
                frame = 2;
                break;

            case 4:
                frame = 3;
                break;

            case 6:
                if(currentTime - driveModeTime < 350L)
                    frame = 2;
                break;
            case 7:
                if(currentTime - driveModeTime < 350L)
                    frame = 3;
                break;
        }
        switch (driveMode) {
            case 0:
            case 1:
            case 2:
                // Outside driving the static frame is drawn at carScreenY, the same row yOffset -
                // scrollY gives.
                if(stateCodes[0] == 4) {
                    if(driveMode == 2 && acceleration < 0)
                        Resources.drawAnimation(g, "6", "anim_car2.anm2", carX, yOffset - scrollY, currentTime, -1L, false);
                    Resources.drawAnimation(g, "1", "anim_car2.anm2", carX, yOffset - scrollY, currentTime, startTime, true);
                } else {
                    Resources.drawFrame(g, sprites, frame, carX - carHalfWidth, Screen.carScreenY - carHalfHeight);
                }
                break;

            case 5:
            case 6:
            case 7:
                // Blink the car after a crash
                long blinkTime = (currentTime - driveModeTime) % 500L;
                if(driveMode == 5 && blinkTime > 250L || driveMode != 5 && blinkTime < 250L)
                    Resources.drawFrame(g, sprites, frame, carX - carHalfWidth, (yOffset - scrollY) - carHalfHeight);
                break;

            default:
                Resources.drawFrame(g, sprites, frame, carX - carHalfWidth, (yOffset - scrollY) - carHalfHeight);
                break;
        }
    }

    private static void drawStatus(Graphics graphics, int state, long since, long duration) {
        // The bar measures from when the current state began and runs only during driving.
        GameCanvas.drawTimeBar(graphics, since, duration, state == 4);
    }

    /**
     * Draws one item at the road edge with the label animation for its collected flag, started
     * from the item's stored time.
     */
    private static void drawItem(Graphics graphics, int[] items, int offset, int yOffset) {
        String name = null;
        boolean left = items == leftItems;
        String names[] = left ? leftLabels : rightLabels;
        long since = left ? leftItemTimes[offset / 3] : rightItemTimes[offset / 3];
        int x = left ? roadRect.x : roadRect.x + roadRect.width;
        switch (items[offset + 1]) {
            case 0:
                name = names[items[offset + 2] * 2];
                break;

            case 1:
                name = names[items[offset + 2] * 2 + 1];
                break;
        }
        Resources.drawAnimation(graphics, name, "anim_girl2.anm2", x, yOffset - items[offset + 0], currentTime, since, true);
        // While the item is still ahead of the car's centre, the string "5" blinks beside it,
        // outside the road.
        if(items[offset + 0] > scrollY && currentTime % 500L < 250L) {
            String mark = "5";
            int markWidth = Resources.stringWidth(mark, 1);
            Resources.drawString(graphics, x + (left ? -markWidth : markWidth), (yOffset - items[offset + 0]) - Resources.fontHeights[1], mark, 1);
        }
    }

    /**
     * -6, the left soft key, confirms like 5.
     */
    static void onKey(int key) {
        // Stored before dispatch, so update's lane-chaining test sees the key still held.
        lastKey = key;
        int direction;
        switch (stateCodes[0]) {
            case 1:
                // In the intro, a confirm on step 1 moves to step 2 and a confirm on step 2 opens
                // the level dialog; 2 and 8 scroll the text.
                switch (stateCodes[1]) {
                    case 1:
                        switch (key) {
                            case -6:
                            case Canvas.KEY_NUM5:
                                setState(1, 2);
                                return;
                        }
                        break;

                    case 2:
                        switch (key) {
                            case -6:
                            case Canvas.KEY_NUM5:
                                setState(0, 2);
                                return;
                        }
                        break;
                }
                switch (key) {
                    case Canvas.KEY_NUM2:
                        direction = -1;
                        break;

                    case Canvas.KEY_NUM8:
                        direction = 1;
                        break;

                    default:
                        return;
                }
                GameCanvas.scrollDialog(direction);
                return;

            case 2:
                switch (lastKey) {
                    case -6:
                    case Canvas.KEY_NUM5:
                        // The level dialog ignores the confirm until it is ready, then starts the
                        // start animation.
                        if(!GameCanvas.dialogReady)
                            return;
                        setState(0, 3);
                        return;

                    case Canvas.KEY_NUM2:
                        direction = -1;
                        break;

                    case Canvas.KEY_NUM8:
                        direction = 1;
                        break;

                    default:
                        return;
                }
                GameCanvas.scrollDialog(direction);
                return;

            case 3:
                // A confirm skips the start animation and begins driving at once.
                switch (key) {
                    case -6:
                    case Canvas.KEY_NUM5:
                        setState(0, 4);
                        break;
                }
                return;

            case 4:
                if(roadRunning)
                    switch (key) {
                        case -6:
                            owner.menu = new Menu(owner);
                            owner.menu.open((byte) 7);
                            break;

                        case Canvas.FIRE:
                        case Canvas.KEY_NUM5:
                            // Collecting works only when the car is not changing lanes or
                            // crashing.
                            switch (driveMode) {
                                case 0:
                                case 1:
                                case 2:
                                    collectItem();
                                    break;
                            }
                            return;

                        case Canvas.KEY_NUM1:
                            // Restarts motion integration from the current position and speed.
                            rebaseMotion();
                            return;

                        case Canvas.KEY_NUM2:
                            switch (driveMode) {
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    return;

                                default:
                                    setDriveMode(1);
                                    return;
                            }

                        case Canvas.KEY_NUM4:
                            // Lane changes start only from steady mode and not beyond an outer
                            // lane.
                            if(driveMode == 0 && getLane() > 0) {
                                setDriveMode(3);
                                return;
                            }
                            break;

                        case Canvas.KEY_NUM6:
                            if(driveMode == 0 && getLane() < 2) {
                                setDriveMode(4);
                                return;
                            }
                            break;

                        case Canvas.KEY_NUM8:
                            switch (driveMode) {
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    return;

                                default:
                                    setDriveMode(2);
                                    return;
                            }
                    }
                break;

            case 5:
                switch (key) {
                    case -6:
                    case Canvas.KEY_NUM5:
                        if(!GameCanvas.dialogReady)
                            return;
                        // A finished round always goes to the exit; otherwise the retry choice
                        // reopens the level dialog, which builds a new road, or exits.
                        int next = finished ? 6 : GameCanvas.retrySelected ? 2 : 6;
                        setState(0, next);
                        break;

                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM8:
                        GameCanvas.retrySelected = !GameCanvas.retrySelected;
                        return;
                }
                return;

            default:
                break;
        }
    }

    /**
     * Collects at most one item per press, from the left side in lane 0 or the right side in lane
     * 2. Items are in ascending y, so the scan stops at the first one above the car's top; the
     * first uncollected one within the car's span is taken. With scrollY 1000 and half height 20,
     * an item at 990 is taken and one at 1030 ends the scan.
     */
    private static void collectItem() {
        int carLane = getLane();
        int[] items = null;
        long times[] = null;
        if(carLane == 0) {
            items = leftItems;
            times = leftItemTimes;
        } else
        if(carLane == 2) {
            items = rightItems;
            times = rightItemTimes;
        }
        if(items == null)
            return;
        for(int i = 0; i < items.length; i += 3) {
            if(items[i + 0] > scrollY + carHalfHeight)
                break;
            if(items[i + 0] >= scrollY - carHalfHeight && items[i + 1] != 1) {
                items[i + 1] = 1;
                times[i / 3] = currentTime;
                score += 45;
                showHearts();
                collected++;
                // Reaching the target ends the round early as finished.
                if(collected == targetCount) {
                    finished = true;
                    roadRunning = false;
                }
                Effects.playSound(5);
                break;
            }
        }

    }

    /**
     * Starts both heart animations and the two bottom-left animations at the same time; paint
     * hides them as they end.
     */
    private static void showHearts() {
        heartsVisible = true;
        carHeartVisible = true;
        vizVisible = true;
        Resources.startAnimation("viz", "anim_interface.anm2", currentTime);
        Resources.startAnimation("viz0", "anim_interface.anm2", currentTime);
        Resources.startAnimation("hart_left", "anim_interface.anm2", currentTime);
        Resources.startAnimation("hart_right", "anim_interface.anm2", currentTime);
    }

    /**
     * Integer division gives the lane under the car's centre: carX 88, roadLeft 13 and laneWidth
     * 50 give 1.
     */
    private static int getLane() {
        return (carX - roadLeft) / laneWidth;
    }

    /**
     * Releasing a key ends accelerating or braking, so setDriveMode(0) keeps the speed reached.
     * Clearing lastKey stops lane changes from chaining.
     */
    static void clearKey() {
        switch (stateCodes[0]) {
            case 4:
                switch (driveMode) {
                    case 1:
                    case 2:
                        setDriveMode(0);
                    break;

                    default:
                        break;
                }
                break;
        }
        lastKey = 0;
    }

    /**
     * Sign types 1–6 have separate frames for the left and right side; any other type gives -1.
     */
    private static int getSignSprite(int type, boolean left) {
        int frame = -1;
        switch (type) {
            case 1:
                frame = left ? 11 : 10;
                break;
            case 2:
                frame = left ? 9 : 8;
                break;
            case 3:
                frame = left ? 17 : 15;
                break;

            case 4:
                frame = left ? 22 : 21;
                break;

            case 5:
                frame = left ? 24 : 23;
                break;

            case 6:
                frame = left ? 26 : 25;
                break;
            }
        return frame;
    }

    /**
     * Obstacle types 1–4 map to frames 4–7; any other type gives -1.
     */
    private static int getObstacleSprite(int type) {
        int frame = -1;
        switch (type) {
            case 1:
                frame = 4;
                break;

            case 2:
                frame = 5;
                break;

            case 3:
                frame = 6;
                break;

            case 4:
                frame = 7;
                break;
        }
        return frame;
    }

    /**
     * Builds a level's obstacles and roadside items and fixes each lane's speed. scrollLimit is
     * the distance covered at maxSpeed over the round plus one screen, so 40000 ms at maxSpeed 100
     * gives 4220.
     */
    private static void generateRoad(int duration, int itemsPerSide, int obstaclesPerLane) {
        scrollLimit = (duration * maxSpeed) / 1000 + 220;
        obstacles = new int[3 * obstaclesPerLane * 4];
        int minDifference = Resources.percent(laneSpeedBase, 25);
        for(int laneIndex = 0; laneIndex < 3; laneIndex++) {
            // Each lane after the first is redrawn until it differs from the previous lane by at
            // least minDifference, with the last argument chosen by whether the previous lane is
            // below laneSpeedBase.
            laneSpeeds[laneIndex] = Resources.randomAround(laneSpeedBase, 25, 0);
            if(laneIndex != 0) {
                // Keep neighbouring lanes at clearly different speeds
                while(Math.abs(laneSpeeds[laneIndex] - laneSpeeds[laneIndex - 1]) < minDifference) {
                    if(laneSpeeds[laneIndex - 1] < laneSpeedBase)
                        laneSpeeds[laneIndex] = Resources.randomAround(laneSpeedBase, 25, 1);
                    else
                        laneSpeeds[laneIndex] = Resources.randomAround(laneSpeedBase, 25, -1);
                }
            }

            // Obstacles are placed from one screen below scrollLimit downward, last slot first, so
            // each lane ends in ascending y.
            int y = scrollLimit - 220;
            int slotsLeft = obstaclesPerLane + 1;
            int laneStart = laneIndex * obstaclesPerLane * 4;
            for(int slot = obstaclesPerLane - 1; slot >= 0; slot--) {
                int offset = laneStart + slot * 4;
                // Gap is remaining distance over slotsLeft (one more than the slots still to fill),
                // halved, plus a random part. For 4000 and obstaclesPerLane = 14 the first is 133.
                int gap = (y / slotsLeft--) >> 1;
                obstacles[offset + 0] = 1 + Resources.random(4);
                Rect rect = sprites.frames[getObstacleSprite(obstacles[offset + 0])];
                // Half height comes from the chosen sprite, so collision boxes match the drawn
                // frame.
                obstacles[offset + 3] = rect.height >> 1;
                obstacles[offset + 1] = y - gap - Resources.random(gap);
                y = obstacles[offset + 1];
                obstacles[offset + 2] = obstacles[offset + 1];
            }

        }

        leftItems = new int[itemsPerSide * 3];
        rightItems = new int[itemsPerSide * 3];
        leftItemTimes = new long[itemsPerSide];
        rightItemTimes = new long[itemsPerSide];
        int leftSlots = itemsPerSide;
        // Left items start two screens below scrollLimit, right ones at scrollLimit with one more
        // slot in the divisor, so the two sides are spaced differently.
        int leftY = scrollLimit - 440;
        for(int slot = itemsPerSide - 1; slot >= 0; slot--) {
            int offset = slot * 3;
            int gap = (leftY / leftSlots--) >> 1;
            // The label index selects names[2k] or names[2k+1] in drawItem, so it must stay below
            // 3.
            leftItems[offset + 2] = Resources.random(3);
            leftItems[offset + 0] = leftY - gap - Resources.random(gap);
            leftItems[offset + 1] = 0;
            leftY = leftItems[offset + 0];
            // Item animations are timed from the moment the road was built.
            leftItemTimes[slot] = currentTime;
        }

        int rightSlots = itemsPerSide + 1;
        int rightY = scrollLimit;
        for(int slot = itemsPerSide - 1; slot >= 0; slot--) {
            int offset = slot * 3;
            int gap = (rightY / rightSlots--) >> 1;
            rightItems[offset + 2] = Resources.random(3);
            rightItems[offset + 0] = rightY - gap - Resources.random(gap);
            rightItems[offset + 1] = 0;
            rightY = rightItems[offset + 0];
            rightItemTimes[slot] = currentTime;
        }

    }

    /**
     * Sign arrays are dropped as well, so the next buildSigns starts with empty slots.
     */
    private static void clearRoad() {
        obstacles = null;
        leftItems = null;
        rightItems = null;
        rightItemTimes = leftItemTimes = null;
        rightSigns = leftSigns = null;
    }

}

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 赛道透视渲染与比赛推进。
 *
 * <p>按扫描线建立道路左缘、宽度和路肩条纹表，绘制路面、路肩、对手车、
 * 路边物体和障碍物，并每帧更新速度、转向、路段与名次。
 */
public final class RoadRenderer implements GameData, DesertTrackData, CarResources, ForestTrackData {

    // ─── Track geometry tables ─────────────────────────────────────────────
    // These arrays store per-scanline perspective road data, built by initTables().

    /** Whether the start countdown is running. */
    public boolean        active;
    /** Whether the race has started (countdown expired). */
    public boolean        started;
    /** When set, update() brakes hard every frame. */
    public boolean        crashed;
    /** Start countdown, decremented by 60 per update. */
    public int            timer;
    /** Difficulty level passed to the constructor. */
    public int            level;
    /**
     * Every per-scanline table has 150 rows. Rows 1..142 come from the perspective loop and
     * 143..149 from the extra loop. Row 0 only gets scaleTable, copied from row 1.
     */
    private static final int NUM = 150;

    /** Perspective scaling factor at each scanline (16.16 fixed point). */
    public int[] scaleTable;
    /** X-offset of the road including the steering curve, per scanline. */
    public int[] curveOffsets;
    /** Copy of curveOffsets from the last drawRoad pass. */
    public int[] prevCurveOffsets;
    /** X-offset of the LEFT edge of the road surface at each scanline. */
    public int[] roadLeft;
    /** Road width in pixels at each scanline. */
    public int[] roadWidth;
    /** Width of the curb stripe at each scanline. */
    public int[] stripeWidth;
    /** Curb stripe colour pattern: [phase][scanline]. */
    public boolean[][] stripeVisible;

    /** Copy of the selected track's two-column table. */
    public int[][]   segments;
    /** Current stripe phase index (0–29) and its 8.8 fixed-point accumulator. */
    public int stripeIndex, stripeAccum;
    /** Current steering value (negative=left, positive=right) and its 8.8 fixed-point accumulator. */
    public int curve, steerAccum;
    /** Index of the current segment the vehicle is on. */
    public int segmentIndex;
    /** Remaining distance to the end of the current segment. */
    public int segmentDistance;

    /** Per-row curve multipliers (16.16 fixed point), indexed by the absolute steering value. */
    public int[] curveSteps = {
        66300, 66810, 67320, 67830, 68340, 68595, 68850, 68977,
        69105, 69232, 69360, 69487, 69615, 69742, 69870, 69997,
        70125, 70252, 70380, 70507
    };

    // ─── Race state ────────────────────────────────────────────────────────

    /** Player speed in 8.8 fixed point. */
    public int speedAccum;
    /** Value from startOffsets; opponents with stage of 4 or more only advance while less than 2500 ahead of it. */
    public int speedBase;
    /** Total distance travelled along the track (used to compare with opponent positions). */
    public int elapsedTicks;
    public int segment;
    /** Random values in 1..8 rolled at construction. */
    private int startRow;
    private int startCol;
    /** Perspective divisor for the road tables. */
    public int zoom = 100;

    /**
     * track selects the cloud image, the sky colour and, together with nitro, the segment table;
     * nitro is stored as level. A track with no cloudPaths entry throws before anything else is
     * set.
     */
    public RoadRenderer(int track, int nitro) {
        segment = 1;
        // Load cloud texture for the current track type
        Game.cloudImg = loadImage(cloudPaths[track]);
        // Set horizon sky colour based on track type
        switch (track) {
            case 0:
                Game.skyTone = 0xE0F5ED;
                break;
            case 1:
                Game.skyTone = 0xDDF5F4;
                break;
            case 2:
                Game.skyTone = 0x58E2FF;
                break;
            case 3:
                Game.skyTone = 0x58E2FF;
                break;
            case 4:
                Game.skyTone = 0x58E2FF;
                break;
        }
        // level must be set before initTables, which reads the first segment length of its row.
        this.level = nitro;
        this.startRow = Game.randomRange(1, 8);
        this.startCol = Game.randomRange(1, 8);

        // Reroll once when the value matches the chosen car
        if ((startRow - 1) % 4 == Game.carChoice) {
            // The second roll is not checked again, so startRow can still match Game.carChoice.
            startRow = Game.randomRange(1, 8);
        }
        // Shift when the value matches the chosen car
        if ((startCol - 1) % 4 == Game.carChoice) {
            // Shifting instead of rerolling can move startCol to 9, one past the rolled range.
            startCol++;
        }

        // Pro mode uses row 0 of startOffsets, otherwise row 1
        switch (track) {
            // Every case picks the same entry, startOffsets[0 or 1][nitro]. A track outside 0..4
            // or a nitro outside 0..4 leaves speedBase at 0.
            case 0:
            case 1:
                switch (nitro) {
                    case 0:
                        if (Game.proMode) speedBase = startOffsets[0][nitro];
                        else              speedBase = startOffsets[1][nitro];
                        break;
                    case 1:
                        if (Game.proMode) speedBase = startOffsets[0][nitro];
                        else              speedBase = startOffsets[1][nitro];
                        break;
                    case 2:
                        if (Game.proMode) speedBase = startOffsets[0][nitro];
                        else              speedBase = startOffsets[1][nitro];
                        break;
                    case 3:
                        if (Game.proMode) speedBase = startOffsets[0][nitro];
                        else              speedBase = startOffsets[1][nitro];
                        break;
                    case 4:
                        if (Game.proMode) speedBase = startOffsets[0][nitro];
                        else              speedBase = startOffsets[1][nitro];
                        break;
                }
                break;
            case 2:
            case 3:
            case 4:
                switch (nitro) {
                    case 0:
                        if (Game.proMode) speedBase = startOffsets[0][nitro];
                        else              speedBase = startOffsets[1][nitro];
                        break;
                    case 1:
                        if (Game.proMode) speedBase = startOffsets[0][nitro];
                        else              speedBase = startOffsets[1][nitro];
                        break;
                    case 2:
                        if (Game.proMode) speedBase = startOffsets[0][nitro];
                        else              speedBase = startOffsets[1][nitro];
                        break;
                    case 3:
                        if (Game.proMode) speedBase = startOffsets[0][nitro];
                        else              speedBase = startOffsets[1][nitro];
                        break;
                    case 4:
                        if (Game.proMode) speedBase = startOffsets[0][nitro];
                        else              speedBase = startOffsets[1][nitro];
                        break;
                }
                break;
        }

        // Runs after speedBase and level are set and before segments is built. It also resets
        // timer to 1800 and the active, started and crashed flags.
        initTables();

        // track * 3 + level maps to a unique segment array index
        switch (track * 3 + nitro) {
            // track * 3 + nitro is unique only while nitro stays in 0..2; track 0 with nitro 3
            // gives 3, the same as track 1 with nitro 0. A sum outside 0..14 leaves segments null.
            // update() steers by segmentCurves indexed with (Game.selectedTrack - 1) * 3 + level,
            // not by this copy.
            case 0:
                segments = new int[DesertTrackData.trackA.length][2];
                for (int i = 0; i < DesertTrackData.trackA.length; i++) {
                    segments[i][0] = DesertTrackData.trackA[i][0];
                    segments[i][1] = DesertTrackData.trackA[i][1];
                }
                break;
            case 1:
                segments = new int[DesertTrackData.trackB.length][2];
                for (int i = 0; i < DesertTrackData.trackB.length; i++) {
                    segments[i][0] = DesertTrackData.trackB[i][0];
                    segments[i][1] = DesertTrackData.trackB[i][1];
                }
                break;
            case 2:
                segments = new int[DesertTrackData.trackC.length][2];
                for (int i = 0; i < DesertTrackData.trackC.length; i++) {
                    segments[i][0] = DesertTrackData.trackC[i][0];
                    segments[i][1] = DesertTrackData.trackC[i][1];
                }
                break;
            case 3:
                segments = new int[DesertTrackData.trackD.length][2];
                for (int i = 0; i < DesertTrackData.trackD.length; i++) {
                    segments[i][0] = DesertTrackData.trackD[i][0];
                    segments[i][1] = DesertTrackData.trackD[i][1];
                }
                break;
            case 4:
                segments = new int[DesertTrackData.trackE.length][2];
                for (int i = 0; i < DesertTrackData.trackE.length; i++) {
                    segments[i][0] = DesertTrackData.trackE[i][0];
                    segments[i][1] = DesertTrackData.trackE[i][1];
                }
                break;
            case 5:
                segments = new int[ForestTrackData.trackA.length][2];
                for (int i = 0; i < ForestTrackData.trackA.length; i++) {
                    segments[i][0] = ForestTrackData.trackA[i][0];
                    segments[i][1] = ForestTrackData.trackA[i][1];
                }
                break;
            case 6:
                segments = new int[ForestTrackData.trackB.length][2];
                for (int i = 0; i < ForestTrackData.trackB.length; i++) {
                    segments[i][0] = ForestTrackData.trackB[i][0];
                    segments[i][1] = ForestTrackData.trackB[i][1];
                }
                break;
            case 7:
                segments = new int[ForestTrackData.trackC.length][2];
                for (int i = 0; i < ForestTrackData.trackC.length; i++) {
                    segments[i][0] = ForestTrackData.trackC[i][0];
                    segments[i][1] = ForestTrackData.trackC[i][1];
                }
                break;
            case 8:
                segments = new int[ForestTrackData.trackD.length][2];
                for (int i = 0; i < ForestTrackData.trackD.length; i++) {
                    segments[i][0] = ForestTrackData.trackD[i][0];
                    segments[i][1] = ForestTrackData.trackD[i][1];
                }
                break;
            case 9:
                segments = new int[ForestTrackData.trackE.length][2];
                for (int i = 0; i < ForestTrackData.trackE.length; i++) {
                    segments[i][0] = ForestTrackData.trackE[i][0];
                    segments[i][1] = ForestTrackData.trackE[i][1];
                }
                break;
            case 10:
                segments = new int[carPathH.length][2];
                for (int i = 0; i < carPathH.length; i++) {
                    segments[i][0] = carPathH[i][0];
                    segments[i][1] = carPathH[i][1];
                }
                break;
            case 11:
                segments = new int[carPathF.length][2];
                for (int i = 0; i < carPathF.length; i++) {
                    segments[i][0] = carPathF[i][0];
                    segments[i][1] = carPathF[i][1];
                }
                break;
            case 12:
                segments = new int[carPathG.length][2];
                for (int i = 0; i < carPathG.length; i++) {
                    segments[i][0] = carPathG[i][0];
                    segments[i][1] = carPathG[i][1];
                }
                break;
            case 13:
                segments = new int[ForestTrackData.trackC.length][2];
                for (int i = 0; i < ForestTrackData.trackC.length; i++) {
                    segments[i][0] = ForestTrackData.trackC[i][0];
                    segments[i][1] = ForestTrackData.trackC[i][1];
                }
                break;
            case 14:
                segments = new int[ForestTrackData.trackD.length][2];
                for (int i = 0; i < ForestTrackData.trackD.length; i++) {
                    segments[i][0] = ForestTrackData.trackD[i][0];
                    segments[i][1] = ForestTrackData.trackD[i][1];
                }
                break;
        }
    }

    /** Allocate and build all per-scanline road perspective tables. */
    private void initTables() {
        timer      = 1800;
        roadLeft   = new int[NUM];
        roadWidth  = new int[NUM];
        stripeWidth   = new int[NUM];
        curveOffsets   = new int[NUM];
        prevCurveOffsets = new int[NUM];
        scaleTable   = new int[NUM];
        stripeVisible   = new boolean[30][NUM];

        for (int row = 1; row < 143; row++) {
            // roadLeft + roadWidth is 229 on every row, because both use the same truncated row *
            // 102 / 100. Row 100 gives left 87 and width 142.
            roadLeft[row]  = 189 - row * 102 / 100;
            roadWidth[row] = 40 + row * 102 / 100;
            // One fifth of the row, never below 3 px; row 100 gives 20.
            stripeWidth[row]  = (row * 8) / 40;
            if ((row * 8) / 40 < 3) stripeWidth[row] = 3;
            // Row 100 gives 65536 * 142 / 102 = 91236, about 1.39 in 16.16. The largest product,
            // 65536 * 184 at row 142, stays well inside int.
            scaleTable[row] = 65536 * roadWidth[row] / 102;
        }

        // Rows beyond the drawn range
        for (int row = 143; row < 150; row++) {
            // These rows divide by 40 instead of the zoom, so row 143 gets curveOffsets -175 and
            // width 404. roadLeft and stripeWidth stay 0 on these rows.
            curveOffsets[row] = 189 - row * 102 / 40;
            roadWidth[row]  = 40 + row * 102 / 40;
            scaleTable[row] = scaleTable[123];
        }

        // Precompute alternating curb stripe bands for all phases
        for (int phase = 0; phase < 30; phase++) {
            // Each band spans ten steps of from, and (3025 - 18 * from) / (55 + from) maps from to
            // a scanline: 0 gives 55, 10 gives 43, 20 gives 35, so bands narrow toward the
            // horizon. A higher phase starts further back and shifts every band to larger rows, so
            // stepping stripeIndex through 0..29 scrolls the bands toward the viewer.
            boolean stripeOn = true;
            int from = -phase;
            // from never exceeds 174, where the result truncates to 0, and phase 29 starts at 136.
            // Every index therefore stays in 0..136, inside the 150-row tables.
            int at   = (3025 - 18 * from) / (55 + from);
            while (from < 165) {
                from += 10;
                int prev = at;
                at = (3025 - 18 * from) / (55 + from);
                // Adjacent bands share their boundary row, and the later band's colour wins it.
                // Rows above each phase's first band are never set and stay false, so they draw
                // red.
                fillStripe(phase, prev, at, stripeOn);
                stripeOn = !stripeOn;
            }
        }

        // Start the first segment's length counter
        segmentDistance = segmentLengths[(Game.selectedTrack - 1) * 3 + level][0];

        // Runs after the row loop so that row 1 already holds its value.
        scaleTable[0] = scaleTable[1];

        this.active   = true;
        this.started  = false;
        this.crashed  = false;
    }

    // ─── Background rendering ──────────────────────────────────────────────

    /**
     * 绘制天空色带，并按扫描线绘制两侧路肩与路肩内侧的条纹。
     */
    public final void drawBackground(Graphics g, int cloudOffset) {
        g.setClip(0, 0, 176, 208);
        if (Game.roadBaseY != 0) {
            g.setColor(Game.skyTone);
            g.fillRect(0, 0, 176, Game.roadBaseY + 5);
        }

        // curveSteps has 20 entries, so curve must stay within -19..19.
        int steerDir = (curve < 0) ? -1 : 1;
        int scaleFp  = curveSteps[steerDir * curve];
        int accum    = 255;

        // Row 88 is the nearest scanline and row 1 the farthest. accum grows by scaleFp / 65536
        // per row, so the curve shift grows toward the horizon. With curve 0, row 88 gets 255 *
        // 66300 >> 16 = 257, a 1 px shift.
        for (int row = 88; row > 0; row--) {
            accum = (accum * scaleFp) >> 16;
            // The trailing terms add 1 only when steering left (dir -1) and 0 when steering right,
            // so an accum >> 8 of 3 gives -2 to the left and +3 to the right.
            int perspOffset = steerDir * (accum >> 8)
                            + 1 - (1 + steerDir) / 2;

            // Rebuilds the same rows as drawRoad but neither copies to prevCurveOffsets nor
            // changes zoom. Readers of these tables see whichever of the two methods ran last.
            roadLeft[row]  = 189 - row * 102 / zoom;
            roadWidth[row] = 40 + row * 102 / zoom;
            curveOffsets[row]  = roadLeft[row] + perspOffset;

            int cx = curveOffsets[row];
            int rw = roadWidth[row];
            int sw = stripeWidth[row];

            if (stripeVisible[stripeIndex][row]) {
                g.setColor(255, 255, 255);
                // Lane lines sit at one third and five thirds of roadWidth from the left edge,
                // inside the 2 * roadWidth surface. They are drawn only on white-phase rows.
                g.drawLine(cloudOffset + (cx + rw * 1 / 3 - sw / 2),
                           Game.roadBaseY + 131 + row,
                           cloudOffset + cx + rw * 1 / 3 + sw / 2,
                           Game.roadBaseY + 131 + row);
                g.drawLine(cloudOffset + (cx + rw * 5 / 3 - sw / 2),
                           Game.roadBaseY + 131 + row,
                           cloudOffset + cx + rw * 5 / 3 + sw / 2,
                           Game.roadBaseY + 131 + row);
            }
            if (stripeVisible[stripeIndex][row]) g.setColor(255, 255, 255);
            else                                 g.setColor(255,   0,   0);
            // The curbs at the left edge and at 2 * roadWidth alternate white and red with the
            // stripe phase. Their width is stripeWidth, which zoom does not scale.
            g.drawLine(cloudOffset + cx,
                       Game.roadBaseY + 131 + row,
                       cloudOffset + cx + sw,
                       Game.roadBaseY + 131 + row);
            if (stripeVisible[stripeIndex][row]) g.setColor(255, 255, 255);
            else                                 g.setColor(255,   0,   0);
            g.drawLine(cloudOffset + (cx + 2 * rw),
                       Game.roadBaseY + 131 + row,
                       cloudOffset + cx + 2 * rw + sw,
                       Game.roadBaseY + 131 + row);
        }
    }

    // ─── Road rendering ────────────────────────────────────────────────────

    /**
     * 按扫描线绘制路面，同时更新透视表并调整缩放。
     */
    public final void drawRoad(Graphics g, int cloudOffset) {
        g.setClip(0, 0, 176, 208);

        int dir     = (curve < 0) ? -1 : 1;
        int fp      = curveSteps[dir * curve];
        int lineOff = 255;

        // Without boost the zoom settles at 60 and the sky band shrinks; with boost it grows to 70
        if (Game.boostLevel == 0) {
            // Without boost, zoom falls 5 per frame and is clamped at 60, and roadBaseY falls 5
            // per frame until it is 0 or below. With boost, zoom only rises, 2 per frame while
            // under 70. From the initial 100 it therefore stays at 100 until a frame without boost
            // lowers it.
            if (zoom > 60) zoom -= 5;
            if (Game.roadBaseY > 0) Game.roadBaseY -= 5;
            if (zoom < 60) zoom = 60;
        } else {
            if (zoom < 70)                    zoom += 2;
        }

        for (int i = 88; i > 0; i--) {
            // Fixed-point multiply: accumulate cumulative curve offset
            lineOff = (lineOff * fp) >> 16;

            // Convert accumulated fixed-point to pixel offset
            int shift = dir * (lineOff >> 8)
                       + 1 - (1 + dir) / 2;

            // A larger zoom gives a narrower road: at row 88, zoom 60 gives width 189 and zoom 70
            // gives 168. roadLeft + roadWidth stays 229.
            roadLeft[i]  = 189 - i * 102 / zoom;
            roadWidth[i] = 40 + i * 102 / zoom;
            curveOffsets[i]  = roadLeft[i] + shift;
            // Only this method fills prevCurveOffsets, and only rows 1..88.
            prevCurveOffsets[i] = curveOffsets[i];

            // 绘制当前扫描线的路面
            g.setColor(70, 80, 95);
            // The surface covers 2 * roadWidth + 2 px, so roadWidth is half the drawn span.
            g.drawLine(cloudOffset + curveOffsets[i], Game.roadBaseY + 131 + i, cloudOffset + curveOffsets[i] + 2*roadWidth[i] + 2, Game.roadBaseY + 131 + i);
        }
    }

    /**
     * 渲染对手赛车：按与玩家的距离计算屏幕纵坐标、缩放档与帧，并推进对手速度。
     */
    public final void drawRacer(Graphics g, RacerSprite car, Image[] carImgs, int offset) {
        // Sprites with state 9 or above are only drawn at their stored position, and only when
        // posY is at least 72. They get no movement or frame update.
        if (car.state < 9) {
            if (car.getAction() == 11 || car.getAction() == 12 || car.getAction() == 13) {
                if (car.animDone) {
                    // One pixel per 10 units of lead. An opponent 300 ahead lands at 168 (lift
                    // 98); one 660 or more ahead lands at 132 or less and is hidden.
                    car.posY = 198 - (car.progress - elapsedTicks) / 10;
                    if (car.posY > 183) { car.lift = 38; if (car.progress < 1500) car.setAction(2); else car.setAction(1); }
                    else if (car.posY > 157) { car.lift = 98; if (car.progress < 1500) car.setAction(4); else car.setAction(3); }
                    else if (car.posY > 132) { car.lift = 165; if (car.progress < 1500) car.setAction(6); else car.setAction(5); }
                    else { car.setAction(5); car.lift = 190; }
                }
                // Frames 11..13 are drawn 20 px higher. Until animDone is set, its
                // previous posY is reused.
                if (car.lift != 190) car.draw(g, carImgs, offset + car.posX, Game.roadBaseY + car.posY - 20, false);
                else car.hidden = true;
            } else {
                car.posY = 198 - (car.progress - elapsedTicks) / 10;

                // While the first popup has type 6, opponents keep their current speed. Otherwise
                // the same speed rules apply as in the branch below.
                if (Game.popups.size() != 0) {
                    if (((RacerSprite) Game.popups.firstElement()).type != 6) {
                        if (car.progress > 1500) {
                            // A new target speed is rolled once per 20000 distance, for example on
                            // crossing 40000 while speedStage is 1. Past 1500, speed climbs by 3
                            // or falls by 5 toward the target, so it oscillates around it. Before
                            // 1500 it only climbs.
                            if (car.progress / 20000 > car.speedStage) {
                                car.speedStage++;
                                car.cruiseSpeed = car.speedSteps[Game.randomRange(0, car.speedSteps.length - 1)];
                            }
                            if (car.maxSpeed < car.cruiseSpeed) car.maxSpeed += 3; else car.maxSpeed -= 5;
                        } else if (car.maxSpeed < car.cruiseSpeed) car.maxSpeed += 3;
                    }
                } else {
                    if (car.progress > 1500) {
                        if (car.progress / 20000 > car.speedStage) {
                            car.speedStage++;
                            car.cruiseSpeed = car.speedSteps[Game.randomRange(0, car.speedSteps.length - 1)];
                        }
                        if (car.maxSpeed < car.cruiseSpeed) car.maxSpeed += 3; else car.maxSpeed -= 5;
                    } else if (car.maxSpeed < car.cruiseSpeed) car.maxSpeed += 3;
                }

                // posY bands above 183, 157 and 132 pick lift 38, 98 and 165; anything else
                // gets 190. Only the middle band follows the player's steering, with frames 7..10.
                if (car.posY > 183) {
                    car.lift = 38;
                    if (car.progress < 1500) car.setAction(2); else car.setAction(1);
                } else if (car.posY > 157) {
                    car.lift = 98;
                    if (car.progress < 1500) car.setAction(4);
                    else if (curve == 0) car.setAction(3);
                    else if (curve < 0) { if (curve < -2) car.setAction(8); else car.setAction(7); }
                    else if (curve > 0) { if (curve > 2) car.setAction(10); else car.setAction(9); }
                } else if (car.posY > 132) {
                    car.lift = 165;
                    if (car.progress < 1500) car.setAction(6); else car.setAction(5);
                } else {
                    car.lift = 190;
                }

                // posY - 132 is in 0..75 here, inside the tables. Lanes are fractions of
                // roadWidth from the curved left edge; type 2, for example, sits at 10/7. A type
                // without a case keeps its old posX.
                if (car.posY >= 132 && car.posY < 208) {
                    switch (car.type) {
                        case 1:
                            car.posX = curveOffsets[car.posY - 132]
                                   + 4 * roadWidth[car.posY - 132] / 6;
                            break;
                        case 2:
                            car.posX = curveOffsets[car.posY - 132]
                                   + 10 * roadWidth[car.posY - 132] / 7;
                            break;
                        case 3:
                            car.posX = curveOffsets[car.posY - 132]
                                   + 13 * roadWidth[car.posY - 132] / 7;
                            break;
                        case 4:
                            car.posX = curveOffsets[car.posY - 132]
                                   + 3 * roadWidth[car.posY - 132] / 6;
                            break;
                        case 6:
                            car.posX = curveOffsets[car.posY - 132]
                                   + 13 * roadWidth[car.posY - 132] / 7;
                            break;
                    }
                    car.draw(g, carImgs, offset + car.posX, Game.roadBaseY + car.posY, false);
                }
            }
        } else {
            if (car.posY >= 72)
                car.draw(g, carImgs, offset + car.posX, Game.roadBaseY + car.posY, false);
        }
    }

    /**
     * 渲染路边物体：按与赛道位置的距离求出扫描线，再按物体种类绘制。
     */
    public final void drawEffect(Graphics g, RacerSprite car, Image carImg,
                                    int trackX, int offset) {
        // Skip if object is beyond the visible range or behind the camera
        int dist = trackX - car.roadPos;
        // 220 is the farthest distance that is drawn; 221 and 222 map to row 0 below and are
        // rejected.
        if (dist < 0 || dist > 222) return;

        // Maps track distance to a scanline: 0 gives 125, 100 gives 22, 220 gives 1.
        int screenX = (5776 - 25 * dist) / (46 + dist);
        if (screenX < 1 || screenX > 142) return;

        if (car.type == 6) {
            // lift counts down only in the racing screen states, so paused or finished frames
            // leave it unchanged.
            if (Game.screenState == 10
                || (Game.screenState == 9 && !Game.finished && !Game.showResult)) {
                car.lift -= Game.speed >> 4;
            }
            // One frame per 10 rows, clamped to the last frame of the animation.
            car.setAction(screenX / 10);
            if (car.getAction() >= car.anim.frames.length)
                car.setAction(car.anim.frames.length - 1);
            // Six copies at 13/6 through 18/6 of roadWidth; roadWidth 60 puts them 130, 140 … 180
            // px from the left edge.
            car.draw(g, carImg, offset + curveOffsets[screenX]
                + 13 * roadWidth[screenX] / 3 / 2, Game.roadBaseY + (132 + screenX), false);
            car.draw(g, carImg, offset + curveOffsets[screenX]
                + 14 * roadWidth[screenX] / 3 / 2, Game.roadBaseY + (132 + screenX), false);
            car.draw(g, carImg, offset + curveOffsets[screenX]
                + 15 * roadWidth[screenX] / 3 / 2, Game.roadBaseY + (132 + screenX), false);
            car.draw(g, carImg, offset + curveOffsets[screenX]
                + 16 * roadWidth[screenX] / 3 / 2, Game.roadBaseY + (132 + screenX), false);
            car.draw(g, carImg, offset + curveOffsets[screenX]
                + 17 * roadWidth[screenX] / 3 / 2, Game.roadBaseY + (132 + screenX), false);
            car.draw(g, carImg, offset + curveOffsets[screenX]
                + 18 * roadWidth[screenX] / 3 / 2, Game.roadBaseY + (132 + screenX), false);
        }
        if (car.type == 1) {
            if (Game.screenState == 10
                || (Game.screenState == 9 && !Game.finished && !Game.showResult)) {
                car.lift -= Game.speed >> 4;
            }
            car.setAction(screenX / 10);
            if (car.getAction() >= car.anim.frames.length)
                car.setAction(car.anim.frames.length - 1);
            // Placed left of the road edge, by a seventh of roadWidth.
            car.draw(g, carImg, offset + curveOffsets[screenX]
                + -1 * roadWidth[screenX] / 7, Game.roadBaseY + (132 + screenX), false);
        }
        if (car.type == 2) {
            if (Game.screenState == 10
                || (Game.screenState == 9 && !Game.finished && !Game.showResult)) {
                car.lift -= Game.speed >> 4;
            }
            car.setAction(screenX / 10);
            if (car.getAction() >= car.anim.frames.length)
                car.setAction(car.anim.frames.length - 1);
            car.draw(g, carImg, offset + curveOffsets[screenX]
                + 13 * roadWidth[screenX] / 3 / 2, Game.roadBaseY + (132 + screenX), false);
        }
        if (car.type == 3) {
            if (Game.screenState == 10
                || (Game.screenState == 9 && !Game.finished && !Game.showResult)) {
                car.lift -= Game.speed >> 4;
            }
            // Checkered banner of 12 columns and 2 rows with a frame
            int totalW = roadWidth[screenX] * 2 / 12 * 12;
            // Column width is 2 * roadWidth / 12 rounded up, so the 12 columns cover the whole
            // span. roadWidth 50 gives 100 / 12 = 8, and 96 < 100, so the width becomes 9 and the
            // banner 108 px.
            int xs     = totalW < roadWidth[screenX] * 2
                       ? roadWidth[screenX] * 2 / 12 + 1
                       : roadWidth[screenX] * 2 / 12;
            for (int ey = 0; ey < 2; ey++) {
                for (int ex = 0; ex < 12; ex++) {
                    if (ey % 2 == 0) {
                        if (ex % 2 == 0) g.setColor(0xFF1A00);
                        else             g.setColor(0xFFFFFF);
                    } else {
                        if (ex % 2 == 1) g.setColor(0xFF1A00);
                        else             g.setColor(0xFFFFFF);
                    }
                    g.fillRect(offset + curveOffsets[screenX] + ex * xs + screenX / 10,
                               Game.roadBaseY + 110 - ey * (screenX / 2) - screenX,
                               xs, screenX / 2);
                }
            }
            g.setColor(0x6F6F6F);
            // The frame is screenX / 10 px thick, and at least 1 px on far rows where that would
            // be 0.
            if (screenX / 10 < 1) {
                g.fillRect(offset + curveOffsets[screenX], Game.roadBaseY + 110 - screenX - screenX / 2, xs * 12, 1);
                g.fillRect(offset + curveOffsets[screenX], Game.roadBaseY + 110 + 2 * (screenX / 2) - screenX - screenX / 2, xs * 12, 1);
                g.fillRect(offset + curveOffsets[screenX], Game.roadBaseY + 110 - screenX - screenX / 2, 1, 132 + screenX - (110 - screenX - screenX / 2));
                g.fillRect(offset + curveOffsets[screenX] + xs * 12 + screenX / 10, Game.roadBaseY + 110 - screenX - screenX / 2, 1, 132 + screenX - (110 - screenX - screenX / 2));
            } else {
                g.fillRect(offset + curveOffsets[screenX], Game.roadBaseY + 110 - screenX - screenX / 2, xs * 12, screenX / 10);
                g.fillRect(offset + curveOffsets[screenX], Game.roadBaseY + 110 + 2 * (screenX / 2) - screenX - screenX / 2, xs * 12, screenX / 10);
                g.fillRect(offset + curveOffsets[screenX], Game.roadBaseY + 110 - screenX - screenX / 2, screenX / 10, 132 + screenX - (110 - screenX - screenX / 2));
                g.fillRect(offset + curveOffsets[screenX] + xs * 12 - screenX / 10 + screenX / 10, Game.roadBaseY + 110 - screenX - screenX / 2, screenX / 10, 132 + screenX - (110 - screenX - screenX / 2));
            }
        }
        // Set for every type once the object passes the range checks, even types that are not
        // drawn above.
        car.posY = 132 + screenX;
    }

    /**
     * 渲染车道上的障碍物：lane 5..9 在左侧，10 在中间，11..15 在右侧；
     * 越过屏幕底部后从障碍物列表中移除。
     */
    public final void drawObstacle(Graphics g, RacerSprite car, int trackX,
                                   int lane, int offset, Image[] carImgs) {
        // Frame 21 skips movement and the range checks. The obstacle is drawn at its stored
        // position and is never removed here.
        if (car.getAction() != 21) {
            int dist = trackX - car.roadPos;
            if (dist < 0 || dist > 222) return;

            int screenX = (5776 - 25 * dist) / (46 + dist);
            if (screenX < 1 || screenX > 142) return;

            if (Game.screenState == 10
                || (Game.screenState == 9 && !Game.finished && !Game.showResult)) {
                // Obstacles advance Game.speed / 20 track units per frame, only in the racing
                // states. Speed 100 adds 640 to roadPosFine, which is 5 in roadPos after >> 7.
                car.roadPosFine += (Game.speed << 8) / 40;
                car.roadPos   = car.roadPosFine >> 7;
            }

            // The thresholds are cumulative. Kind v ends on frame 3 * (v - 1), plus 1 past row
            // 25 and plus 2 past row 50. Other kinds keep their frame.
            if (screenX > 0) {
                if      (car.kind == 1) car.setAction(0);
                else if (car.kind == 2) car.setAction(3);
                else if (car.kind == 3) car.setAction(6);
                else if (car.kind == 4) car.setAction(9);
            }
            if (screenX > 25) {
                if      (car.kind == 1) car.setAction(1);
                else if (car.kind == 2) car.setAction(4);
                else if (car.kind == 3) car.setAction(7);
                else if (car.kind == 4) car.setAction(10);
            }
            if (screenX > 50) {
                if      (car.kind == 1) car.setAction(2);
                else if (car.kind == 2) car.setAction(5);
                else if (car.kind == 3) car.setAction(8);
                else if (car.kind == 4) car.setAction(11);
            }

            // On the 2 * roadWidth surface, lanes 5..9 sit at a quarter, lane 10 at the centre and
            // lanes 11..15 at three quarters. Other lane numbers draw nothing and leave posX
            // and posY unchanged.
            if (lane >= 5 && lane < 10) {
                if (car.getAction() != 21) {
                    car.posX = offset + curveOffsets[screenX]
                          + roadWidth[screenX] / 2;
                    car.posY = 132 + screenX;
                    car.draw(g, carImgs, car.posX, Game.roadBaseY + car.posY, false);
                } else {
                    car.hidden = true;
                }
            } else if (lane == 10) {
                if (car.getAction() != 21) {
                    car.posX = offset + curveOffsets[screenX]
                          + roadWidth[screenX];
                    car.posY = 132 + screenX;
                    car.draw(g, carImgs, car.posX, Game.roadBaseY + car.posY, false);
                } else {
                    car.hidden = true;
                }
            } else if (lane > 10 && lane <= 15) {
                if (car.getAction() != 21) {
                    car.posX = offset + curveOffsets[screenX]
                          + roadWidth[screenX]
                          + roadWidth[screenX] / 2;
                    car.posY = 132 + screenX;
                    car.draw(g, carImgs, car.posX, Game.roadBaseY + car.posY, false);
                } else {
                    car.hidden = true;
                }
            }
            // Remove off-screen obstacle
            if (car.posY >= 200) {
                // posY 200 means row 68 or nearer. Removing from the Vector shifts every later
                // element down one index.
                Game.obstacles.removeElement(car);
            }
        } else {
            car.draw(g, carImgs, car.posX, Game.roadBaseY + car.posY, false);
        }
    }

    // ─── Per-frame update ──────────────────────────────────────────────────

    /**
     * 每帧：倒计时 → 速度计算（含加速档位）→ 转向趋近路段目标 → 路段推进 →
     * 条纹动画 → 对手碰撞与推进 → 名次更新。
     */
    public final void update() {
        // Pre-race countdown
        if (active) {
            // At 60 per update from 1800, started becomes true on the 30th update. active is
            // cleared on the 64th, when timer reaches -2040.
            timer -= 60;
            if (timer <= 0) {
                started = true;
            }
            if (timer < -2000) active = false;
        }
        if (started) {
            // Auto-enable acceleration once the car is not in frame 21 and not braking
            if (!Game.nitroOn) {
                // Once set, nitroOn is never cleared here.
                if (Game.cars[Game.selectedCar].getAction() != 21 && !Game.brakeOn) {
                    Game.nitroOn = true;
                }
            }

            // Speed calculation — each boost level raises the speed cap by 14% and the acceleration step.
            if (Game.boostLevel == 0) {
                // Speed is 8.8 fixed point: 320 is 1.25 units per update, 640 is 2.5, 960 is 3.75
                // and 1280 is 5. At the cap with nitro off, speed holds; above the cap it drops by
                // the same step regardless of nitro. Without boost the test is <=, so speed can
                // end one step above the car's value. A base of 100 with boost level 2 caps at
                // 128.
                if (Game.speed <= Game.getTopSpeed(Game.carChoice)) {
                    if (Game.nitroOn) speedAccum += 320;
                } else {
                    speedAccum -= 320;
                }
            } else {
                if (Game.boostLevel == 1) {
                    // +14% above base max speed
                    if (Game.speed < Game.getTopSpeed(Game.carChoice)
                        + Game.getTopSpeed(Game.carChoice) * 14 / 100) {
                        if (Game.nitroOn) speedAccum += 640;
                    } else {
                        speedAccum -= 640;
                    }
                }
                if (Game.boostLevel == 2) {
                    // +28% above base max speed
                    if (Game.speed < Game.getTopSpeed(Game.carChoice)
                        + Game.getTopSpeed(Game.carChoice) * 28 / 100) {
                        if (Game.nitroOn) speedAccum += 960;
                    } else {
                        speedAccum -= 960;
                    }
                }
                if (Game.boostLevel == 3) {
                    // +42% above base max speed
                    if (Game.speed < Game.getTopSpeed(Game.carChoice)
                        + Game.getTopSpeed(Game.carChoice) * 42 / 100) {
                        if (Game.nitroOn) speedAccum += 1280;
                    } else {
                        speedAccum -= 1280;
                    }
                }
            }
            // The zero for keyState 3 lasts only until speed is recomputed from speedAccum below.
            // It suppresses segment progress and stripe motion, and reduces the steering step to
            // 16, but not elapsedTicks.
            if (Game.keyState != 3) Game.speed = speedAccum >> 8;
            else Game.speed = 0;

            // Move the steering value toward the current segment's target
            if (Game.proMode) {
                // The step is 16, or 1/16 of a curve unit, at speed 0 and grows with speed; speed
                // 160 gives 80 + 16 - 10 = 86. Movement stops once curve equals the target, but
                // curve can pass the target by up to one step.
                if (curve < segmentCurves[(Game.selectedTrack - 1) * 3 + level][segmentIndex])
                    steerAccum += Game.speed / 2 + 16 - Game.speed / 16;
                else if (curve > segmentCurves[(Game.selectedTrack - 1) * 3 + level][segmentIndex])
                    steerAccum -= Game.speed / 2 + 16 - Game.speed / 16;
            } else {
                if (curve < segmentCurves[(Game.selectedTrack - 1) * 3 + level][segmentIndex])
                    steerAccum += Game.speed / 2 + 16 - Game.speed / 16;
                else if (curve > segmentCurves[(Game.selectedTrack - 1) * 3 + level][segmentIndex])
                    steerAccum -= Game.speed / 2 + 16 - Game.speed / 16;
            }

            // Segment countdown — only decrements when moving.
            // Advances to next segment when remaining distance drops below zero.
            if (Game.speed > 0) segmentDistance -= Game.speed;
            // The negative remainder is dropped rather than carried into the next segment.
            if (segmentDistance < 0 && Game.speed > 0) {
                segmentIndex++;
                // Wraps to segment 0 after the last entry of segmentCurves, so each segmentLengths
                // row needs at least as many entries. Lengths are cumulative: entries 500 and 1200
                // give a second segment of 700.
                if (segmentIndex == segmentCurves[(Game.selectedTrack - 1) * 3 + level].length) {
                    segmentIndex = 0;
                }
                // First segment uses absolute length; subsequent segments store delta
                if (segmentIndex == 0) segmentDistance = segmentLengths[(Game.selectedTrack - 1) * 3 + level][segmentIndex];
                else segmentDistance = segmentLengths[(Game.selectedTrack - 1) * 3 + level][segmentIndex]
                                     - segmentLengths[(Game.selectedTrack - 1) * 3 + level][segmentIndex - 1];
            }

            // >> 8 floors, so any negative steerAccum gives curve -1 or lower.
            curve = steerAccum >> 8;

            // Stripe animation — only advances when moving, faster with boost.
            if (Game.speed > 0) {
                // At speed 100, each update adds 1000 (about 3.9 phases) without boost and 1800
                // (about 7 phases) with boost.
                if (Game.boostLevel != 0) {
                    stripeAccum += Game.speed * 18;
                } else {
                    stripeAccum += Game.speed * 10;
                }
            }
            stripeIndex = stripeAccum >> 8;
            // Resets to 0 instead of subtracting 30, so any excess past 30 is dropped.
            if (stripeIndex >= 30) {
                stripeIndex = 0;
                stripeAccum = 0;
            }

            // Clamp speed at zero
            Game.speed = speedAccum >> 8;
            // The collision and crash penalties below come after this clamp, so speedAccum and
            // Game.speed can stay negative until the next update.
            if (speedAccum < 0) speedAccum = 0;
            Game.speed = speedAccum >> 8;

            // Added before collisions and ranking, so this update's ranking uses the new distance.
            elapsedTicks += Game.speed;

            // Opponent collision check and progress
            for (int i = 0; i < Game.racers.size(); i++) {
                RacerSprite other = (RacerSprite) Game.racers.elementAt(i);
                if (started) {
                    // Contact means within 15 px on both axes, with the opponent's posX shifted
                    // by Game.trackPos. It is checked every update, so staying in contact repeats
                    // the penalty of 32000, which is 125 speed units.
                    if (Game.absDiff(Game.cars[Game.selectedCar].posX,
                                     other.posX + Game.trackPos) <= 15
                        && Game.absDiff(Game.cars[Game.selectedCar].posY,
                                        other.posY) <= 15
                        && Game.cars[Game.selectedCar].getAction() != 21) {
                        System.out.println("\u78b0\u649e\u654c\u8f66");
                        speedAccum -= 32000;
                    }
                    // Opponent progress per tick
                    if (other.stage < 4) {
                        // Opponents with stage 4 or more stop advancing once they are 2500 past
                        // speedBase, and hold there.
                        other.progress += other.maxSpeed;
                    } else if (other.progress - speedBase < 2500) {
                        other.progress += other.maxSpeed;
                    }
                }
            }

            // Applied on every update while crashed is set.
            if (crashed) {
                speedAccum -= 32000;
                Game.speed = speedAccum >> 8;
            }

            if (Game.proMode) {
                updateRanking();
            } else {
                advance();
            }
        }
    }

    // ─── Flashing stripe cache ─────────────────────────────────────────────

    /**
     * Set the stripe visibility of one phase for scanlines end..count.
     */
    private void fillStripe(int phase, int count, int end, boolean on) {
        // Inclusive at both ends; when count < end nothing is written.
        for (int s = count; s >= end; s--) {
            stripeVisible[phase][s] = on;
        }
    }

    // ─── Utility ───────────────────────────────────────────────────────────

    /** Load an image from the resource bundle; returns null on failure. */
    private static Image loadImage(String path) {
        // Returns null when loading fails with IOException; other exceptions propagate.
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(path + e.toString());
        }
        return img;
    }

    // ─── Ranking ───────────────────────────────────────────────────────────

    private void advance() {
        updateRanking();
    }

    /**
     * 按进度排序对手，给每个对手编号，并据此更新玩家名次。
     */
    private void updateRanking() {
        // Sorting first makes position follow distance, with the furthest racer at 1.
        sortByProgress();
        for (int i = 0; i < Game.racers.size(); i++) {
            RacerSprite r = (RacerSprite) Game.racers.elementAt(i);
            r.position = i + 1;
            // An opponent less than 500 behind still counts as ahead. Because the list is sorted,
            // the racers ahead come first, and the last of them sets playerRank to its position +
            // 1, which is the number ahead + 1. Every racer behind moves down one place to make
            // room for the player.
            if (r.progress + 500 > elapsedTicks) {
                // Opponent ahead of the player
                Game.playerRank = (byte)(r.position + 1);
            } else {
                r.position++;
            }
        }
        // No opponent holds position 1 when the player is ahead of all of them or racers is empty.
        if (findLeaderIndex() == -1) {
            Game.playerRank = 1;
        }
    }

    /** Returns 1 if some opponent holds position 1, otherwise -1. */
    private static int findLeaderIndex() {
        for (int idx = 0; idx < Game.racers.size(); idx++) {
            final RacerSprite car = (RacerSprite) Game.racers.elementAt(idx);
            if (car.position == 1) return 1;
        }
        return -1;
    }

    /** Bubble-sort the racers by distance, furthest first. */
    private static void sortByProgress() {
        int sz;
        RacerSprite[] arr = new RacerSprite[sz = Game.racers.size()];
        for (int idx = 0; idx < Game.racers.size(); idx++) {
            arr[idx] = (RacerSprite) Game.racers.elementAt(idx);
        }
        for (int round = 0; round < arr.length - 1; round++) {
            for (int k = 0; k < sz - 1 - round; k++) {
                // Strict < keeps tied racers in their current order.
                if (arr[k].progress < arr[k + 1].progress) {
                    final RacerSprite tmp = arr[k];
                    arr[k]     = arr[k + 1];
                    arr[k + 1] = tmp;
                }
            }
        }
        // Game.racers is refilled in sorted order, so earlier indexes into it no longer refer to
        // the same racers.
        Game.racers.removeAllElements();
        for (int idx = 0; idx < arr.length; idx++) {
            Game.racers.addElement(arr[idx]);
        }
    }
}

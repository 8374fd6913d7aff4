/**
 * 游戏常量：资源路径、文字、屏幕布局与比赛规则。
 *
 * <p>Entries that no screen loads are null; the arrays keep their length because the game sizes
 * its image tables by them.
 */
public interface GameData {

    // ─── Resource paths ────────────────────────────────────────────────────

    /** Splash: [0] the backdrop, [3] the "press any key" line. */
    String[] SPLASH_PATHS = {"/Image/UI/kaitou.png", null, null, "/Image/UI/anjian.png"};
    /** Sound switch: [0] selected and on, [1] on, [2] selected and off, [3] off. */
    String[] BUTTON_PATHS = {"/Image/UI/kai1.png", "/Image/UI/kai.png", "/Image/UI/guan1.png", "/Image/UI/guan.png"};
    /** Mode select: [0] the highlight strip, [1] the two items; both 2 rows. */
    String[] MODE_MENU_PATHS = {"/Image/UI/cover/ms01.png", "/Image/UI/cover/ms02.png"};
    /** Quit menu: [0] the four items, [1] the highlight strip; both 4 rows. */
    String[] QUIT_MENU_PATHS = {"/Image/UI/cover/zt01.png", "/Image/UI/cover/zt02.png"};
    /** Car select: [0] the heading, [9] the name plate. */
    String[] TITLE_BG_PATHS = {"/Image/xuanche.png", null, null, null, null, null, null, null, null, "/Image/mingcheng.png"};
    /** The first rival (spriteId 0); the six names are palette images that loadRaceAssets recolours. */
    String[] RIVAL1_IMAGE_PATHS = {"/zcg.png", "/guai01_s.png", "/guai01_t.png", "/zg.png", "/xg1.png", "/xg2.png"};
    /** The second rival (spriteId 1), indexed like RIVAL1_IMAGE_PATHS. */
    String[] RIVAL2_IMAGE_PATHS = {"/guai02_1.png", "/guai02_2.png", "/guai02_3.png", "/guai02_4.png", "/guai02_5.png", "/guai02_6.png"};
    /** Rival animations; addCarSprite uses [0] and [2]. */
    String[] RACER_ANIM_PATHS = {"/guai01.anim", null, "/guai02.anim", "/guai03.anim"};
    /** Obstacles drawn by /daoju.anim: the pickup box, the hazard, the boost pad, the nitro can. */
    String[] OBSTACLE_IMAGE_PATHS = {"/zaw01.png", "/zaw02.png", "/zaw03.png", "/zaw04.png"};
    /** Popup effects drawn by /texiao.anim. */
    String[] POPUP_IMAGE_PATHS = {"/texiao01.png", "/texiao02.png", "/texiao03.png"};
    /** Held item icons, item types 1 to 6. */
    String[] ITEM_ICON_PATHS = {"/daoju01.png", "/daoju02.png", "/daoju03.png", "/daoju04.png", "/daoju05.png", "/daoju06.png"};
    /** Roadside object images by item id; the tracks use 10, 13, 14 and 16. */
    String[] EFFECT_IMAGE_PATHS = {null, null, null, null, null, null, null, null, null, null,
        "/Image/shu1.png", null, null, "/Image/pai.png", "/Image/shu2.png", null, "/Image/shi.png"};
    /** Roadside object animations, indexed like EFFECT_IMAGE_PATHS. */
    String[] EFFECT_ANIM_PATHS = {null, null, null, null, null, null, null, null, null, null,
        "/shu1.anim", null, null, "/pai.anim", "/shu2.anim", null, "/shi.anim"};
    /** Gear gauge pieces, gear 1 to 5. */
    String[] GAUGE_PATHS = {"/dang1.png", "/dang2.png", "/dang3.png", "/dang4.png", "/dang5.png"};
    /** Result titles: [1] win, [2] lose. */
    String[] RESULT_TITLE_PATHS = {null, "/shengli.png", "/shibai.png"};
    /** Settings icons of the demo screen, which no menu item opens. */
    String[] MENU_ICON_PATHS = {null, null};
    /** Backdrop of each track. */
    String[] cloudPaths = {"/Image/bg/yun0.png", "/Image/bg/yun1.png", "/Image/bg/yun2.png", "/Image/bg/yun3.png", "/Image/bg/yun4.png"};

    // ─── Text ──────────────────────────────────────────────────────────────

    /** [0] is the back entry of track select. */
    String[] TRACK_NAMES = {"返回", "沙漠", "戈壁", "丛林", "森林", "湖畔"};
    /** One page; line 0 is its heading. */
    String[][] HELP_PAGES = {{
        "游戏帮助",
        "【操作】",
        "赛车会自动加速。左右方向键转向，下键刹车，上键加速。",
        "右软键暂停，左软键打开菜单。",
        "【赛道】",
        "弯道会把赛车推向路边，撞到路边会减速。",
        "每条赛道跑三圈，途中有障碍物和道具箱。",
        "【模式】",
        "普通模式：吃到道具箱获得道具，按确认键对前方对手使用。",
        "专业模式：没有道具，氮气满时按确认键加速。",
        "【胜负】",
        "前两名冲过终点即获胜，赢得奖金并开启下一条赛道。",
        "奖金可以购买新的赛车。"
    }};

    // ─── Layout ────────────────────────────────────────────────────────────

    /** x, y of each track select entry; [0] is the back entry. */
    int[][] TRACK_POSITIONS = {{8, 170}, {16, 56}, {68, 56}, {120, 56}, {120, 110}, {68, 110}};
    /** x, y, w, h of the four cells of /Image/UI/sign.png. */
    int[][] SOFTKEY_REGIONS = {{0, 0, 40, 16}, {40, 0, 40, 16}, {80, 0, 40, 16}, {120, 0, 40, 16}};
    /** x, y, w, h of regions of /Image/UI/cover/z03.png: the seven rows, the sheet, its top. */
    int[][] COVER_REGIONS = {{0, 0, 80, 20}, {0, 20, 80, 20}, {0, 40, 80, 20}, {0, 60, 80, 20},
        {0, 80, 80, 20}, {0, 100, 80, 20}, {0, 120, 80, 20}, {0, 0, 80, 140}, {0, 0, 80, 60}};

    // ─── Rules ─────────────────────────────────────────────────────────────

    /** Steering bonus by item: row 1 with an item, row 0 without. */
    int[][] SPEED_TABLE = {{0, 5}, {0, 10}};
    /** Four ground colours of each track. */
    int[][] GROUND_COLORS = {
        {0xD8B070, 0xD0A868, 0xE0B878, 0xC8A060},
        {0xB09060, 0xA88858, 0xB89868, 0xA08050},
        {0x409030, 0x388828, 0x489838, 0x308020},
        {0x306828, 0x286020, 0x387030, 0x205818},
        {0x50A050, 0x489848, 0x58A858, 0x409040}};
    /** Palette colours of the rival images, and what they become. */
    int[] PALETTE_SRC_1 = {0xD02020, 0x801010};
    int[] PALETTE_DST_1 = {0x2050D0, 0x102880};
    int[] PALETTE_SRC_2 = {0x20A020, 0x106010};
    int[] PALETTE_DST_2 = {0xE0A000, 0x806000};
    int[] PALETTE_SRC_3 = {0x8020C0, 0x401060};
    int[] PALETTE_DST_3 = {0x20C0C0, 0x106060};
    int[] PALETTE_DST_4 = {0xE060A0, 0x803050};
    /** Race length by lap setting: row 0 pro mode, row 1 normal mode. */
    int[][] startOffsets = {
        {60000, 70000, 80000, 90000, 100000},
        {60000, 70000, 80000, 90000, 100000}};
    /** Target curve of each segment; row track * 3 + lap setting. */
    int[][] segmentCurves = {
        {0, 2, 0, -2, 3, 0, -3, 0}, {0, 2, 0, -2, 3, 0, -3, 0}, {0, 2, 0, -2, 3, 0, -3, 0},
        {0, -2, 2, 0, 3, -3, 0, 2}, {0, -2, 2, 0, 3, -3, 0, 2}, {0, -2, 2, 0, 3, -3, 0, 2},
        {0, 3, -2, 0, -3, 2, 4, 0}, {0, 3, -2, 0, -3, 2, 4, 0}, {0, 3, -2, 0, -3, 2, 4, 0},
        {0, -3, 0, 4, -2, 0, 3, -4}, {0, -3, 0, 4, -2, 0, 3, -4}, {0, -3, 0, 4, -2, 0, 3, -4},
        {0, 4, -4, 0, 3, -3, 5, 0}, {0, 4, -4, 0, 3, -3, 5, 0}, {0, 4, -4, 0, 3, -3, 5, 0}};
    /** Where each segment of segmentCurves ends, counted from the start. */
    int[][] segmentLengths = {
        {6000, 12000, 18000, 24000, 30000, 36000, 42000, 48000},
        {7000, 14000, 21000, 28000, 35000, 42000, 49000, 56000},
        {8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000},
        {6000, 12000, 18000, 24000, 30000, 36000, 42000, 48000},
        {7000, 14000, 21000, 28000, 35000, 42000, 49000, 56000},
        {8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000},
        {6000, 12000, 18000, 24000, 30000, 36000, 42000, 48000},
        {7000, 14000, 21000, 28000, 35000, 42000, 49000, 56000},
        {8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000},
        {6000, 12000, 18000, 24000, 30000, 36000, 42000, 48000},
        {7000, 14000, 21000, 28000, 35000, 42000, 49000, 56000},
        {8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000},
        {6000, 12000, 18000, 24000, 30000, 36000, 42000, 48000},
        {7000, 14000, 21000, 28000, 35000, 42000, 49000, 56000},
        {8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000}};
}

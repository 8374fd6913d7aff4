/**
 * 赛车常量：图片、动画、名称、价格与次数，以及三条备用路段表。
 *
 * <p>Slots 2 to 4 are the cars car select offers; slots 0 and 1 are never shown.
 */
public interface CarResources {

    /** Player car animations. */
    String[] CAR_ANIM_PATHS = {null, null, "/car3.anim", "/car4.anim", "/car5.anim"};
    /** Frames of car 2: the body and the exhaust flame. */
    String[] CAR_IMAGES_2 = {"/Image/car/che3_0.png", "/Image/car/che3_1.png"};
    /** Frames of car 3. */
    String[] CAR_IMAGES_3 = {"/Image/car/che4_0.png", "/Image/car/che4_1.png"};
    /** Frames of car 4. */
    String[] CAR_IMAGES_4 = {"/Image/car/che5_0.png", "/Image/car/che5_1.png"};
    /** Car select pictures. */
    String[] CAR_ICON_PATHS = {null, null, "/Image/che3.png", "/Image/che4.png", "/Image/che5.png"};
    /** x, y of each car select picture. */
    int[][] CAR_ICON_POSITIONS = {{58, 52}, {58, 52}, {58, 52}, {58, 52}, {58, 52}};
    String[] CAR_NAMES = {null, null, "红色闪电", "蓝色旋风", "绿色飞鹰"};
    /** Price of a car; car 2, the starting car, is free. */
    int[] CAR_PRICES = {0, 0, 0, 400, 600};
    /** Races a purchase gives. */
    int[] CAR_USES = {0, 0, 99, 5, 5};

    /** Curve and end of each segment, for track * 3 + lap setting 10 to 12. */
    int[][] carPathF = {{0, 7000}, {2, 14000}, {-2, 21000}, {3, 28000}};
    int[][] carPathG = {{0, 8000}, {-3, 16000}, {3, 24000}, {0, 32000}};
    int[][] carPathH = {{0, 6000}, {4, 12000}, {-4, 18000}, {0, 24000}};
}

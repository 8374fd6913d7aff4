/**
 * 玩家持有的道具，type 为 1 到 6。
 */
public final class Notice {
    public int type;
}

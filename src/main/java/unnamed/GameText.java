/*
 * Static holder for text shared across screens: the small system font with its height, two fixed
 * information texts, a 100-slot text table, and the dialogOpen flag that MessageBox sets while a
 * box is shown.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class GameText
{
    public static final Font font;
    public static final int fontHeight;
    public static final String[] infoTexts;
    public static String[] texts;
    public static boolean dialogOpen;

    static {
        // fontHeight is taken from this font for all text layout.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = GameText.font.getHeight();
        // All 100 slots start as null.
        texts = new String[100];
        infoTexts = new String[] {
                "- 游戏简介\n游戏中玩家将扮演一个城市中的打工仔，在一次追公交车的途中，被一辆疾驰而来的汽车撞飞，醒来之后却发现自己不但身在大唐，而且竟然变成了伟大的诗人李白，另一方面为了成为三界之主的青龙星，竟然下到凡间，一场浩劫在所难免，李白必须找到传说中的白虎星并与其协力方能平息三界之乱，杨贵妃，钟馗等历史名人又会与李白有怎样的羁绊呢？答案尽在游戏中\n -\n\n\n- 操作方法 \n移动:方向键 或 2,4,6,8\n选择确定：5键，左软件或确定键\n游戏菜单及取消：右软键\n对话和攻击敌人：数字5键或确定键"
                , "==关于== \n\n\n太白转生录—三界奇缘 \n软件著作权人为示例游戏工作室。\n示例游戏工作室负责处理本游戏运营相关的客户服务及技术支持。\n\n客服电话：000-00000000 \n客服邮箱：support@studio.example" };
        // Starts false; MessageBox.setLines raises it, and its key handling lowers it again.
        GameText.dialogOpen = false;
        final String[] menuLabels = { "开始游戏", "读取游戏", "游戏设置",
                "游戏帮助", "关于我们", "退出游戏" };
    }
}

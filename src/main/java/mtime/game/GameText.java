package mtime.game;

public final class GameText
{
	public static final String[] playerTitles = {"JR9527: ", "JR9527_k: ", "JR9527_p: ", "JR9527_x: ", "JR9528: ", "中年人: ", "老人: ", "春丽: ", "伐木工人: ", "司令官: "};
	/**
	 * Frames of mainmenu.png for the in-game menu's items: resume, options, help, end game.
	 */
	public static final byte[] menuItemFrames = new byte[] { 7, 2, 4, 9 };
	/**
	 * Seconds per level as [touchInput][point - 1][pointLevel], and the percentage the challenge
	 * text names for each. LogoScreen fills them, and tutorialTime, by screen width.
	 */
	public static short[][][] levelTimes = null;
	public static short[][][] timeCuts = null;
	/**
	 * Index 0 is the "none" entry, so direction values start at 1.
	 */
	public static String[] directions = new String[]{"无", "下", "左", "右", "上", "下"};
	public static short tutorialTime = 0;
	public static String senNumKey = "sen_num";
	public static final String[] smsTips = new String[]{"只需2元,发送短信秘籍2条(1元/条,不含通信费)即可获得3个炸弹道具,并赠送1个重排道具(已经发送*条).客服电话:010-55501234", "只需2元,发送短信秘籍2条(1元/条,不含通信费)即可获得3个重排道具,并赠送1个时间道具(已经发送*条).客服电话:010-55501234", "只需2元,发送短信秘籍2条(1元/条,不含通信费)即可获得3个时间道具,并赠送1个炸弹道具已(经发送*条).客服电话:010-55501234010-55501234"};
	/**
	 * These are record store names for the three items; SaveStore.initStores loops over exactly
	 * three of them.
	 */
	public static final String[] itemKeys = new String[]{"llk1_bomb", "llk1_reset", "llk1_time"};
	public static final String[] purchaseTips = new String[]{"需发送短信秘籍4条(1元/条,不含通信费),已成功发送条数:", "请稍候..."};
	public static final String[] clearMessages = new String[]{"清存成功!", "当前没进度存档!"};
	public static final String[] confirmMessages = new String[]{"是否确认继续!", "是否确认退出"};
	/**
	 * Indexed by music track and passed to Player.setLoopCount; -1 loops the track forever, and 1
	 * plays it once.
	 */
	public static final byte[] loopCounts = new byte[]{-1, -1, -1, 1, 1};
	public static final String[] sizeNames = new String[]{"小", "大"};
	public static final String[] yesNo = new String[]{"是", "否"};
	public static final String[] helpTexts =
		{
		"《故事简介》:\r圣诞的钟声真美妙！在这浪漫的星空之上，圣诞老人正准备着各种各样的圣诞礼物，等不及礼物的你赶快去偷个精光吧！只要将两个相关的礼物连接在一起，就可以偷走圣诞老人的一个礼物哦！精美的画面效果，绚丽的动画效果，美妙的圣诞音乐，足以让你乐而忘返！\r\r《道具说明》:\r炸弹: 自动消除1对对子\r重排: 全局更换所有图标的位置\r时间: 增加30%的游戏时间\r\r《操作指南》:\r1)按键手机\r1重排道具\r3炸弹道具\r9时间道具\r2,4,6,8上下左右移动\r5选择/取消\r左键: 确定/暂停\r\r2)触摸手机\r通过触摸笔或其它可操作工具,点击屏幕中所对应的图标即可实现该功能.",
		"游戏关于:\r运营商:\r  示例公司\r客服电话:\r  95100000\r"
		};
	public static final String[] challengeTexts = new String[]{"挑战任务：本回合时间比上回合减少", "，重力方向："};
}

/**
 * The language and the texts of the menus and soft keys, set by the GameCanvas constructor.
 */
public final class Strings {
	/**
	 * All fields are static, so one set of texts serves every screen.
	 */
	static int language;
	static String okText;
	static String backText;
	static String yesText;
	static String noText;
	static String helpText;
	static String aboutText;
	static String exitText;
	static String pageTurnText;
	static String sideChoiceText;
	static String menuTitleText;
	static String produceText;
	static String deleteText;
	static String levelClearText;
}

/*
 * Drives the game's menu and dialog screens as a small state machine: the integer state picks what
 * paint draws and how onSelect and moveUp react to keys. enterState loads on first use the images
 * a screen needs, sets up values for that screen, and records the new state; some transitions also
 * store prevState. The help and about screens share one PagedText panel, and the key handlers
 * refill its page buffer in place. The production screen reads and edits the player's side
 * (game.sides[0]): its gold, its buildTypes catalogue and its build queue, where -1 marks an empty
 * slot. paint relies on images and the text panel that enterState creates when a screen is
 * entered.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

	/**
	 * Stays -1 until a state is remembered; enterState(1) resets selectedItem only while it is
	 * still -1.
	 */
	int prevState;
	/**
	 * Current screen id; paint and the key handlers act on cases 1 to 12 and ignore any other
	 * value.
	 */
	int state;
	/**
	 * Main menu row, kept in 0..5 by the wrap in moveUp.
	 */
	int selectedItem;
	/**
	 * In-game menu row, kept in 0..2 by the wrap in moveUp.
	 */
	int optionIndex;
	/**
	 * Highest buildTypes index; enterState(8) resets it, and it caps slotIndex when the cursor
	 * moves back to the catalogue row.
	 */
	int maxIndex = 4;
	/**
	 * Production cursor column: it indexes buildTypes while selectMode is true and the queue while
	 * it is false.
	 */
	int slotIndex;
	/**
	 * True while the production cursor is on the top catalogue row, false while it is on the
	 * bottom queue row.
	 */
	boolean selectMode;

	/**
	 * The images stay null until enterState first needs them and are then kept for later visits.
	 */
	private Image menuBackground;
	private Image menuText;
	private Image quitImage;
	private Image panelBackground;
	private Image sideImage;

	/**
	 * Holds two frames side by side: paint shows the left half for idle rows and the right half
	 * for the selected row.
	 */
	private Image keyImage;

	private Image buildPanelImage;
	private Image buildItemImage;
	/**
	 * A column of 16-pixel frames; unit type n sits n * 16 pixels down, which is why paint shifts
	 * by type << 4.
	 */
	private Image tankImage;
	private Image moneyImage;
	private Image winImage;

	/**
	 * Used as the green component of the production cursor colour.
	 */
	int  blinkLevel;
	boolean blinkDown;
	/**
	 * Rebuilt by enterState(2) and enterState(3), and paged by onSelect and moveUp.
	 */
	PagedText textPanel;

	GameCanvas game;


	/**
	 * prevState starts at -1 so that the first main menu entry selects row 0.
	 */
	MenuScreen(GameCanvas owner) {
		game = owner;
		prevState = -1;
	}


	
	/**
	 * Many branches narrow the clip, so it is reset first and again before full-screen text.
	 */
	final void paint( Graphics g )
	{
		// reset the clip to the whole screen
		g.setClip( 0, 0, Util.screenWidth, Util.screenHeight );

		switch ( state ) {
		
			case 1:
				
				g.drawImage( menuBackground, 0, 0, 0 );
				
				// menuText is a grid of 6 rows and 2 columns: the left column holds the normal
				// labels and the right column the highlighted ones.
				int row = menuText.getHeight() / 6;
				int hw = menuText.getWidth() >> 1;
				
				for ( int i = 0; i <= 5; i++ ) {
					
					// Rows are 19 pixels apart from y=208. Shifting the image up by row * i puts
					// cell i inside the clip; with row 15 and i=2 the image lands at 216, so the
					// clip 246..261 shows image rows 30..45.
					int startY = 208 + i * 19;
					
					g.setClip( 18, startY, hw, row );

					if ( selectedItem != i ) {
						
						g.drawImage( menuText, 18, startY -  row * i, 0 );
						
					} else {
							
						// Moving the image left by half its width shows the highlighted column for
						// the chosen row.
						g.drawImage( menuText, 18 - hw, startY - row * i, 0 );
						
					}
				}
				
				break;
			case 2:
				
				g.setColor( 0x0 );
				
				g.fillRect( 0, 0, Util.screenWidth, Util.screenHeight );
				
				g.setColor( 0xFFAA00 );

				// Centred as (screen width minus text width) >> 1, like the other titles here.
				g.drawString( Strings.helpText, ( Util.screenWidth - Util.font.stringWidth( Strings.helpText ) ) >> 1, 2, 0 );
				
				textPanel.drawText( g, 0xFFFFFF );
				
				textPanel.drawPageNumber( g, 0xFFFFFF );
				
				Util.drawSoftKeys( g, Strings.pageTurnText, Strings.backText, 0xFFFFFF );
				
				break;
			case 3:
				
				g.setColor( 0x0 );
				
				g.fillRect( 0, 0, Util.screenWidth, Util.screenHeight );
				
				g.setColor( 0xFFAA00 );
				
				g.drawString( Strings.aboutText, ( Util.screenWidth - Util.font.stringWidth( Strings.aboutText ) ) >> 1, 2, 0 );
				
				textPanel.drawText( g, 0xFFFFFF);
				
				textPanel.drawPageNumber( g, 0xFFFFFF );
				
				Util.drawSoftKeys( g, Strings.pageTurnText, Strings.backText, 0xFFFFFF );
		
				break;
			case 4:
				
				// In-game menu with three options stacked at selY, selY + y and selY + 2y.
				g.drawImage( panelBackground, 0, 0, 0 );
				
				g.setColor( 0xFFFFFF );
				
				Util.drawSoftKeys( g, Strings.okText, Strings.backText, 0xFFFFFF );
				
				g.setColor( 0xB5C6E4 );
				
				g.drawString( Strings.menuTitleText, ( Util.screenWidth - Util.font.stringWidth( Strings.menuTitleText ) ) >> 1, 31 - ( Util.getFontHeight() >> 1 ), 0 );
				
				// Centres one half of keyImage horizontally, since only half is shown at a time.
				int x = ( Util.screenWidth - ( keyImage.getWidth() >> 1 ) ) >> 1;
				int y = 44;
				
				// On screens 160 pixels tall or less, the row spacing follows the key height plus
				// 8 instead of the fixed 44.
				if ( Util.screenHeight <= 160 ) {
					
					y = keyImage.getHeight() + 8;
					
				}
			
				int selY = 64;
				
				int wc = keyImage.getWidth() >> 1;
				int ch = keyImage.getHeight();
				// Offset that centres the text vertically inside a key frame.
				int yc = ( keyImage.getHeight() - Util.getFontHeight() ) >> 1;
				
				// The three cases differ only in which row gets the right-hand key half and the
				// bright colour 0xB5C6E4; the other rows use 0x556072.
				switch ( optionIndex ) {
				
					case 0:
					
						g.setClip( x, selY, wc, ch );
					
						g.drawImage( keyImage, x - wc, selY, 0 );
						
						g.setClip( x, selY + y, wc, ch );
						
						g.drawImage( keyImage, x, selY + y, 0 );
						
						g.setClip( x, selY + y + y, wc, ch );
						
						g.drawImage( keyImage, x, selY + y + y, 0 );
						
						selY += yc;
						
						// The clip is reset before drawing text, or the labels would be cut to the
						// last key cell.
						g.setClip( 0, 0, Util.screenWidth, Util.screenHeight );
						
						g.setColor( 0xB5C6E4 );
						
						g.drawString( "生产", ( Util.screenWidth - Util.font.stringWidth( "生产" ) ) >> 1, selY, 0 );
					
						g.setColor( 0x556072 );
						
						g.drawString( "帮助", ( Util.screenWidth - Util.font.stringWidth( "帮助" ) ) >> 1, selY + y, 0 );
						
						g.drawString( "回主菜单", ( Util.screenWidth - Util.font.stringWidth( "回主菜单" ) ) >> 1, selY + y + y, 0 );
						
						break;
					case 1:
						
						g.setClip( x, selY, wc, ch );
						
						g.drawImage( keyImage, x, selY, 0 );
						
						g.setClip( x, selY + y, wc, ch );
						
						g.drawImage( keyImage, x - wc, selY + y, 0 );
						
						g.setClip( x, selY + y + y, wc, ch );
						
						g.drawImage( keyImage, x, selY + y + y, 0 );
						
						selY += yc;
						
						g.setClip( 0, 0, Util.screenWidth, Util.screenHeight );
						
						g.setColor( 0x556072 );
						
						g.drawString( "生产", ( Util.screenWidth - Util.font.stringWidth( "生产" ) ) >> 1, selY, 0 );
						
						g.setColor( 0xB5C6E4 );
						
						g.drawString( "帮助", ( Util.screenWidth - Util.font.stringWidth( "帮助" ) ) >> 1, selY + y, 0 );
						
						g.setColor( 0x556072 );
						
						g.drawString( "回主菜单", ( Util.screenWidth - Util.font.stringWidth( "回主菜单" ) ) >> 1, selY + y + y, 0 );
						
						break;
					case 2:
						
						g.setClip( x, selY, wc, ch );
						
						g.drawImage( keyImage, x, selY, 0 );
						
						g.setClip( x, selY + y, wc, ch );
						
						g.drawImage( keyImage, x, selY + y, 0 );
						
						g.setClip( x, selY + y + y, wc, ch );
						
						g.drawImage( keyImage, x - wc, selY + y + y, 0 );
						
						selY += yc;
						
						g.setClip( 0, 0, Util.screenWidth, Util.screenHeight );
						
						g.setColor( 0x556072 );
						
						g.drawString( "生产", ( Util.screenWidth - Util.font.stringWidth( "生产" ) ) >> 1, selY, 0 );
						
						g.drawString( "帮助", ( Util.screenWidth - Util.font.stringWidth( "帮助" ) ) >> 1, selY + y, 0 );
						
						g.setColor( 0xB5C6E4 );
						
						g.drawString( "回主菜单", ( Util.screenWidth - Util.font.stringWidth( "回主菜单" ) ) >> 1, selY + y + y, 0 );
						
						break;
				}
				
				break;
			// Full-screen message: quitImage at a quarter of the free height, with three centred
			// lines around the middle of the screen.
			case 5:
				
				g.setColor( 0x0 );
				
				g.fillRect( 0, 0, Util.screenWidth, Util.screenHeight );
			
				g.drawImage( quitImage, ( Util.screenWidth - quitImage.getWidth() ) >> 1, ( Util.screenHeight - quitImage.getHeight() ) >> 2, 0 );
				
				g.setColor( 0xFFAA00 );
				
				g.drawString( "更多精彩游戏", ( Util.screenWidth - Util.font.stringWidth( "更多精彩游戏" ) ) >> 1, ( Util.screenHeight >> 1 ) - Util.getFontHeight(), 0 );
			
				g.drawString( "尽在游戏频道", ( Util.screenWidth - Util.font.stringWidth( "尽在游戏频道" ) ) >> 1, Util.screenHeight >> 1, 0 );
			
				g.drawString( "wap.portal.example", ( Util.screenWidth - Util.font.stringWidth( "wap.portal.example" ) ) >> 1, ( Util.screenHeight >> 1 ) + Util.getFontHeight(), 0 );
			
				Util.drawSoftKeys( g, Strings.okText, Strings.exitText, 0xFFFFFF );
			
				break;
			// Asks for confirmation before onSelect in state 6 acts.
			case 6:
			
				g.setColor( 0x0 );
			
				g.fillRect( 0, 0, Util.screenWidth, Util.screenHeight );
			
				g.drawImage( quitImage, ( Util.screenWidth - quitImage.getWidth() ) >> 1, ( Util.screenHeight - quitImage.getHeight() ) >> 2, 0 );
				
				g.setColor( 0xFFAA00 );
				
				g.drawString( "你确定要访问游戏", ( Util.screenWidth - Util.font.stringWidth("你确定要访问游戏") ) >> 1, ( Util.screenHeight >> 1 ) - Util.getFontHeight(), 0 );
				
				g.drawString( "频道并退出游戏吗?", ( Util.screenWidth - Util.font.stringWidth("频道并退出游戏吗?") ) >> 1, Util.screenHeight >> 1, 0 );
				
				Util.drawSoftKeys( g, Strings.okText, Strings.backText, 0xFFFFFF );
			
				break;
			// Side choice screen; sideImage holds two halves, and game.sideIndex 0 shows the left
			// one.
			case 7:
				
				g.drawImage( panelBackground, 0, 0, 0 );
				
				g.setColor( 0xB5C6E4 );
				
				g.drawString( Strings.sideChoiceText, ( Util.screenWidth - Util.font.stringWidth( Strings.sideChoiceText ) ) >> 1, 31 - ( Util.getFontHeight() >> 1 ), 0 );
			
				Util.drawSoftKeys( g, Strings.okText, Strings.backText, 0xFFFFFF );
			
				// Here x holds the vertical position and y the horizontal one; the image sits
				// above the soft-key row with a 2-pixel margin.
				x = ( Util.screenHeight - 2 ) - Util.font.getHeight() - sideImage.getHeight();
			
				y = ( Util.screenWidth - ( sideImage.getWidth() >> 1 ) ) >> 1;
			
				g.setClip( y, x, sideImage.getWidth() >> 1, sideImage.getHeight() );
			
				if ( game.sideIndex == 0 ) {
				
					g.drawImage( sideImage, y, x, 0 );
					
				} else {
					
					g.drawImage( sideImage, y - ( sideImage.getWidth() >> 1 ), x, 0 );
					
				}
			
				break;
			// Production screen: a top panel at y=64 shows the buildTypes catalogue, and a bottom
			// panel above the soft keys shows the queue.
			case 8:
			
				g.drawImage( panelBackground, 0, 0, 0 );
				
				g.setColor( 0xB5C6E4 );
				
				g.drawString( Strings.produceText, ( Util.screenWidth - Util.font.stringWidth( Strings.produceText ) ) >> 1, 31 - ( Util.getFontHeight() >> 1 ), 0 );
			
				g.setColor( 0xFFFFFF );
				
				if ( selectMode ) {
					
					Util.drawSoftKeys( g, Strings.produceText, Strings.backText, 0xFFFFFF );
					
				} else {
					
					Util.drawSoftKeys( g, Strings.deleteText, Strings.backText, 0xFFFFFF );
					
				}
				
				// row is reused as the left edge of the panel.
				row = ( Util.screenWidth - buildPanelImage.getWidth() ) >> 1;
				
				g.drawImage( buildPanelImage, row, 64, 0 );
				
				// Icons start 8 pixels in and are 23 apart, each clipped to 16x16; slot 2 sits at
				// row + 46.
				row += 8;
			
				for (x = 0; x < game.sides[0].buildTypes.length; ++x ) {
				
					g.setClip( ( row + ( x * 23 ) ), 70, 16, 16 );
					
					g.drawImage( tankImage, ( row + x * 23 ), 70 - ( game.sides[0].buildTypes[x] << 4 ), 0 );
					
				}
			
				if ( selectMode ) {
					
					g.setClip( 0, 0, Util.screenWidth, Util.screenHeight );
					
					g.setColor( 0xFFFF00 );
					
					// Shows the cost of the highlighted catalogue entry under the top panel, in
					// the cursor's column.
					g.drawString( new StringBuffer().append( Unit.getCost( game.sides[0].buildTypes[slotIndex] ) ).toString(), row + slotIndex * 23, 64 + buildPanelImage.getHeight(), 0 );
				}
			
				row = ( Util.screenWidth - buildPanelImage.getWidth() ) >> 1;
				
				y = Util.screenHeight - buildPanelImage.getHeight() - 2 - Util.getFontHeight();
			
				g.setClip( row, y, buildPanelImage.getWidth(), buildPanelImage.getHeight() );
				
				g.drawImage( buildPanelImage, row, y, 0 );
				
				// Queue icons are inset 9 pixels across and 6 down.
				row += 9;
				
				y += 6;
			
				for ( x = 0; x < game.sides[0].queue.length; ++x ) {
					
					// Empty slots are skipped, so the panel shows bare there.
					if ( game.sides[0].queue[x] == -1 ) {
						
						continue;
						
					}
					
					g.setClip( row + x * 23, y, 16, 16 );
					
					g.drawImage( tankImage, row + x * 23, y -  ( game.sides[0].queue[x] << 4 ), 0 );
					
				}
			
				// The 20x18 cursor starts 7 pixels in, at the same 23-pixel pitch as the icons, on
				// whichever row selectMode picks.
				int left = ( ( Util.screenWidth - buildPanelImage.getWidth() ) >> 1 ) + 7;
			
				if ( selectMode ) {
					
					y = 64 + 6;
					
				} else {
					
					y = Util.screenHeight - buildPanelImage.getHeight() - 2 - Util.getFontHeight() + 6;
					
				}
			
				g.setColor( 0, blinkLevel, 0 );
				
				int cursorX = left + slotIndex * 23;
				
				g.setClip( cursorX, y, 20, 18 );
				
				g.drawRect( cursorX, y, 20 - 1, 18 - 1 );
				
				// Centres the money icon plus room for five digit widths, measured with "8".
				left = ( Util.screenWidth - moneyImage.getWidth() - Util.font.stringWidth( "8" ) * 5 - 2 ) >> 1;
			
				y = Util.screenHeight - buildPanelImage.getHeight() - 3 - Util.getFontHeight() - ( Util.getFontHeight() >> 1 );
			
				g.setClip( 0, 0, Util.screenWidth, Util.screenHeight );
			
				g.drawImage( moneyImage, left, y - ( moneyImage.getHeight() >> 1 ), 0 );
			
				g.setColor( 0xFFFF00 );
			
				g.drawString( new StringBuffer().append( game.sides[0].getGold() ).toString(), left + moneyImage.getWidth() + 1, y - ( Util.getFontHeight() >> 1 ), 0 );
			
				break;
			// Level-clear screen showing the rank picture, the rank label and the losses count.
			case 9:
			
				g.drawImage( panelBackground, 0, 0, 0 );
				
				g.setColor( 0xB5C6E4 );
				
				g.drawString( Strings.levelClearText, ( Util.screenWidth - Util.font.stringWidth( Strings.levelClearText ) ) >> 1, 31 - ( Util.getFontHeight() >> 1 ), 0 );
				
				Util.drawSoftKeys( g, Strings.okText, "", 0xFFFFFF );
				
				x = ( Util.screenWidth - winImage.getWidth() ) >> 1;
				
				y = ( Util.screenHeight - winImage.getWidth() ) >> 1;
			
				// winImage is a column of square frames, each as tall as the image is wide, and
				// rank picks the frame.
				g.setClip( x, y, winImage.getWidth(), winImage.getWidth() );
				
				g.drawImage( winImage, x, y - game.rank * winImage.getWidth(), 0 );
			
				g.setColor( 0xB5C6E4 );
			
				g.setClip( 0, 0, Util.screenWidth, Util.screenHeight );
			
				// x is computed once from the rank 0 label and used for every rank label.
				x = ( ( Util.screenWidth - Util.font.stringWidth( "下士" ) ) >> 1 );
				
				// The rank label sits one pixel above the rank picture.
				y = y - Util.font.getHeight() - 1;
				
				switch ( game.rank ) {
				
					case 0:
						
						g.drawString( "下士", x, y, 0 );
						
						break;
					case 1:
						
						g.drawString( "中士", x, y, 0 );
						
						break;
					case 2:
						
						g.drawString( "上士", x, y, 0 );
						
						break;
					case 3:
						
						g.drawString( "少尉", x, y, 0 );
						
						break;
					case 4:
						
						g.drawString( "中尉", x, y, 0 );
						
						break;
					case 5:
						
						g.drawString( "上尉", x, y, 0 );
						
						break;
					case 6:
						
						g.drawString( "少校", x, y, 0 );
						
						break;
					case 7:
						
						g.drawString( "中校", x, y, 0 );
						
						break;
					case 8:
						
						g.drawString( "上校", x, y, 0 );
						
						break;
					case 9:
						
						g.drawString( "少将", x, y, 0 );
						
						break;
					case 10:
						
						g.drawString( "中将", x, y, 0 );
						
						break;
					case 11:
						
						g.drawString( "大将", x, y, 0 );
						
						break;
				}
			
				// This label appends losses, the same count that sets the rank.
				String s = new StringBuffer().append( "阵亡").append( game.losses ).toString();
			
				// The losses line goes 11 pixels above the rank label.
				g.drawString( s, ( Util.screenWidth - Util.font.stringWidth( s ) ) >> 1, y - 11 - Util.getFontHeight(), 0 );
				
				break;
		
			// Cases 10 to 12 are plain yes/no prompts; onSelect handles the yes answer.
			case 10:
			
				g.setColor( 0x0 );
			
				g.fillRect( 0, 0, Util.screenWidth, Util.screenHeight );
			
				g.setColor( 0xFFAA00 );
			
				g.drawString( "是否退出游戏?", ( Util.screenWidth - Util.font.stringWidth("是否退出游戏?") ) >> 1, ( Util.screenHeight >> 1 ) - Util.getFontHeight(), 0 );
			
				Util.drawSoftKeys( g, Strings.yesText, Strings.noText, 0xFFFFFF );
			
				break;
		
			case 11:
			
				g.setColor( 0x0 );
			
				g.fillRect( 0, 0, Util.screenWidth, Util.screenHeight );
			
				g.setColor( 0xFFAA00 );
				
				g.drawString( "是否返回主菜单?", ( Util.screenWidth - Util.font.stringWidth( "是否返回主菜单?" ) ) >> 1, ( Util.screenHeight >> 1 ) - Util.getFontHeight(), 0 );
				
				Util.drawSoftKeys( g, Strings.yesText, Strings.noText, 0xFFFFFF );
			
				break;
			case 12:
			
				g.setColor( 0x0 );
			
				g.fillRect( 0, 0, Util.screenWidth, Util.screenHeight );
			
				g.setColor( 0xFFAA00 );
				
				g.drawString( "是否重新开始游戏?", ( Util.screenWidth - Util.font.stringWidth( "是否重新开始游戏?" ) ) >> 1, ( Util.screenHeight >> 1 ) - Util.getFontHeight(), 0 );
			
				Util.drawSoftKeys( g, Strings.yesText, Strings.noText, 0xFFFFFF );
			
				break;
		}
		
	}


	
	/**
	 * Handles the confirm key for the current state.
	 */
	final void onSelect() {
		switch ( state ) {
		
			case 1:
				
				// Storing state 1 makes prevState no longer -1, so a later enterState(1) keeps the
				// chosen menu row.
				rememberState();
				
				switch ( selectedItem ) {
				
					case 0:
						
						// When saved data exists, state 12 asks before a new game starts, and
						// confirming there leads on to state 7.
						if ( GameCanvas.hasSavedGameData() ) {
							
							enterState( 12 );
							
						} else {
							
							enterState( 7 );
							
						}
						
						break;
					case 1:
						
						// When loadGame returns false, the side choice opens instead; when it
						// returns true, this method changes no state.
						if ( !game.loadGame() ) {
							
							enterState( 7 );
							
						}
						
						break;
					case 2:
						
						enterState( 3 );
						
						break;
					case 3:
						
						enterState( 2 );
						
						break;
					case 4:
						
						enterState( 6 );
						
						break;
					case 5:
						
						enterState( 10 );
						
						break;
				}
				
				break;
			case 2:
			case 3:
				
				int i;
				PagedText ptx = textPanel;
				
				// Modes 1 and 2 move forward with a wrap from the last page to 1, mode 3 moves
				// back with a wrap from 1 to the last page, and mode 24 scrolls.
				switch ( ptx.mode ) {
				
					case 1:
					
						// With pageCount 3 the page goes 1, 2, 3, then back to 1.
						ptx.pageIndex = ptx.pageIndex < ptx.pageCount ? ptx.pageIndex + 1 : 1;
						
						ptx.pageLines = new String[ptx.pageLines.length];
						
						i = 0;
						
						int b = ptx.pageIndex - 1;
						
						for ( ; i < ptx.pageLines.length; ++i ) {
							
							if ( i + b * ptx.pageLines.length >= ptx.lines.length ) {
								
								ptx.pageLines[i] = "";
								
								continue;
								
							}
							
							ptx.pageLines[i] = ptx.lines[i + b * ptx.pageLines.length];
							
						}
						
						break;
					case 2:
					
						ptx.pageIndex = ptx.pageIndex < ptx.pageCount ? ptx.pageIndex + 1 : 1;
						
						ptx.pageLines = new String[ptx.pageLines.length];
						
						i = 0;
						
						b = ptx.pageIndex - 1;
						
						for ( ; i < ptx.pageLines.length; ++i ) {
							
							if ( i + b * ptx.pageLines.length >= ptx.lines.length ) {
								
								ptx.pageLines[i] = "";
								
								continue;
								
							}
							
							ptx.pageLines[i] = ptx.lines[i + b * ptx.pageLines.length];
							
						}
						
						break;
					case 3:
					
						ptx.pageIndex = ptx.pageIndex > 1 ? ptx.pageIndex - 1 : ptx.pageCount;
						
						ptx.pageLines = new String[ptx.pageLines.length];
						
						i = 0;
						
						b = ptx.pageIndex - 1;
						
						for ( ; i < ptx.pageLines.length; ++i ) {
							
							if ( i + b * ptx.pageLines.length >= ptx.lines.length ) {
								
								ptx.pageLines[i] = "";
								
								continue;
								
							}
							
							ptx.pageLines[i] = ptx.lines[i + b * ptx.pageLines.length];
							
						}
						
						break;
					case 24:
					
						// Scrolls half a font height and goes back to 0 once the offset passes the
						// last line's y plus one font height.
						ptx.scrollOffset += Util.getFontHeight() >> 1;
						
						if ( ptx.scrollOffset > ptx.lineY[ptx.lines.length - 1] + Util.getFontHeight() ) {
							
							ptx.scrollOffset = 0;
							
						}
						
						break;
				}
				
				break;
			case 4:
				
				switch ( optionIndex ) {
				
					case 0:
					
						// Records 4 as prevState before the production screen opens.
						prevState = state;
						
						enterState( 8 );
						
						break;
					case 1:
					
						enterState( 2 );
						
						break;
					case 2:
					
						enterState( 11 );
						
						break;
				}
				
				break;
		
			case 5:
			
				// Remembers 5 so that state 6 is entered from here.
				rememberState();
				
				enterState( 6 );
				
				break;
			case 6:
			
				new UrlOpener( "http://games.portal.example/go" );
				
				break;
			case 7:
			
				// The menu reference is dropped from the game before the new game starts.
				game.menu = null;
				
				game.startNewGame();
				
				break;
			case 8:
			
				if ( selectMode ) {
					
					// Buys into the first empty queue slot; it returns with nothing changed when
					// the queue has no empty slot or gold is short of the cost.
					int x = 0;
					
					while ( x < game.sides[0].queue.length ) {
						
						if ( game.sides[0].queue[x] == -1 ) {
							
							if ( game.sides[0].getGold() < Unit.getCost ( game.sides[0].buildTypes[slotIndex] ) ) {
								
								return;
								
							}
							
							game.sides[0].setGold( game.sides[0].getGold() - Unit.getCost( game.sides[0].buildTypes[slotIndex] ) );
							
							game.sides[0].queue[x] = game.sides[0].buildTypes[slotIndex];
							
							// A unit placed in slot 0 becomes the queue head, so delay starts from
							// its wait time.
							if ( x == 0 && game.sides[0].queue[0] != -1 ) {
								
								game.sides[0].delay = Unit.getWaitTime(game.sides[0].queue[0]);
								
							}
							
							return;
						}
						
						++x;
						
					}
					
				} else {
					
					// Selling an empty slot does nothing.
					if ( game.sides[0].queue[slotIndex] == -1) {
						
						return;
						
					}
					
					// Refunds the full cost, clears the slot, then shifts later entries left until
					// an empty one is copied. With a five-slot queue of [A,B,C,-1,-1] and
					// slotIndex 1, the result is [A,C,-1,-1,-1].
					game.sides[0].setGold( game.sides[0].getGold() + Unit.getCost( game.sides[0].queue[slotIndex] ) );
					
					game.sides[0].queue[slotIndex] = -1;
					
					if ( slotIndex < game.sides[0].queue.length - 1 ) {
						
						i = slotIndex;
						
						while ( i < game.sides[0].queue.length - 1 ) {
							
							game.sides[0].queue[i] = game.sides[0].queue[i + 1];
							
							if ( game.sides[0].queue[i] == -1 ) {
								
								break;
								
							}
							
							++i;
							
						}
						
					}
					
					// Needed when the queue was full: the shift copies the last entry one place
					// left but leaves it in place. Selling slot 0 of [A,B,C,D,E] would otherwise
					// leave E twice.
					game.sides[0].queue[game.sides[0].queue.length - 1] = -1;
					
					// Removing or shifting into slot 0 gives the build queue a new head, so its
					// wait time is reset to the new head's unit type. This is tested before the
					// cursor moves, so a sale behind the head keeps the head's build time.
					if ( slotIndex == 0 && game.sides[0].queue[0] != -1 ) {
						
						game.sides[0].delay = Unit.getWaitTime( game.sides[0].queue[0] );
					}
					
					// Moves the cursor left past empty slots to the last filled entry, stopping at
					// 0. Selling C at slot 2 of [A,B,C,-1,-1] moves the cursor to 1.
					while ( game.sides[0].queue[slotIndex] == -1 ) {
						
						--slotIndex;
						
						if ( slotIndex <= 0 ) {
							
							slotIndex = 0;
							
							break;
							
						}
						
					}
					
				}
				
				break;
			case 9:
			
				// Confirming the level-clear screen returns to the main menu.
				game.enterMainMenu();
				
				break;
			case 10:
			
				enterState( 5 );
				
				break;
			case 11:
			
				// The game is saved before its stage is released, then the main menu is shown.
				game.saveGame();
				
				game.releaseStage( GameCanvas.PHASE_GAME );
				
				enterState( 1 );
				
				break;
			case 12:
			
				enterState( 7 );
				
				break;
			default:
			
				return;
				
		}
		
	}


	/**
	 * Handles the up key: it wraps the two menus and switches the production cursor between its
	 * rows.
	 */
	final void moveUp() {
		switch ( state ) {
		
			case 1:
				
				if ( selectedItem > 0 ) {
					
					selectedItem--;
					
				} else {
					
					// Wraps from the top row to the last row, 5.
					selectedItem = 5;
				}
				
				break;
			case 2:
			case 3:
				
				PagedText ptx = textPanel;
				
				switch ( ptx.mode ) {
				
					case 1:
						
						break;
					case 2:
					
						// Going back a page stops at 1 with no wrap, and the buffer is refilled
						// the same way as in onSelect.
						if ( ptx.pageIndex > 1 ) {
							
							ptx.pageIndex--;
							
						}
						
						ptx.pageLines = new String[ptx.pageLines.length];
					
						int k = 0;
						
						int b = ptx.pageIndex - 1;
						
						for ( ; k < ptx.pageLines.length; ++k ) {
							
							if ( k + b * ptx.pageLines.length >= ptx.lines.length ) {
								
								ptx.pageLines[k] = "";
								
								continue;
								
							}
							
							ptx.pageLines[k] = ptx.lines[k + b * ptx.pageLines.length];
						}
						
						break;
					case 3:
					
						if ( ptx.pageIndex > 1 ) {
							
							ptx.pageIndex--;
							
						}
						
						ptx.pageLines = new String[ptx.pageLines.length];
						
						k = 0;
						
						b = ptx.pageIndex - 1;
						
						for ( ; k < ptx.pageLines.length; ++k ) {
							
							if ( k + b * ptx.pageLines.length >= ptx.lines.length ) {
								
								ptx.pageLines[k] = "";
								
								continue;
								
							}
							
							ptx.pageLines[k] = ptx.lines[k + b * ptx.pageLines.length];
							
						}
						
						break;
					case 24:
					
						// Scrolling back stops at 0.
						ptx.scrollOffset -= Util.getFontHeight() >> 1;
						
						if ( ptx.scrollOffset < 0 ) {
							
							ptx.scrollOffset = 0;
							
						}
						break;
				}
				
				break;
			case 4:
			
				if ( optionIndex > 0 ) {
					
					optionIndex--;
					
				} else {
					
					// Wraps from the top option to the last option, 2.
					optionIndex = 2;
				}
				
				break;
			case 8:
			
				// On moving to the queue row, the cursor is capped at the last queue index and
				// then stepped left past empty slots; an empty queue leaves it at 0.
				if ( selectMode ) {
					
					selectMode = false;
					
					if ( slotIndex > game.sides[0].queue.length - 1) {
						
						slotIndex = game.sides[0].queue.length - 1;
					}
					
					while ( game.sides[0].queue[slotIndex] == -1 ) {
					
						--slotIndex;
						
						if ( slotIndex <= 0 ) {
						
							slotIndex = 0;
						
							return;
						
						}
						
					}
					
				} else {
					
					selectMode = true;
					
					// On moving to the catalogue row, the cursor is capped at the last buildTypes
					// index.
					if ( slotIndex > maxIndex ) {
						
						slotIndex = maxIndex;
						
					}
					
				}
				
				break;
		}
		
	}


	private void rememberState() {
		prevState = this.state;
	}



	/**
	 * Sets up the target screen, then assigns state last, so the case code still sees the outgoing
	 * state in the state field; cases 2 and 10 use that to set prevState.
	 */
	final void enterState( int newState ) {
		switch ( newState ) {
		
			case 1:
				
				if ( menuBackground == null ) {
					
					menuBackground = Util.loadImage("image_menu");
					menuText = Util.loadImage("image_txt");
					quitImage = Util.loadImage("image_quit");
					
				}
				
				// selectedItem is reset only before any state has been remembered.
				if ( prevState == -1 ) {
					
					selectedItem = 0;
					
				}
				
				break;
		
			case 2:
			
				// prevState receives the outgoing screen, whether that is the main menu or the
				// in-game menu.
				prevState = state;
				textPanel = null;
				// The panel spans from just under the title line to above the soft-key row: the
				// screen height minus 4 minus two font heights.
				textPanel = new PagedText( "游戏玩法：|点选己方部队去消灭敌人总部。在战斗中玩家可以控制己方部队去打哪个目标，也可以控制部队移动到某个地方。玩家的部队会被摧毁，可以点选左软键进入游戏菜单去生产所要的部队。生产部队会消耗资源。战斗中资源会自动的缓慢补充。||胜利条件：|消灭敌人总部。||失败条件：|己方总部被摧毁。||按键操作：|方向键上/2键：向上移动光标。|方向键下/8键：向下移动光标。|方向键左/4键：向左移动光标。|方向键右/6键：向右移动光标。|中间键/5键：点选目标或确定。|左软键：打开菜单或执行确定。|右软键：取消点选的目标：||游戏操作：|在游戏中按动中间键或5键不放可以展开选取框，达到相应大小后可以放开按键。如果己方部队在选取框内将被选中，接着要让这些部队做什么只要移动光标到某个位置点选确定键或5号键就可以了(如果是空地被点选的部队就会移动到那个地方，如果是敌人单位就是叫部队去打击这个目标)。", 1, 2 + Util.getFontHeight(), 2,
							Util.screenWidth - 2, Util.screenHeight - 2 - 2 - ( Util.getFontHeight() << 1 ), 1, Util.font );
				
				break;
			case 3:
			
				// Unlike help, the about screen does not set prevState here; onSelect in the main
				// menu has already stored it.
				textPanel = null;
				
				textPanel = new PagedText( "战地指挥官|公司名称：|示范游戏工作室|客服电话：|4000000000|客服邮箱：|support@service.example", 
						1, 2 + Util.getFontHeight(), 2, Util.screenWidth - 2, Util.screenHeight - 2 - 2 - ( Util.getFontHeight() << 1 ), 1, Util.font );
				
				break;
			case 4:
			
				if ( panelBackground == null ) {
					
					panelBackground = Util.loadImage("image_d");
					
				}
				
				if ( keyImage == null ) {
					
					keyImage = Util.loadImage("image_key_0");
				
				}
				
				// fallback two-tone key image when the resource is missing
				if ( keyImage == null ) {
					
					// Each half of the fallback is the screen width minus 32 wide, and it is one
					// font height plus 2 tall. The darker left half is the idle frame and the
					// lighter right half is the selected frame.
					keyImage = Image.createImage( ( Util.screenWidth << 1 ) - 64, Util.getFontHeight() + 2 );
					
					Graphics g;
					
					(g = keyImage.getGraphics() ).setColor( 0x262944 );
					
					g.fillRect( 0, 0, keyImage.getWidth(), keyImage.getHeight() );
					
					g.setColor( 0x505577 );
					
					g.fillRect( keyImage.getWidth() >> 1, 0, keyImage.getWidth(), keyImage.getHeight() );
					
				}
				
				break;
			case 6:
			
				// Loaded here too, since state 6 can open from state 5 as well as from the main
				// menu.
				if ( quitImage == null ) {
					
					quitImage = Util.loadImage("image_quit");
					
				}
				
				break;
			case 7:
			
				if ( panelBackground == null ) {
					
					panelBackground = Util.loadImage("image_d");
					
				}
				
				if ( sideImage == null ) {
					
					sideImage = Util.loadImage("image_u");
				}
				
				break;
			case 8:
			
				if ( buildPanelImage == null ) {
					
					buildPanelImage = Util.loadImage("image_shengchan_d");
					
				}
				
				if ( buildItemImage == null ) {
					
					buildItemImage = Util.loadImage("image_shengchan_dan");
					
				}
				
				if ( tankImage == null ) {
					
					tankImage = Util.loadImage("image_tank");
					
				}
				
				if ( moneyImage == null ) {
					
					moneyImage = Util.loadImage("image_money");
					
				}
				
				// maxIndex follows the current catalogue length, and the screen opens with the
				// cursor on the catalogue row.
				maxIndex = game.sides[0].buildTypes.length - 1;

				selectMode = true;
				
				break;
			// Level clear: the rank is worked out from game.losses before paint uses it.
			case 9:
			
				if ( panelBackground == null ) {
					
					panelBackground = Util.loadImage("image_d");
					
				}
				
				if ( winImage == null ) {
				
					winImage = Util.loadImage("image_game_win" );
					
				}
				
				// rank drops by one for every 128 of the count
				game.rank = ( 12 - ( game.losses >> 7 ) ) - 1;
			
				// The clamp keeps rank inside 0..11, which paint uses both as the winImage
				// frame row and as the rank label case.
				if ( game.rank < 0 ) {
				
					// Losses of 300 give 300 >> 7 = 2 and rank 9; losses of 1600 give 12 and rank
					// -1, which is raised here to 0.
					game.rank = 0;
				}
				
				break;
			case 10:
			
				// Records the outgoing screen before the quit prompt opens.
				prevState = state;
				
				break;
		}
		
		// Every call ends here, including for ids that need no setup, such as 5, 11 and 12.
		state = newState;
	}
}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//	The text of every screen: the small system font, drawn in a colour that reads on the panels.
public final class GameFont {

	private Font				font		= Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	private int					colour		= 0x402000;

	public final int stringWidth( String s ) {
		return font.stringWidth( s );
	}

	public final int getHeight() {
		return font.getHeight();
	}

	//	the system font's height already holds the space between lines
	public final int getLineHeight() {
		return font.getHeight();
	}

	public final void drawString( Graphics g, String s, int x, int y ) {
		g.setFont( font );
		g.setColor( colour );
		g.drawString( s, x, y, Graphics.TOP | Graphics.LEFT );
	}

	//	puts '\n' between words so that no line is wider than width; the text's own '\n' are kept
	public final String wrap( String text, int width ) {
		StringBuffer wrapped = new StringBuffer();
		int spaceWidth = font.charWidth( ' ' );
		int lineWidth = 0;
		int wordStart = 0;

		for( int i = 0; i <= text.length(); i++ ) {
			char c = ( i < text.length() ) ? text.charAt( i ) : '\n';

			if( c != ' ' && c != '\n' ) {
				continue;
			}

			String word = text.substring( wordStart, i );
			int wordWidth = font.stringWidth( word );

			if( lineWidth > 0 ) {
				if( lineWidth + spaceWidth + wordWidth > width ) {
					wrapped.append( '\n' );
					lineWidth = 0;
				}
				else {
					wrapped.append( ' ' );
					lineWidth += spaceWidth;
				}
			}

			wrapped.append( word );
			lineWidth += wordWidth;

			if( c == '\n' && i < text.length() ) {
				wrapped.append( '\n' );
				lineWidth = 0;
			}
			wordStart = i + 1;
		}

		return wrapped.toString();
	}
}

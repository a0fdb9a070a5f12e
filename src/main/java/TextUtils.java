import java.util.Vector;

public final class TextUtils {

	//	the pieces of text between delimiters; empty pieces are kept, so "a\n\nb" gives "a", "", "b"
	public static final String[] split( String delimiter, String text ) {
		Vector pieces = new Vector();
		int start = 0;
		int end;

		while(( end = text.indexOf( delimiter, start )) >= 0 ) {
			pieces.addElement( text.substring( start, end ));
			start = end + delimiter.length();
		}
		pieces.addElement( text.substring( start ));

		String[] result = new String[pieces.size()];
		pieces.copyInto( result );
		return result;
	}
}
